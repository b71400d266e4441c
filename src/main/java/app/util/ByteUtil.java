/*
 * Byte array helpers; reverseBytes swaps the ends inward, leaving the middle of an odd-length
 * array untouched.
 */
package app.util;

public abstract class ByteUtil {

    /**
     * Reverses the array in place.
     */
    public static void reverseBytes(byte[] bytes) {
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }
}
