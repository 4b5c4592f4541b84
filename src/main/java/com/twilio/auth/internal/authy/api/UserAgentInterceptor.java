/*
 * Builds a User-Agent string from fixed SDK version literals, the device maker and model, the
 * Android release and the default locale, and attaches it to each request passing through the
 * OkHttp chain. The device part is fixed at construction, while the locale is read again for each
 * request.
 */
package com.twilio.auth.internal.authy.api;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** An OkHttp interceptor which adds the User-Agent header to every outgoing request. */
public class UserAgentInterceptor implements Interceptor {
    private String deviceName;
    private static String userAgentFormat = "authysdk-android %s rv:%s (%s; Android %s; %s)";

    public UserAgentInterceptor(Context context) {
        // A device whose telephony manager reports no phone type is treated as a tablet and gets
        // just "maker model". Any other device gets " Mobile" appended, so maker "Foo" and model
        // "Bar" give "Foo Bar Mobile".
        this.deviceName = isTablet(context) ? deviceName() : deviceName() + " Mobile";
    }
    
    private static boolean isTablet(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // add keeps any User-Agent already on the request and appends this value as a second
        // header.
        Headers headers = request.headers().newBuilder()
                .add("User-Agent", buildUserAgent())
                .build();
        request = request.newBuilder().headers(headers).build();

        return chain.proceed(request);
    }

    private String buildUserAgent() {
        return String.format(userAgentFormat, "1.2.9", "129", this.deviceName, Build.VERSION.RELEASE,
                Locale.getDefault().toString());
    }

    private String deviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
