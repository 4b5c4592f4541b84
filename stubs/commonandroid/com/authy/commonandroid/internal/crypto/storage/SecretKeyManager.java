// Replacement for the maker's common library, which no registry serves: only what this library calls.
package com.authy.commonandroid.internal.crypto.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.Key;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps one AES key in a preferences file of its own.
 */
public class SecretKeyManager {
    private static final String KEY = "secret_key";
    private final SharedPreferences preferences;

    private SecretKeyManager(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * The stored key; a 256-bit key is generated and stored first when there is none.
     */
    public synchronized Key getSecretKey() {
        String encoded = preferences.getString(KEY, null);
        if (encoded == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            encoded = Base64.getEncoder().encodeToString(bytes);
            preferences.edit().putString(KEY, encoded).commit();
        }
        return new SecretKeySpec(Base64.getDecoder().decode(encoded), "AES");
    }

    public void clearSecretKey() {
        preferences.edit().remove(KEY).commit();
    }

    public static class Builder {
        public static SecretKeyManager create(Context context, KeyPairManager keyPairManager) {
            return new SecretKeyManager(context.getSharedPreferences("commonandroid_secret_key", Context.MODE_PRIVATE));
        }
    }
}
