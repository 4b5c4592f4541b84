/*
 * Holds the HTTP log level and default environment, read once from AuthConfig when the class
 * loads.
 */
package com.twilio.auth.internal;

import com.twilio.auth.AuthConfig;

import okhttp3.logging.HttpLoggingInterceptor;

public class AuthConstants {

    public static final HttpLoggingInterceptor.Level logLevel = AuthConfig.httpLogLevel;
    public static final Environment environment = AuthConfig.defaultEnvironment;

}
