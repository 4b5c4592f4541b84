/*
 * Fixed defaults for the library: HTTP logging is turned off and the production environment is
 * selected.
 */
package com.twilio.auth;

import com.twilio.auth.internal.Environment;

import okhttp3.logging.HttpLoggingInterceptor;

public final class AuthConfig {
    public static final HttpLoggingInterceptor.Level httpLogLevel = HttpLoggingInterceptor.Level.NONE;

    public static final Environment defaultEnvironment = Environment.PROD;
}
