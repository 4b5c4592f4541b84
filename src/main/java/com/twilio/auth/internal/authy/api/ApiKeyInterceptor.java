/*
 * Adds an api_key parameter to every request before passing it on. Form-encoded bodies get the key
 * as one more form field. Every other request gets it as a URL query parameter, including JSON
 * bodies and requests with no body.
 */
package com.twilio.auth.internal.authy.api;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

class ApiKeyInterceptor implements Interceptor {

    private final String apiKey;

    ApiKeyInterceptor(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // The choice rests only on the body type: a null body is not a FormBody, so it takes the
        // query-string path.
        request = request.body() instanceof FormBody
                ?  addApiKeyToFormBody(request)
                :  addApiKeyToQuery(request);

        return chain.proceed(request);
    }

    private Request addApiKeyToFormBody(Request request) throws IOException {
        RequestBody originalRequestBody = request.body();
        // Building a one-field FormBody makes OkHttp form-encode the key instead of escaping it by
        // hand.
        RequestBody newFormBodyPart = new FormBody.Builder().add("api_key", apiKey).build();
        String originalBody = readBody(originalRequestBody);
        String newBodyPart = readBody(newFormBodyPart);

        // An empty original form yields just "api_key=..." with no leading ampersand, while a body
        // "a=1" becomes "a=1&api_key=...".
        String separator = originalBody.length() > 0 ? "&" : "";
        String newBody = originalBody + separator + newBodyPart;
        // The rebuilt body is a plain RequestBody with the original content type, not a FormBody.
        RequestBody newRequestBody = RequestBody.create(originalRequestBody.contentType(), newBody);

        return request.newBuilder().method(request.method(), newRequestBody).build();
    }

    private Request addApiKeyToQuery(Request request) {
        HttpUrl originalUrl = request.url();
        HttpUrl url = originalUrl.newBuilder().addQueryParameter("api_key", apiKey).build();

        return request.newBuilder().url(url).build();
    }

    /**
     * A null body reads as an empty string, which the separator check above relies on.
     */
    private String readBody(RequestBody body) throws IOException {
        Buffer buffer = new Buffer();
        String result = "";

        if (body != null) {
            body.writeTo(buffer);
            result = buffer.readUtf8();
        }

        return result;
    }
}
