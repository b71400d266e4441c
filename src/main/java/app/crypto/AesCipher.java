/*
 * Encrypts and decrypts strings with AES in CBC mode through one shared static instance. init must
 * run first: it builds the instance, sets the fixed key and IV, obtains the cipher, and only then
 * marks the instance initialized. encrypt and decrypt check that flag and return an empty array
 * instead of throwing when it is unset, when the input is empty, or when the cipher fails. encrypt
 * pads the text with spaces through HtmlUtils.padToBlock, and decrypt expects hex decoded by
 * HtmlUtils.decodeHex, so callers hex-encode ciphertext and strip the trailing spaces themselves.
 */
package app.crypto;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.error.ErrorCode;
import app.error.ErrorLogger;
import app.util.StringUtil;

public class AesCipher {
    /**
     * Stays null until init or getInstance runs, and the public methods treat null as not
     * initialized.
     */
    private static AesCipher INSTANCE = null;
    private IvParameterSpec iv;
    private SecretKeySpec key;
    private Cipher cipher;

    /**
     * Set to true only after the cipher is obtained, so a failed init leaves encrypt and decrypt
     * returning empty arrays.
     */
    private boolean initialized = false;

    private AesCipher() {

    }

    public static byte[] decrypt(String val, boolean silent) {
        if ((INSTANCE == null) || (!INSTANCE.initialized)) {
            ErrorLogger.error("MCrypt", ErrorCode.NOT_INITIALIZED);
            return new byte[0];
        }

        if ((val == null) || (val.length() == 0)) {
            ErrorLogger.error("MCrypt", ErrorCode.ENCRYPTION_ERROR, "Empty string");
            return new byte[0];
        }

        try {
            // The cipher is re-initialised on every call with the same key and IV, so each call
            // starts fresh and one plaintext always maps to the same ciphertext.
            INSTANCE.cipher.init(Cipher.DECRYPT_MODE, INSTANCE.key, INSTANCE.iv);
            byte[] encrypted = HtmlUtils.decodeHex(val);
            return INSTANCE.cipher.doFinal(encrypted);
        } catch (Exception e) {
            // With silent set, malformed hex or a failed decryption still returns an empty array,
            // but nothing is logged.
            if (!silent) {
                ErrorLogger.error("MCrypt", ErrorCode.ENCRYPTION_ERROR, e);
            }
            return new byte[0];
        }
    }

    public static byte[] encrypt(String val) {
        if ((INSTANCE == null) || (!INSTANCE.initialized)) {
            ErrorLogger.error("MCrypt", ErrorCode.NOT_INITIALIZED);
            return new byte[0];
        }

        if ((val == null) || (val.length() == 0)) {
            ErrorLogger.error("MCrypt", ErrorCode.ENCRYPTION_ERROR, "Empty string");
            return new byte[0];
        }

        try {
            INSTANCE.cipher.init(Cipher.ENCRYPT_MODE, INSTANCE.key, INSTANCE.iv);

            // NoPadding cipher: input is space-padded to the block size
            String padded = HtmlUtils.padToBlock(val);
            // This guard is only a precaution, because padToBlock always appends at least one
            // space.
            if (StringUtil.isNullOrEmpty(padded)) {
                return new byte[0];
            }
            byte[] strBytes = padded.getBytes();
            return INSTANCE.cipher.doFinal(strBytes);
        } catch (Exception e) {
            ErrorLogger.error("MCrypt", ErrorCode.ENCRYPTION_ERROR, e);
        }

        return new byte[0];
    }

    /**
     * Creates the instance lazily without setting key or cipher, so the instance stays unusable
     * until init finishes.
     */
    private static AesCipher getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AesCipher();
            INSTANCE.initialized = false;
        }
        return INSTANCE;
    }

    public static void init() {
        INSTANCE = getInstance();
        INSTANCE.iv = new IvParameterSpec("f9e8d7c6b5a43210".getBytes());
        INSTANCE.key = new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES");

        try {
            // NoPadding requires input lengths that are whole 16-byte blocks, which padToBlock
            // provides on the encrypt side.
            INSTANCE.cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            ErrorLogger.error("MCrypt", ErrorCode.ENCRYPTION_ERROR, e);
            return;
        }

        INSTANCE.initialized = true;
    }
}
