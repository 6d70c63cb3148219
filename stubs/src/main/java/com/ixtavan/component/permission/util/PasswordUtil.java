/*
 * Replacement for the maker's outside permission component, which no registry serves: written from the
 * calls in this repository.
 */
package com.ixtavan.component.permission.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Salted PBKDF2 password hashes, stored as "iterations:saltHex:hashHex".
 */
public final class PasswordUtil {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int ITERATIONS = 1000;
    private static final int SALT_BYTES = 24;
    private static final int HASH_BYTES = 24;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordUtil() {
    }

    /**
     * A new hash of the password with a fresh random salt.
     */
    public static String createHash(String password) {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        try {
            byte[] hash = pbkdf2(password.toCharArray(), salt, ITERATIONS, HASH_BYTES);
            return ITERATIONS + ":" + Hex.encodeHexString(salt) + ":" + Hex.encodeHexString(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(ALGORITHM + " is not available", e);
        }
    }

    /**
     * Whether the password matches a hash made by createHash. A null or malformed hash never matches.
     */
    public static boolean validatePassword(String password, String storedHash)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (password == null || storedHash == null) {
            return false;
        }
        String[] parts = storedHash.split(":");
        if (parts.length != 3) {
            return false;
        }
        int iterations;
        byte[] salt;
        byte[] hash;
        try {
            iterations = Integer.parseInt(parts[0]);
            salt = Hex.decodeHex(parts[1]);
            hash = Hex.decodeHex(parts[2]);
        } catch (NumberFormatException | DecoderException e) {
            return false;
        }
        if (iterations <= 0 || salt.length == 0 || hash.length == 0) {
            return false;
        }
        byte[] test = pbkdf2(password.toCharArray(), salt, iterations, hash.length);
        return MessageDigest.isEqual(hash, test);
    }

    private static byte[] pbkdf2(char[] password, byte[] salt, int iterations, int bytes)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bytes * 8);
        return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
    }
}
