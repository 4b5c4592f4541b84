/*
 * Fetches a TOTP off the main thread and reports it to a callback. doInBackground calls
 * generateTotp and records any exception in lastError. onPostExecute then runs on the main thread
 * and either delivers a new token, reports an error, or does nothing. The callback is held weakly,
 * so the task does not keep it alive and drops the result once it is gone.
 */
package com.twilio.auth.internal.support;

import android.os.AsyncTask;

import com.authy.commonandroid.external.TwilioException;
import com.twilio.auth.external.TOTPCallback;
import com.twilio.auth.internal.AuthClient;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class TotpFetchTask extends AsyncTask<Void, Void, String> {

    private final WeakReference<TOTPCallback> callbackRef;
    private final AuthClient session;
    private final String previousToken;
    /**
     * Written in doInBackground and read in onPostExecute; null means generation succeeded.
     */
    private Exception lastError;

    public TotpFetchTask(AuthClient authClientSession, TOTPCallback callback, String previousToken) {
        this.callbackRef = new WeakReference<>(callback);
        this.session = authClientSession;
        this.previousToken = previousToken;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return session.generateTotp();
        } catch (Exception e) {
            this.lastError = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        TOTPCallback callback = callbackRef.get();
        if (callback == null) return;

        // A token equal to previousToken with no error falls through every branch, so neither
        // callback method is called.
        if (lastError == null && !previousToken.equals(result)) {
            callback.onTOTPReceived(result);
            return;
        }

        if (lastError instanceof IOException) {
            // IOException is replaced by a generic TwilioException with code -5; any other
            // exception reaches the callback unchanged.
            callback.onTOTPError(TwilioException.error("Looks like there was an error with the request", -5));
            return;
        }

        if (lastError != null) {
            callback.onTOTPError(lastError);
        }
    }
}
