/*
 * Runs the two registration calls synchronously on a RegistrationApi. Registering sends the
 * PEM-encoded public half of the stored key pair, along with the registration token, device UUID
 * and push token. Fetching the moving factor asks for a device's non-auth sync data. Any non-2xx
 * response becomes a TwilioException built by ErrorMapper with the converter taken from the same
 * ApiResponse.
 */
package com.twilio.auth.internal.authy.api;

import com.authy.commonandroid.internal.crypto.storage.KeyPairManager;
import com.twilio.auth.internal.models.api.NonAuthSyncResponse;
import com.twilio.auth.internal.models.api.SdkRegistrationResponse;
import com.twilio.auth.internal.models.api.ServerError;
import com.twilio.auth.internal.support.PemEncoder;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;

public class DeviceRegistrar {
    private final RegistrationApi api;
    private final KeyPairManager keyPairManager;
    private final Converter<ResponseBody, ServerError> errorConverter;

    public DeviceRegistrar(ApiResponse<RegistrationApi> response, KeyPairManager keyPairManager) {
        this.api = response.getApi();
        this.keyPairManager = keyPairManager;
        this.errorConverter = response.getErrorConverter();
    }

    public SdkRegistrationResponse register(String registrationToken, String uuid, String pushToken)
            throws GeneralSecurityException, IOException {
        // Reads the key pair stored under the "AUTHY_keypair" alias, and only its public key is
        // sent.
        PublicKey publicKey = keyPairManager.getKeyPair("AUTHY_keypair").getPublic();
        String pemEncodedPublicKey = PemEncoder.toPem(publicKey);

        Call<SdkRegistrationResponse> call = api.registerDevice(registrationToken, pemEncodedPublicKey, uuid, pushToken);
        // execute() blocks the calling thread and throws IOException on network failure, so on
        // Android this cannot run on the main thread.
        Response<SdkRegistrationResponse> response = call.execute();

        if (response.isSuccessful()) {
            // A successful response can still carry a null body, which is returned as is.
            return response.body();
        } else {
            // ErrorMapper returns the exception instead of throwing it, so the throw happens here.
            throw ErrorMapper.toException(errorConverter, response);
        }
    }

    /**
     * uuid fills the deviceId path segment of the non_auth_sync request.
     */
    public NonAuthSyncResponse fetchMovingFactor(String uuid) throws IOException {
        Response<NonAuthSyncResponse> response = api.getMovingFactor(uuid).execute();

        if (response.isSuccessful()) {
            return response.body();
        } else {
            throw ErrorMapper.toException(errorConverter, response);
        }
    }

}
