/*
 * Null-tolerant emptiness checks and a repeat helper; repeat with a count of zero or less returns
 * an empty string.
 */
package app.util;

public abstract class StringUtil {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isNullOrEmpty(value);
    }

    /**
     * For example, repeat("ab", 3) gives "ababab".
     */
    public static String repeat(String value, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(value);
        }
        return builder.toString();
    }
}
