package com.twilio.auth.internal.token.armor;

import java.io.IOException;

/**
 * general exception for armoring errors
 */
public class ArmorException
        extends IOException {
    /**
     * Kept in its own field and returned by getCause. The message-only constructor leaves it null.
     */
    private Throwable cause;

    /**
     * Create an ArmorException.
     *
     * @param message  the exceptions message.
     * @param cause    the originating exception.
     */
    public ArmorException(
            String message,
            Throwable cause) {
        super(message);
        this.cause = cause;
    }

    /**
     * Create an ArmorException with just a message.
     *
     * @param message  the exception's message.
     */
    public ArmorException(
            String message) {
        super(message);
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
