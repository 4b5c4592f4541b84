/*
 * Base for API providers that collects OkHttp interceptors, starting with a user-agent one, and
 * builds a Gson-backed Retrofit against an environment's base URL. Subclasses add their own
 * interceptors first. createRetrofit then appends the api-key and logging interceptors and
 * installs the whole list in order.
 */
package com.twilio.auth.internal.authy.api;

import android.content.Context;
import android.support.annotation.NonNull;

import com.twilio.auth.AuthConfig;
import com.twilio.auth.internal.Environment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

abstract class BaseApi {

    final List<Interceptor> interceptors = new ArrayList<>();

    BaseApi(Context context) {
        interceptors.add(new UserAgentInterceptor(context));
    }

    private OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // createClient appends to the shared list each time it runs, so a second createRetrofit on
        // the same provider installs these two interceptors again.
        addInterceptor(new ApiKeyInterceptor(new StringDecoder().decodeString()));

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(AuthConfig.httpLogLevel);
        // Added after the other interceptors, so the log shows the request with every parameter
        // and header they added.
        addInterceptor(logging);

        for (Interceptor interceptor: interceptors) {
            builder.addInterceptor(interceptor);
        }

        return builder.build();
    }

    Retrofit createRetrofit(Environment environment) {
        return new Retrofit.Builder().client(createClient())
                .baseUrl(environment.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    void addInterceptor(@NonNull Interceptor interceptor) {
        this.interceptors.add(interceptor);
    }
}
