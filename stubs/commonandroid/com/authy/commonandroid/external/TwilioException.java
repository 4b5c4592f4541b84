// Replacement for the maker's common library, which no registry serves: only what this library calls.
package com.authy.commonandroid.external;

/**
 * Unchecked error with a numeric code. Code -4 tells that the service deleted the device.
 */
public class TwilioException extends RuntimeException {
    private final int code;

    public TwilioException(String message, int code) {
        super(message);
        this.code = code;
    }

    public TwilioException(Exception cause, int code) {
        super(cause);
        this.code = code;
    }

    public static TwilioException error(String message, int code) {
        return new TwilioException(message, code);
    }

    public int getCode() {
        return code;
    }

    public boolean isDeviceDeleted() {
        return code == -4;
    }
}
