/*
 * Static helpers for converting between bytes, hex text and characters, plus a dotted version
 * comparison. toHex gives uppercase pairs and toHexByte gives lowercase ones, and bytesToString
 * chains toHexByte and hexToString so that each byte becomes one char.
 */
package app.crypto;

import java.nio.ByteBuffer;

public abstract class HexUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase digits, the high nibble first; for example byte -1 becomes
     * 255 and then "FF".
     */
    public static String toHex(byte[] bytes) {
        char[] chars = new char[(bytes.length * 2)];
        for (int i = 0; i < bytes.length; i++) {
            int unsignedByte = unsignedByte(bytes[i]);
            chars[i * 2] = HEX_DIGITS[unsignedByte >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[unsignedByte & 15];
        }
        return new String(chars);
    }

    /**
     * Masking with 255 maps signed bytes to 0..255, so -128 becomes 128.
     */
    public static int unsignedByte(Byte b) {
        return b.byteValue() & 255;
    }

    /**
     * Reads two hex digits at a time into one char, so "4142" becomes "AB"; a trailing odd digit
     * is ignored.
     */
    private static String hexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < hex.length() - 1) {
            int next = i + 2;
            sb.append((char) Integer.parseInt(hex.substring(i, next), 16));
            i = next;
        }
        return sb.toString();
    }

    /**
     * Because of the hex round trip, each byte becomes a char with a value from 0 to 255, so byte
     * -1 gives char 255.
     */
    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(toHexByte(b));
        }
        return hexToString(sb.toString());
    }

    /**
     * ByteBuffer writes the int big-endian, so index 0 is the most significant byte; 0x01020304 at
     * index 0 gives 1.
     */
    public static byte byteAt(int value, int index) {
        return ByteBuffer.allocate(Integer.BYTES).putInt(value).array()[index];
    }

    public static String toHexByte(byte b) {
        String hexString = Integer.toHexString(unsignedByte(b));
        return hexString.length() == 1 ? "0" + hexString : hexString;
    }

    public static byte[] hexToBytes(String str) {
        if (str == null) {
            return new byte[0];
        }
        int length = str.length();
        byte[] bytes = new byte[(length / 2)];
        for (int i = 0; i < length; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Removes the first two characters whenever the string contains "0x", which drops a leading
     * prefix such as in "0x0aff".
     */
    public static byte[] parseHexBytes(String str) {
        if (str.contains("0x")) {
            str = str.substring(2);
        }
        byte[] bytes = new byte[(str.length() / 2)];
        for (int i = 0; i < str.length(); i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) * 16) + Character.digit(str.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Compares major, minor and patch numerically; "1.4.2" against "1.3.9" has equal majors and 4
     * > 3, so it returns true. Anything containing "DEVELOPMENT" passes, and any string without
     * exactly three parts fails.
     */
    public static boolean isVersionAtLeast(String version, String minimum) {
        if (version.contains("DEVELOPMENT")) {
            return true;
        }
        if (version.split("\\.").length != 3 || minimum.split("\\.").length != 3) {
            return false;
        }
        int major = Integer.parseInt(version.split("\\.")[0]);
        int minor = Integer.parseInt(version.split("\\.")[1]);
        int patch = Integer.parseInt(version.split("\\.")[2]);
        int otherMajor = Integer.parseInt(minimum.split("\\.")[0]);
        int otherMinor = Integer.parseInt(minimum.split("\\.")[1]);
        int otherPatch = Integer.parseInt(minimum.split("\\.")[2]);
        if (major > otherMajor) {
            return true;
        }
        if (major != otherMajor) {
            return false;
        }
        if (minor < otherMinor || (minor == otherMinor && patch < otherPatch)) {
            return false;
        }
        return true;
    }
}
