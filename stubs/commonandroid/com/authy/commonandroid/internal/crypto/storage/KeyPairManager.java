// Replacement for the maker's common library, which no registry serves: only what this library calls.
package com.authy.commonandroid.internal.crypto.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Keeps RSA key pairs by alias, encoded in a preferences file of its own.
 */
public class KeyPairManager {
    private final SharedPreferences preferences;
    private final KeyFactory keyFactory;

    private KeyPairManager(SharedPreferences preferences, KeyFactory keyFactory) {
        this.preferences = preferences;
        this.keyFactory = keyFactory;
    }

    public boolean isKeyPairStored(String alias) {
        return preferences.contains(alias + "_private") && preferences.contains(alias + "_public");
    }

    /**
     * The stored pair of the alias; a 2048-bit pair is generated and stored first when there is none.
     */
    public KeyPair getKeyPair(String alias) throws GeneralSecurityException {
        if (!isKeyPairStored(alias)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            preferences.edit()
                    .putString(alias + "_private", encode(keyPair.getPrivate().getEncoded()))
                    .putString(alias + "_public", encode(keyPair.getPublic().getEncoded()))
                    .commit();
            return keyPair;
        }
        return new KeyPair(
                keyFactory.generatePublic(new X509EncodedKeySpec(decode(preferences.getString(alias + "_public", null)))),
                keyFactory.generatePrivate(new PKCS8EncodedKeySpec(decode(preferences.getString(alias + "_private", null)))));
    }

    public void clearKeyPair(String alias) {
        preferences.edit().remove(alias + "_private").remove(alias + "_public").commit();
    }

    private static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }

    public static class Builder {
        public static KeyPairManager create(Context context) throws GeneralSecurityException {
            return new KeyPairManager(context.getSharedPreferences("commonandroid_keypairs", Context.MODE_PRIVATE),
                    KeyFactory.getInstance("RSA"));
        }
    }
}
