/*
 * Unchecked IllegalStateException that stores the cause given to its package-private constructor
 * and returns it from getCause.
 */
package com.twilio.auth.internal.token.common.util.encoders;

public class Base64Exception extends IllegalStateException {

    private Throwable cause;

    Base64Exception(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }
}
