/*
 * Stores strings and booleans in the default SharedPreferences with both the key and the value
 * AES-encrypted and hex-encoded through AesCipher and HexUtils. Reads find an entry by encrypting
 * the requested key again, which works because encryption with a fixed key and IV is
 * deterministic. Booleans go through the string path as "true" or "false".
 */
package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.error.ErrorCode;
import app.error.ErrorLogger;

// Keys and values are stored AES-encrypted and hex-encoded in the default preferences.
public abstract class SecurePrefs {
    private static final int PREF_VERSION = 3;
    /**
     * Every stored key is prefixed with "3_" before encryption, so entries written under another
     * prefix never match.
     */
    private static final String KEY_PREFIX = String.valueOf(PREF_VERSION) + "_";

    public static boolean getBoolean(Context context, String key, boolean defaultBoolean) {
        // Anything other than exactly "true" or "false", including "**FAILURE**", falls back to
        // defaultBoolean.
        String val = getString2(context, key, String.valueOf(defaultBoolean));
        if (val.compareTo("true") == 0) {
            return true;
        }
        if (val.compareTo("false") == 0) {
            return false;
        }
        return defaultBoolean;
    }

    public static String getString2(Context context, String key, String defaultVal) {
        String strValueRead;
        String encrypted;
        try {
            String prefix = KEY_PREFIX + key;
            encrypted = HexUtils.toHex(AesCipher.encrypt(prefix));
        } catch (Exception e) {
            ErrorLogger.error("SDManager", ErrorCode.ENCRYPTION_ERROR, e);
            // Errors return the sentinel "**FAILURE**" instead of throwing.
            return "**FAILURE**";
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        strValueRead = settings.getString(encrypted, defaultVal);
        if ((strValueRead == null) || (strValueRead.length() == 0)) {
            return defaultVal;
        }
        // A missing key makes getString return the plaintext default, which must not be passed to
        // decrypt.
        if ( strValueRead.compareTo(defaultVal) == 0)
        {
            return defaultVal;
        }
        try {
            // decrypt reports failure with an empty array rather than null, so a failed decryption
            // yields an empty string here.
            byte[] bytesRead = AesCipher.decrypt(strValueRead,false);
            if ( bytesRead == null )
            {
                return "**FAILURE**";
            }
            String strRead = new String(bytesRead);
            // Removes the space padding added at encryption; any genuine trailing whitespace in
            // the value is lost too.
            return strRead.replaceAll("\\s+$", "");
        } catch (Exception e) {
            ErrorLogger.error("SDManager", ErrorCode.ENCRYPTION_ERROR, e);
            return "**FAILURE**";
        }

    }

    public static void putBoolean(Context context, String key, boolean value) {
        String val = value ? "true" : "false";
        putString(context, key, val);
    }

    public static void putString(Context context, String key, String value) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        try {
            String encryptedValue;
            String encryptedKey = HexUtils.toHex(AesCipher.encrypt(KEY_PREFIX + key));
            // An empty value is stored as "", which getString2 reads back as the default.
            if (value.length() != 0) {
                encryptedValue = HexUtils.toHex(AesCipher.encrypt(value));
            }
            else encryptedValue = "";

            editor.putString(encryptedKey, encryptedValue);
            // apply writes asynchronously and returns at once without reporting whether the write
            // succeeded.
            editor.apply();
        } catch (Exception e) {
            ErrorLogger.error("SDManager", ErrorCode.ENCRYPTION_ERROR, e);
        }
    }
}
