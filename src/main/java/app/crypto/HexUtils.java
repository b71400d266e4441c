package app.crypto;

import java.nio.ByteBuffer;

public abstract class HexUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes) {
        char[] chars = new char[(bytes.length * 2)];
        for (int i = 0; i < bytes.length; i++) {
            int unsignedByte = unsignedByte(Byte.valueOf(bytes[i]));
            int i2 = i * 2;
            char[] digits = HEX_DIGITS;
            chars[i2] = digits[unsignedByte >>> 4];
            chars[i2 + 1] = digits[unsignedByte & 15];
        }
        return new String(chars);
    }

    public static int unsignedByte(Byte b) {
        return b.byteValue() & 255;
    }

    private static String hexToString(String str) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < str.length() - 1) {
            int i2 = i + 2;
            sb.append((char) Integer.parseInt(str.substring(i, i2), 16));
            i = i2;
        }
        return sb.toString();
    }

    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(toHexByte(b));
        }
        return hexToString(sb.toString());
    }

    public static byte byteAt(int i, int i2) {
        return ByteBuffer.allocate(4).putInt(i).array()[i2];
    }

    public static String toHexByte(byte b) {
        String hexString = Integer.toHexString(unsignedByte(Byte.valueOf(b)));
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

    public static boolean isVersionAtLeast(String str, String str2) {
        if (str.contains("DEVELOPMENT")) {
            return true;
        }
        if (str.split("\\.").length != 3 || str2.split("\\.").length != 3) {
            return false;
        }
        int major = Integer.parseInt(str.split("\\.")[0]);
        int minor = Integer.parseInt(str.split("\\.")[1]);
        int patch = Integer.parseInt(str.split("\\.")[2]);
        int otherMajor = Integer.parseInt(str2.split("\\.")[0]);
        int otherMinor = Integer.parseInt(str2.split("\\.")[1]);
        int otherPatch = Integer.parseInt(str2.split("\\.")[2]);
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
