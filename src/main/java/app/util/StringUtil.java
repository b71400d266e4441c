package app.util;

public abstract class StringUtil {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isNullOrEmpty(value);
	}

	public static String repeat(String value, int count) {
		return value.repeat(count);
	}
}
