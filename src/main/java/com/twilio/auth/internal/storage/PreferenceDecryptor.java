/*
 * Reads an AES-encrypted string from shared preferences and decrypts it with the caller's key,
 * using its own cipher instance.
 */
package com.twilio.auth.internal.storage;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.authy.commonandroid.internal.crypto.AESCipher;

import java.security.Key;

public class PreferenceDecryptor {
    private final SharedPreferences preferences;
    private final AESCipher aesCipher;

    public PreferenceDecryptor(@NonNull SharedPreferences preferences) {
        this.preferences = preferences;
        this.aesCipher = new AESCipher();
    }

    public String getDecryptedString(@NonNull Key key, @NonNull String preferenceKey) {
        String encrypted = preferences.getString(preferenceKey, "");
        // A missing or empty preference returns null without calling the cipher.
        return !TextUtils.isEmpty(encrypted) ? aesCipher.decrypt(key, encrypted) : null;
    }
}
