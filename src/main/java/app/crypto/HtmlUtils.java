/*
 * Small text helpers: fromHtml picks the Html API for the running Android version, decodeHex turns
 * a hex string into bytes for AesCipher.decrypt, and padToBlock space-pads plaintext for
 * AesCipher.encrypt.
 */
package app.crypto;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public abstract class HtmlUtils {
    public static Spanned fromHtml(String html) {
        // From API 24 (N) on, the two-argument overload with legacy mode is used; older releases
        // only have the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * Returns -1 for any non-hex character, which decodeHex then rejects.
     */
    private static int hexCharValue(char c) {
        if ('0' <= c && c <= '9') {
            return c - '0';
        }
        if ('A' <= c && c <= 'F') {
            return (c - 'A') + 10;
        }
        if ('a' <= c && c <= 'f') {
            return (c - 'a') + 10;
        }
        return -1;
    }

    /**
     * Accepts both letter cases; "0aFF" gives {10, -1}. Odd length or a bad character throws
     * IllegalArgumentException, which AesCipher.decrypt catches.
     */
    public static byte[] decodeHex(String val) {
        int len = val.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException("hexBinary needs to be even-length: " + val);
        } else {
            byte[] out = new byte[(len / 2)];
            int i = 0;
            while (i < len) {
                int h = hexCharValue(val.charAt(i));
                int l = hexCharValue(val.charAt(i + 1));
                if (h == -1 || l == -1) {
                    throw new IllegalArgumentException("contains illegal character for hexBinary: " + val);
                }
                out[i / 2] = (byte) ((h * 16) + l);
                i += 2;
            }
            return out;
        }
    }

    public static String padToBlock(String val) {
        StringBuilder sb = new StringBuilder(val);
        // Always adds 1 to 16 spaces, based on the default-charset byte length: 5 bytes get 11
        // spaces, and exactly 16 bytes get a full 16 more.
        int pad = 16 - (val.getBytes().length % 16);
        for (int i = 0; i < pad; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
