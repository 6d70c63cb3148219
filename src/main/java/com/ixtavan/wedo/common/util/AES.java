/*
 * Encrypts text and returns it as Base64. The key's UTF-8 bytes become the AES key, so their byte
 * count must be a valid AES key size, and the text is UTF-8 encoded before encryption.
 */
package com.ixtavan.wedo.common.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class AES {

    /**
     * AES/ECB/PKCS5Padding with a 16-byte key, Base64-encoded.
     */
    public static String Encrypt(String src, String key) throws Exception {
        byte[] raw = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"));
        byte[] encrypted = cipher.doFinal(src.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeBase64String(encrypted);
    }
}
