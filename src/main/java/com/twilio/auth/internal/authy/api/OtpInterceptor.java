/*
 * Adds three 7-digit one-time codes, derived from the stored device's master token, to each
 * request as otp1, otp2 and otp3 query parameters.
 */
package com.twilio.auth.internal.authy.api;

import com.twilio.auth.internal.storage.EncryptedDeviceStore;
import com.twilio.auth.internal.token.otp.Totp;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OtpInterceptor implements Interceptor {

    private final EncryptedDeviceStore deviceStore;
    private final Totp totp;

    OtpInterceptor(Totp totp, EncryptedDeviceStore deviceStore) {
        this.deviceStore = deviceStore;
        this.totp = totp;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        final int nbCodes = 3;
        final int nbDigits = 7;

        // Totp.generateCodes uses the current corrected time counter and the two after it, for
        // example counters 123456789, 123456790 and 123456791. With a null master token it returns
        // an empty list, and codes.get(0) then throws IndexOutOfBoundsException.
        ArrayList<String> codes =
                totp.generateCodes(deviceStore.getDevice().getMasterToken(), nbCodes, nbDigits);

        HttpUrl.Builder builder = request.url().newBuilder();
        builder.addQueryParameter("otp1", codes.get(0));
        builder.addQueryParameter("otp2", codes.get(1));
        builder.addQueryParameter("otp3", codes.get(2));
        HttpUrl url = builder.build();

        return chain.proceed(request.newBuilder().url(url).build());
    }
}
