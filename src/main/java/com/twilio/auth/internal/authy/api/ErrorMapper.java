/*
 * Turns a failed Retrofit response into a TwilioException by parsing its error body as a
 * ServerError. A device-deleted error code maps to code -4 with a re-register message. A non-empty
 * server message maps to code -5 with that text. Anything else, including an unreadable body, maps
 * to a generic -5 error.
 */
package com.twilio.auth.internal.authy.api;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.authy.commonandroid.external.TwilioException;
import com.twilio.auth.internal.models.api.ServerError;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Response;

public class ErrorMapper {
    /**
     * Server error code that selects the device-deleted exception with code -4.
     */
    final static int DEVICE_DELETED = 60092;

    static TwilioException toException(Converter<ResponseBody, ServerError> errorConverter, Response<?> response) {
        TwilioException exception;

        try {
            ServerError error = errorConverter.convert(response.errorBody());
            // The device-deleted check comes first, so that code wins even when the server also
            // sends a message.
            if (error.getErrorCode() == DEVICE_DELETED) {
                exception = TwilioException.error("Looks like your device was deleted, please register again",
                        -4);
            } else if (!TextUtils.isEmpty(error.getMessage())) {
                exception = TwilioException.error(error.getMessage(), -5);
            } else {
                exception = defaultException();
            }
        } catch (IOException e) {
            exception = defaultException();
        }

        return exception;
    }

    @NonNull
    private static TwilioException defaultException() {
        return TwilioException.error("Looks like there was an error with the request",
                -5);
    }
}
