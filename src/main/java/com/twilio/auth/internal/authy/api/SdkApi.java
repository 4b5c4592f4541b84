/*
 * Retrofit interface for device endpoints: listing, fetching and answering approval requests,
 * registering a push token, syncing apps, checking a soft token and migrating the device. Its
 * provider builds it in one of two ways. One uses an OtpInterceptor that adds time-based codes
 * from the stored master token to each request. The other uses an AccessTokenInterceptor that adds
 * a fixed access-token header. Either way, requests also pass through the user-agent, api-key and
 * logging interceptors from BaseApi, and the returned converter parses error bodies as
 * ServerError.
 */
package com.twilio.auth.internal.authy.api;

import android.content.Context;

import com.twilio.auth.internal.Environment;
import com.twilio.auth.internal.storage.EncryptedDeviceStore;
import com.twilio.auth.internal.models.api.AppIds;
import com.twilio.auth.internal.models.api.ApprovalRequestResponse;
import com.twilio.auth.internal.models.api.ApprovalRequestsResponse;
import com.twilio.auth.internal.models.api.MigrateDeviceResponse;
import com.twilio.auth.internal.models.api.ServerError;
import com.twilio.auth.internal.models.api.SoftCheckResponse;
import com.twilio.auth.internal.models.api.SyncResponse;
import com.twilio.auth.internal.token.otp.Totp;

import java.lang.annotation.Annotation;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SdkApi {
    /**
     * Retrofit leaves null Long arguments out of the query, and repeats a status list as
     * statuses[]=a&statuses[]=b.
     */
    @GET("/json/devices/{device_id}/approval_requests")
    Call<ApprovalRequestsResponse> getApprovalRequests(@Path("device_id") String deviceId,
                                                       @Query("app_id") Long appId,
                                                       @Query("since") Long fromDate,
                                                       @Query("until") Long untilDate,
                                                       @Query("statuses[]") List<String> statuses);

    /**
     * The signature and encoded request travel as form fields, so ApiKeyInterceptor adds api_key
     * to this body too.
     */
    @FormUrlEncoded
    @PUT("/json/devices/{device_id}/approval_requests/{approvalRequestUUID}")
    Call<Void> updateApprovalRequest(@Path("device_id") String deviceId,
                                                              @Path("approvalRequestUUID") String approvalRequestUuid,
                                                              @Field("signature") String signature,
                                                              @Field("base64_one_touch_req") String base64OneTouchReq );

    @GET("/json/devices/{device_id}/approval_requests/{uuid}")
    Call<ApprovalRequestResponse> getApprovalRequest(@Path("device_id") String deviceId, @Path("uuid") String uuid);

    /**
     * Form-encoded like updateApprovalRequest, so the api_key joins the device_token field in the
     * body.
     */
    @POST("/json/device/{device_id}/push/register")
    @FormUrlEncoded
    Call<Void> setPushToken(@Path("device_id") String deviceId, @Field("device_token") String deviceToken);

    /**
     * Gson serializes AppIds to a JSON body, which is not a FormBody, so ApiKeyInterceptor puts
     * api_key on the query string.
     */
    @POST("/json/users/{authy_id}/devices/{device_id}/apps/sync")
    Call<SyncResponse> syncDevice(@Path("authy_id") String authyId,
                                  @Path("device_id") String deviceId, @Body AppIds appIds);

    /**
     * Here appId fills a path segment, whereas getApprovalRequests sends it as a query parameter.
     */
    @GET("/json/devices/{device_id}/soft_tokens/{app_id}/check")
    Call<SoftCheckResponse> softTokenCheck(@Path("device_id") String deviceId,
                                           @Path("app_id") Long appId,
                                           @Query("sha") String tokenHash );

    /**
     * The old access token travels as the access_token query parameter, not as the
     * X-Authy-Access-Token header.
     */
    @GET("/json/devices/{deviceId}/migrations/{version}")
    Call<MigrateDeviceResponse> migrateDevice(@Path("deviceId") String deviceId,
                                              @Path("version") String version,
                                              @Query("access_token") String accessToken,
                                              @Query("from_version") String fromVersion);

    /**
     * Each factory method adds to the interceptor list inherited from BaseApi. A second call on
     * the same provider therefore builds a client that also carries every interceptor added by the
     * first call.
     */
    class SdkApiProvider extends BaseApi {
        public SdkApiProvider(Context context) {
            super(context);
        }

        public ApiResponse<SdkApi> createApi(Environment environment, Totp totp, EncryptedDeviceStore deviceStore) {
            // Added before createRetrofit so it is in the list when the client is built. The codes
            // themselves are computed per request, from the device store's master token at that
            // moment.
            addInterceptor(new OtpInterceptor(totp, deviceStore));
            Retrofit retrofit = createRetrofit(environment);
            SdkApi api = retrofit.create(SdkApi.class);
            Converter<ResponseBody, ServerError> errorConverter =
                    retrofit.responseBodyConverter(ServerError.class, new Annotation[0]);

            return new ApiResponse<>(api, errorConverter);
        }

        public ApiResponse<SdkApi> createApiWithAccessToken(Environment environment, String accessToken) {
            // Added before createRetrofit for the same reason. The token stays fixed for the life
            // of this client.
            addInterceptor(new AccessTokenInterceptor(accessToken));
            Retrofit retrofit = createRetrofit(environment);
            SdkApi api = retrofit.create(SdkApi.class);
            Converter<ResponseBody, ServerError> errorConverter =
                    retrofit.responseBodyConverter(ServerError.class, new Annotation[0]);

            return new ApiResponse<>(api, errorConverter);
        }
    }
}
