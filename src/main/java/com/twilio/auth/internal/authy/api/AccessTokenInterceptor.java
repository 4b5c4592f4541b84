/*
 * OkHttp interceptor that rebuilds each outgoing request with an extra X-Authy-Access-Token header
 * carrying the token fixed at construction, then passes it on.
 */
package com.twilio.auth.internal.authy.api;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AccessTokenInterceptor implements Interceptor {

    private final String accessToken;

    AccessTokenInterceptor(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Headers.add appends rather than replaces, so a request that already has this header
        // would carry it twice.
        Headers headers = request.headers().newBuilder().add("X-Authy-Access-Token", accessToken).build();

        return chain.proceed(request.newBuilder().headers(headers).build());
    }
}
