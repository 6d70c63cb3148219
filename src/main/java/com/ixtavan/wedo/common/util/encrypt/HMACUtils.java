/*
 * Signs byte data with a shared key; a fresh Mac per call keeps calls independent of each other.
 */
package com.ixtavan.wedo.common.util.encrypt;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

// Sign = HmacSHA1 over data with key, as lowercase hex (40 characters).
public class HMACUtils {
    private static final String HMAC_SHA1 = "HmacSHA1";

    public static String encrypt(byte[] data, byte[] key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(HMAC_SHA1);
        // An empty or null key makes SecretKeySpec throw IllegalArgumentException.
        mac.init(new SecretKeySpec(key, HMAC_SHA1));
        return Hex.encodeHexString(mac.doFinal(data));
    }
}
