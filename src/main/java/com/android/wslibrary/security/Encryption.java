/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode. getDefault derives a 128-bit key with
 * PBKDF2 over 1000 iterations, and each call then builds a fresh cipher from that key and the one
 * iv held. Text written by encryptOrNull can only be read back by an instance made from the same
 * passphrase, salt and iv.
 */
package com.android.wslibrary.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with a key derived from a passphrase and a salt (PBKDF2); cipher text
 * travels as Base64.
 */
public class Encryption {

    private final SecretKeySpec key;
    /**
     * The same iv serves every encryption and decryption of this instance.
     */
    private final byte[] iv;

    private Encryption(SecretKeySpec key, byte[] iv) {
        this.key = key;
        this.iv = iv;
    }

    /**
     * Null when no key can be made from the passphrase and salt.
     */
    public static Encryption getDefault(String passphrase, String salt, byte[] iv) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] secret = factory.generateSecret(new PBEKeySpec(passphrase.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 1000, 128)).getEncoded();
            return new Encryption(new SecretKeySpec(secret, "AES"), iv);
        } catch (Exception e) {
            // Any failure here, from a missing algorithm to a null passphrase or salt, yields null
            // instead of an instance.
            return null;
        }
    }

    public String encryptOrNull(String data) {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public String decryptOrNull(String data) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, a wrong key or broken padding all end here as null.
            return null;
        }
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, new IvParameterSpec(iv));
        return cipher;
    }
}
