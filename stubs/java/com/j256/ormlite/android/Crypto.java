// Stand-in for the crypto helper of OrmLite's SQLCipher flavour (in no served artifact): AES
// encryption with javax.crypto.
package com.j256.ormlite.android;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text with AES.
 */
public final class Crypto {

    private static final String TAG = "Crypto";

    private Crypto() {
    }

    /**
     * The UTF-8 bytes of plaintext encrypted with key (AES/ECB/PKCS5Padding, so the same input
     * always gives the same output, as a password must), in Base64 without line breaks; null if
     * the key is not a valid AES key.
     */
    public static String encrypt(String plaintext, SecretKeySpec key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Fail to encrypt", e);
            return null;
        }
    }
}
