package com.eltevel.common.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) over UTF-8 text with Base64 cipher text, and MD5 hex digests. The key
 * text's UTF-8 bytes are zero-padded or cut to 16 bytes (AES-128), so any key string works and the
 * server side decrypts with the same rule.
 */
public class CipherUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String AESEncrypt(String key, String plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(key));
        byte[] encrypted = cipher.doFinal(plain.getBytes(UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String AESDecrypt(String key, String encrypted) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey(key));
        byte[] bytes;
        try {
            bytes = Base64.decode(encrypted, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("cipher text is not Base64", e);
        }
        return new String(cipher.doFinal(bytes), UTF_8);
    }

    private static SecretKeySpec aesKey(String key) throws GeneralSecurityException {
        if (key == null) {
            throw new GeneralSecurityException("no AES key");
        }
        byte[] keyBytes = new byte[16];
        byte[] raw = key.getBytes(UTF_8);
        System.arraycopy(raw, 0, keyBytes, 0, Math.min(raw.length, keyBytes.length));
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes, 32 characters.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
