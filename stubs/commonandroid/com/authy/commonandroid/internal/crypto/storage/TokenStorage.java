// Replacement for the maker's common library, which no registry serves: only what this library calls.
package com.authy.commonandroid.internal.crypto.storage;

import android.content.SharedPreferences;

import com.authy.commonandroid.internal.crypto.AESCipher;

import java.security.Key;

/**
 * Keeps one token, encrypted with AESCipher, in the given preferences.
 */
public class TokenStorage {
    private static final String KEY = "token";
    private final SharedPreferences preferences;
    private final AESCipher cipher = new AESCipher();

    public TokenStorage(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void putToken(Key key, String token) {
        preferences.edit().putString(KEY, cipher.encrypt(key, token)).commit();
    }

    public boolean isTokenStored() {
        return preferences.contains(KEY);
    }

    /**
     * A token that does not decrypt with the key throws TwilioException with code -8.
     */
    public String getToken(Key key) {
        return cipher.decrypt(key, preferences.getString(KEY, null));
    }

    public void clear() {
        preferences.edit().remove(KEY).commit();
    }
}
