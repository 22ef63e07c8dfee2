package com.garbevan.api.util;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC/PKCS5Padding. The 256-bit key is SHA-256 of the UTF-8 key text, the IV is 16 zero
 * bytes, the cipher text is standard Base64 of the encrypted UTF-8 plain text.
 */
public class Aes256 {

    private static String run(int mode, String key, byte[] input) throws Exception {
        // A key of any length works, because the SHA-256 digest is always 32 bytes, which gives an
        // AES-256 key.
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is all zeros in both modes, so the same key and plain text always give the same
        // cipher text.
        cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(new byte[16]));
        byte[] out = cipher.doFinal(input);
        // Encryption returns Base64 text. Decryption returns the UTF-8 plain text.
        return mode == Cipher.ENCRYPT_MODE ? Base64.getEncoder().encodeToString(out) : new String(out, StandardCharsets.UTF_8);
    }

    /**
     * Returns null when the text cannot be decrypted with this key.
     */
    public static String decryptString(String key, String cipherText) {
        try {
            // Malformed Base64 throws IllegalArgumentException, which the catch below also
            // handles.
            return run(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(cipherText));
        } catch (Exception e) {
            PNLog.w(LogFilter.APPLICATION, "Aes256.decryptString failed: " + e);
            return null;
        }
    }

    public static String encryptString(String key, String plainText) {
        try {
            return run(Cipher.ENCRYPT_MODE, key, plainText.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            PNLog.w(LogFilter.APPLICATION, "Aes256.encryptString failed: " + e);
            // On failure the caller gets null rather than an exception, so a null result must be
            // checked.
            return null;
        }
    }
}
