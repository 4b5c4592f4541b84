/*
 * Lists the server environments; the auth.baseUrl system property, when set, overrides each one's
 * base URL at call time.
 */
package com.twilio.auth.internal;

public enum Environment {

    PROD("https://sdk-android.authy.com"),
    STG("https://staging-2.authy.com");

    private String baseUrl;

    Environment(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return System.getProperty("auth.baseUrl", baseUrl);
    }
}
