/*
 * Wraps the SDK's Retrofit service for per-device server calls: listing and fetching approval
 * requests, sending signed status updates, setting the push token, syncing apps, soft-token checks
 * and migration. Each call runs synchronously on the caller's thread. A successful response hands
 * back its body, and a failed one is turned into an error exception by the error mapper near the
 * end of the class. The service and its error converter come from the constructor's ApiResponse,
 * and initialize replaces both together. Status updates are signed with the device key pair before
 * they are sent.
 */
package com.twilio.auth.internal.authy.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.authy.commonandroid.external.TwilioException;
import com.authy.commonandroid.internal.crypto.storage.KeyPairManager;
import com.authy.commonandroid.internal.util.HexEncoder;
import com.twilio.auth.external.ApprovalRequest;
import com.twilio.auth.external.ApprovalRequestStatus;
import com.twilio.auth.external.ApprovalRequests;
import com.twilio.auth.internal.Environment;
import com.twilio.auth.internal.storage.EncryptedDeviceStore;
import com.twilio.auth.internal.models.api.AppIds;
import com.twilio.auth.internal.models.api.ApprovalRequestResponse;
import com.twilio.auth.internal.models.api.ApprovalRequestsResponse;
import com.twilio.auth.internal.models.api.MigrateDeviceResponse;
import com.twilio.auth.internal.models.api.ServerError;
import com.twilio.auth.internal.models.api.SoftCheckResponse;
import com.twilio.auth.internal.models.api.SyncResponse;
import com.twilio.auth.internal.models.storage.App;
import com.twilio.auth.internal.models.storage.Device;
import com.twilio.auth.internal.models.signing.ApprovalRequestSigner;
import com.twilio.auth.internal.token.otp.TimeCorrection;
import com.twilio.auth.internal.token.otp.Totp;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Response;

public class DeviceApiClient {
    private final Environment environment;
    private final DeviceRegistrar deviceRegistrar;

    private final ApprovalRequestSigner signer;
    private final KeyPairManager keyPairManager;

    /**
     * Not final because initialize swaps the service and converter. The two must stay paired so
     * that error bodies are parsed by the converter from the same Retrofit setup that made the
     * call.
     */
    private SdkApi api;
    private Converter<ResponseBody, ServerError> errorConverter;

    public DeviceApiClient(ApiResponse<SdkApi> apiResponse,
                           Environment environment,
                           ApprovalRequestSigner signer,
                           KeyPairManager keyPairManager,
                           DeviceRegistrar deviceRegistrar) {
        this.api = apiResponse.getApi();
        this.environment = environment;
        this.signer = signer;
        this.keyPairManager = keyPairManager;
        this.errorConverter = apiResponse.getErrorConverter();
        this.deviceRegistrar = deviceRegistrar;
    }

    /**
     * Gives every request in the list the same status. The list must be non-null.
     */
    private static void setStatusForAll(@NonNull List<ApprovalRequest> requests, ApprovalRequestStatus status) {
        for (ApprovalRequest request : requests) {
            request.setStatus(status);
        }
    }

    /**
     * Rebuilds the service from the application context and device store and replaces both api and
     * errorConverter. Calls made before this use the service passed to the constructor.
     */
    public void initialize(@NonNull Context applicationContext, @NonNull EncryptedDeviceStore deviceStore) {
        ApiResponse<SdkApi> apiResponse = createSdkApi(applicationContext, deviceStore);
        this.api = apiResponse.getApi();
        this.errorConverter = apiResponse.getErrorConverter();
    }

    /**
     * Package-private. The provider gets the environment, the shared Totp instance and the device
     * store.
     */
    ApiResponse<SdkApi> createSdkApi(Context applicationContext, EncryptedDeviceStore deviceStore) {
        SdkApi.SdkApiProvider provider = new SdkApi.SdkApiProvider(applicationContext);
        return provider.createApi(environment, Totp.getInstance(), deviceStore);
    }

    public ApprovalRequests getApprovalRequests(String deviceId,
                                                Long appId, Long since, Long until,
                                                List<ApprovalRequestStatus> status) throws IOException {
        // A null status list stays null, so the request carries no status filter. An empty list is
        // passed on as an empty list.
        List<String> statusNames = statusNames(status);
        Response<ApprovalRequestsResponse> response =
                api.getApprovalRequests(deviceId, appId, since, until, statusNames).execute();

        if (response.isSuccessful()) {
            ApprovalRequestsResponse body = response.body();
            // A 2xx response whose body reports failure still throws the generic -5 error, and the
            // error body is never read.
            if (!body.getSuccess()) {
                throw TwilioException.error("Looks like there was an error with the request", -5);
            }

            ApprovalRequests approvals = body.getApprovalRequests();
            // The server groups requests into status lists, so each request's status is set from
            // the group it arrived in. If there is no approvals field, an empty ApprovalRequests
            // is returned instead of null.
            if (approvals != null) {
                setStatusesOnRequests(approvals);
                return approvals;
            }
            return new ApprovalRequests();
        }

        // Any non-2xx response goes through the mapper. The device id is passed so that code 60043
        // can check the device clock.
        throw toTwilioException(deviceId, response);
    }

    public ApprovalRequest getApprovalRequest(String deviceId, String uuid) throws IOException {
        Response<ApprovalRequestResponse> response = api.getApprovalRequest(deviceId, uuid).execute();

        if (response.isSuccessful()) {
            ApprovalRequestResponse body = response.body();
            if (!body.getSuccess()) {
                throw TwilioException.error("Looks like there was an error with the request", -5);
            }
            return body.getApprovalRequest();
        }

        throw toTwilioException(deviceId, response);
    }

    public void updateApprovalRequest(String deviceId, ApprovalRequest approvalRequest) throws IOException {
        // Changes the caller's object before signing: the signing time is set to now, the flag is
        // cleared, and a null reason becomes an empty string. These values become part of the
        // signed payload and stay on the caller's request.
        approvalRequest.setSigningTime(new Date());
        approvalRequest.setFlagged(false);
        if (approvalRequest.getReason() == null) {
            approvalRequest.setReason("");
        }

        try {
            // The status is taken from the request itself, so the caller must set the wanted
            // status before calling. The signer returns the payload and its signature as a pair.
            Pair<String, String> payloadAndSignature =
                    signer.signRequest(approvalRequest.getStatus(), approvalRequest, getDeviceKeyPair().getPrivate());
            String payload = payloadAndSignature.first;
            String signature = payloadAndSignature.second;

            Response<Void> response = api.updateApprovalRequest(deviceId,
                    approvalRequest.getUuid(), signature, payload).execute();
            if (!response.isSuccessful()) {
                throw toTwilioException(deviceId, response);
            }
        } catch (GeneralSecurityException e) {
            // A failure to load the key or to sign becomes error -8. An IOException from execute
            // is not caught here and propagates unchanged.
            throw TwilioException.error("Error getting private key", -8);
        }
    }

    private KeyPair getDeviceKeyPair() throws GeneralSecurityException {
        // Looks up the device key pair under a fixed alias in the key manager.
        return keyPairManager.getKeyPair("AUTHY_keypair");
    }

    public void setPushToken(String deviceId, String newPushToken) throws IOException {
        Response<Void> response = api.setPushToken(deviceId, newPushToken).execute();
        if (!response.isSuccessful()) {
            throw toTwilioException(deviceId, response);
        }
    }

    public SyncResponse syncDevice(String authyId, String deviceId, List<App> apps) throws IOException {
        // The app list is wrapped in an AppIds request body. On success the sync body is returned
        // unchanged.
        Response<SyncResponse> response = api.syncDevice(authyId, deviceId, new AppIds(apps)).execute();
        if(response.isSuccessful()) {
            return response.body();
        }

        throw toTwilioException(deviceId, response);
    }

    public SoftCheckResponse softTokenCheckForApp(App app, String deviceId) throws IOException {
        // Identifies the token by the app's key data: its token id and token hash.
        Response<SoftCheckResponse> response = api.softTokenCheck(deviceId,
                app.getKeyData().getTokenId(), app.getKeyData().getTokenHash()).execute();
        if(response.isSuccessful()) {
            return response.body();
        }

        throw toTwilioException(deviceId, response);
    }

    public SoftCheckResponse softTokenCheckForDevice(@NonNull Device device, @NonNull String masterToken)
            throws IOException {
        // Only the hash of the master token is sent. The device id is also parsed as the numeric
        // argument, so a non-numeric id throws NumberFormatException before any request is made.
        String masterTokenHash = HexEncoder.computeHash(masterToken);
        Response<SoftCheckResponse> response = api.softTokenCheck(device.getId(),
                Long.parseLong(device.getId()), masterTokenHash).execute();

        if(response.isSuccessful()) {
            return response.body();
        }

        throw toTwilioException(device.getId(), response);
    }

    public MigrateDeviceResponse migrateDevice(String deviceId, String version, String accessToken, String fromVersion) {
        try {
            // Retrofit's body() is null for a non-2xx response, so a failed response also yields
            // null. I/O failures are logged at debug level and also yield null, so this method
            // never throws IOException.
            Response<MigrateDeviceResponse> response = api.migrateDevice(deviceId, version, accessToken, fromVersion).execute();
            return response.body();
        } catch (IOException e) {
            Log.d("SDK migration", String.valueOf(e));
        }
        return null;
    }

    /**
     * Each name is the status's toString value. A null input gives null so that no filter is sent.
     */
    private List<String> statusNames(List<ApprovalRequestStatus> status) {
        if (status == null) {
            return null;
        }
        List<String> statusNames = new ArrayList<>();
        for (ApprovalRequestStatus s : status) {
            statusNames.add(s.toString());
        }
        return statusNames;
    }

    /**
     * Maps an error body to a TwilioException. 60092 gives -4. 60043 gives the generic -5 when
     * isTimeValid finds the device clock right, and -12 when it is off. Any other code with a
     * message gives -5 with the server's message. An unreadable body falls back to the generic error.
     */
    private TwilioException toTwilioException(String deviceId, Response response) {
        ServerError serverError;
        try {
            // If the error body cannot be converted, the IOException is caught below and the
            // generic error is returned.
            serverError = errorConverter.convert(response.errorBody());
            // The checks run in order, so the device-deleted code wins before any clock check or
            // server message is considered.
            if (serverError.getErrorCode() == ErrorMapper.DEVICE_DELETED) {
                return TwilioException.error("Looks like your device was deleted, please register again", -4);
            }

            if (serverError.getErrorCode() == 60043) {
                // isTimeValid makes a further network call. If that call fails, its IOException is
                // caught below and the generic error is returned.
                if(isTimeValid(deviceId)) {
                    return genericError();
                } else {
                    return TwilioException.error("Looks like your device's time is our of sync", -12);
                }
            }

            // For any other code, a non-empty server message is passed through with code -5. A
            // null or empty message falls back to the generic text.
            if (!TextUtils.isEmpty(serverError.getMessage())) {
                return TwilioException.error(serverError.getMessage(), -5);
            } else {
                return genericError();
            }
        } catch (IOException e) {
            return genericError();
        }
    }

    @NonNull
    private TwilioException genericError() {
        return TwilioException.error("Looks like there was an error with the request", -5);
    }

    private void setStatusesOnRequests(@NonNull ApprovalRequests approvalRequests) {
        setStatusForAll(approvalRequests.getApproved(), ApprovalRequestStatus.approved);
        setStatusForAll(approvalRequests.getDenied(), ApprovalRequestStatus.denied);
        setStatusForAll(approvalRequests.getExpired(), ApprovalRequestStatus.expired);
        setStatusForAll(approvalRequests.getPending(), ApprovalRequestStatus.pending);
    }

    /**
     * Fetches the device's moving factor from the registrar and asks TimeCorrection whether a
     * correction is needed. It returns true only when no correction is needed. An I/O failure
     * propagates to the caller.
     */
    private boolean isTimeValid(String deviceId) throws IOException {
        return !TimeCorrection.isCorrectionNeeded(
                deviceRegistrar.fetchMovingFactor(deviceId).getMovingFactor().longValue());
    }
}
