/*
 * Retrofit interface for the registration and moving-factor endpoints. Its nested provider builds
 * it on a BaseApi client and returns it in an ApiResponse with a ServerError converter. The
 * provider adds no interceptors of its own, so calls carry only the user-agent, api-key and
 * logging interceptors.
 */
package com.twilio.auth.internal.authy.api;

import android.content.Context;

import com.twilio.auth.internal.Environment;
import com.twilio.auth.internal.models.api.NonAuthSyncResponse;
import com.twilio.auth.internal.models.api.SdkRegistrationResponse;
import com.twilio.auth.internal.models.api.ServerError;

import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface RegistrationApi {

    /**
     * Form-encoded, so ApiKeyInterceptor adds api_key as a body field instead of a query
     * parameter.
     */
    @FormUrlEncoded
    @PUT("/json/sdk/registrations")
    Call<SdkRegistrationResponse> registerDevice(@Field("registration_token") String registrationToken,
                                                       @Field("public_key") String publicKey,
                                                       @Field("device_uuid") String deviceUuid,
                                                       @Field("push_token") String pushToken);

    /**
     * A GET has no body, so the api_key goes on the query string.
     */
    @GET("/json/devices/{deviceId}/non_auth_sync")
    Call<NonAuthSyncResponse> getMovingFactor(@Path("deviceId") String deviceId);

    class RegistrationApiProvider extends BaseApi {

        public RegistrationApiProvider(Context context) {
            super(context);
        }

        public ApiResponse<RegistrationApi> createApi(Environment environment) {
            Retrofit retrofit = createRetrofit(environment);
            // The empty annotation array asks Retrofit for the converter it would use for a plain
            // ServerError, here Gson's.
            Converter<ResponseBody, ServerError> errorConverter =
                    retrofit.responseBodyConverter(ServerError.class, new Annotation[0]);
            RegistrationApi api = retrofit.create(RegistrationApi.class);

            return new ApiResponse<>(api, errorConverter);
        }
    }
}
