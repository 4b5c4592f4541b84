/*
 * Adds a loader over TokenStorage that turns a missing or undecryptable token into null.
 */
package com.twilio.auth.internal.token;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.authy.commonandroid.external.TwilioException;
import com.authy.commonandroid.internal.crypto.storage.TokenStorage;

import java.security.Key;

public class TokenStore extends TokenStorage {

    public TokenStore(@NonNull SharedPreferences prefs) {
        super(prefs);
    }

    public String loadToken(Key secretKey) {
        String token = null;
        if (!isTokenStored()) {
            return null;
        }

        try {
            token = getToken(secretKey);
        } catch (TwilioException e) {
            // A code -8 failure deletes the stored token, so later isTokenStored calls return
            // false and this call returns null; any other TwilioException propagates to the
            // caller.
            if (e.getCode() == -8) {
                // Error while decrypting: clear the stored token
                Log.e("TwilioAuth", e.getLocalizedMessage());
                clear();
            } else {
                throw e;
            }
        }

        return token;
    }
}
