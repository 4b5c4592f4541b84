// Replacement for the maker's common library, which no registry serves: only what this library calls.
package com.authy.commonandroid.internal.util;

import com.authy.commonandroid.external.TwilioException;

public class ValidationUtils {

    /**
     * A null value throws TwilioException with the message and code -2.
     */
    public static void throwIfNull(Object value, String message) {
        throwIfNull(value, new TwilioException(message, -2));
    }

    public static void throwIfNull(Object value, TwilioException exception) {
        throwIfFalse(value != null, exception);
    }

    public static void throwIfFalse(boolean condition, TwilioException exception) {
        if (!condition) {
            throw exception;
        }
    }
}
