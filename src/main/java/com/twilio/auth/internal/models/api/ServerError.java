/*
 * Gson model of an error body. An absent error_code reads as 0 and an absent message as null.
 */
package com.twilio.auth.internal.models.api;

import com.google.gson.annotations.SerializedName;

public class ServerError {
    @SerializedName("error_code")
    private int errorCode;
    @SerializedName("message")
    private String message;

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
