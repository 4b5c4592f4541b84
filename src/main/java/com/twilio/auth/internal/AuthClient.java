package com.twilio.auth.internal;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.authy.commonandroid.external.TwilioException;
import com.authy.commonandroid.internal.crypto.storage.KeyPairManager;
import com.authy.commonandroid.internal.crypto.storage.SecretKeyManager;
import com.authy.commonandroid.internal.util.ValidationUtils;
import com.twilio.auth.external.ApprovalRequest;
import com.twilio.auth.external.ApprovalRequestStatus;
import com.twilio.auth.external.ApprovalRequests;
import com.twilio.auth.external.TOTPCallback;
import com.twilio.auth.external.TimeInterval;
import com.twilio.auth.internal.authy.api.DeviceApiClient;
import com.twilio.auth.internal.authy.api.DeviceRegistrar;
import com.twilio.auth.internal.models.api.NonAuthSyncResponse;
import com.twilio.auth.internal.models.api.SdkRegistrationResponse;
import com.twilio.auth.internal.models.api.SyncResponse;
import com.twilio.auth.internal.models.storage.App;
import com.twilio.auth.internal.models.storage.AppKeyData;
import com.twilio.auth.internal.models.storage.Device;
import com.twilio.auth.internal.storage.EncryptedDeviceStore;
import com.twilio.auth.internal.database.DbMapper;
import com.twilio.auth.internal.token.TokenStore;
import com.twilio.auth.internal.token.otp.TimeCorrection;
import com.twilio.auth.internal.token.otp.Totp;
import com.twilio.auth.internal.support.ObjectCopier;
import com.twilio.auth.internal.support.TotpFetchTask;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.List;

/**
 * Manages device registration, approval requests and TOTP generation. Use the
 * {@link AuthClient.Builder} to construct an instance.
 * <p/>
 * Managing Device Registration:
 * {@link #register(String, String)}
 * {@link #logout()}
 * {@link #isRegistered()}
 */
public class AuthClient {

    @NonNull
    private final DeviceRegistrar registrar;
    @NonNull
    private final String appId;
    @NonNull
    private final EncryptedDeviceStore deviceStorage;
    @NonNull
    private final TokenStore tokenStorage;
    @NonNull
    private final SecretKeyManager secretKeyManager;
    @NonNull
    private final KeyPairManager keyPairManager;
    /**
     * Shares this client's secret key, key pair, token and device storage, so both read and write
     * the same state.
     */
    private final SdkMigration migration;
    private final DeviceApiClient approvalApi;

    /**
     * Use {@link AuthClient.Builder} instead
     */
    AuthClient(@NonNull Context context,
               @NonNull DeviceRegistrar registrar,
               @NonNull String appId,
               @NonNull EncryptedDeviceStore deviceStorage,
               @NonNull TokenStore tokenStorage,
               @NonNull SecretKeyManager secretKeyManager,
               @NonNull KeyPairManager keyPairManager,
               @Nullable DeviceApiClient approvalApi) {

        this.registrar = registrar;
        this.appId = appId;
        this.deviceStorage = deviceStorage;
        this.tokenStorage = tokenStorage;
        this.secretKeyManager = secretKeyManager;
        this.keyPairManager = keyPairManager;
        this.approvalApi = approvalApi;
        this.migration = new SdkMigration(context, secretKeyManager, keyPairManager, tokenStorage, deviceStorage, approvalApi);
    }

    public DeviceApiClient getApprovalApi() {
        return approvalApi;
    }

    @NonNull
    public TokenStore getTokenStorage() {
        return tokenStorage;
    }

    public Device getCurrentDevice() {
        return deviceStorage.getDevice();
    }

    /**
     * Null when no Device is stored.
     */
    public String getDeviceId() {
        Device device = getCurrentDevice();
        return device == null ? null : device.getDeviceId();
    }

    /**
     * Registers Device with Servers and acquires the device id and token.
     *
     * @param registrationToken registration token from the server
     * @param pushToken         optional push token sent with the registration
     * @throws GeneralSecurityException for problems with storage of access token
     * @throws IOException              for network issues
     */
    public void register(@NonNull final String registrationToken, @Nullable final String pushToken)
            throws GeneralSecurityException, IOException {
        SdkRegistrationResponse response = registrar.register(registrationToken, appId, pushToken);
        // Device id, access token and user id must all be present. The checks run before anything
        // is stored, so an incomplete response leaves storage untouched.
        ValidationUtils.throwIfNull(response.getDeviceId(), TwilioException.error("No device id returned from server", -5));
        ValidationUtils.throwIfNull(response.getAccessToken(), TwilioException.error("No access token returned from server", -5));
        ValidationUtils.throwIfNull(response.getAuthyId(), TwilioException.error("No user id returned from server", -5));
        Device device = new Device(response.getDeviceId(), response.getAuthyId());
        // The Device is saved before the token. If putToken or the moving-factor sync throws, the
        // Device stays stored.
        deviceStorage.saveDevice(device);
        String accessToken = response.getAccessToken();

        tokenStorage.putToken(secretKeyManager.getSecretKey(), accessToken);
        syncMovingFactor(device);
    }

    /**
     * Returns true if the device is registered with the server.
     */
    public boolean isRegistered() {
        // Without the key pair the device counts as unregistered, whatever else is stored.
        if (!keyPairManager.isKeyPairStored("AUTHY_keypair")) {
            return false;
        }
        // While migration is pending a Device may not exist yet, so a stored token or master token
        // decides.
        if (migration.needsMigration()) {
            return isAuthenticated();
        } else {
            Device device = getCurrentDevice();
            if (device == null) {
                return false;
            }
            // A Device with an empty id counts as unregistered.
            return !TextUtils.isEmpty(device.getDeviceId());
        }
    }

    /**
     * Fetches the approval requests matching the given statuses and time interval.
     *
     * @param deviceId      the device whose requests are fetched
     * @param statuses      statuses to filter by
     * @param timeInterval  approval search criteria, may be null
     * @return {@link ApprovalRequests}
     * @throws IOException for network issues
     */
    public ApprovalRequests fetchApprovalRequests(String deviceId,
                                                  List<ApprovalRequestStatus> statuses,
                                                  TimeInterval timeInterval) throws IOException {
        // The second argument is always null here. Since and until are null when no interval is
        // given.
        return approvalApi.getApprovalRequests(
                deviceId,
                null,
                null == timeInterval ? null : timeInterval.getSince(),
                null == timeInterval ? null : timeInterval.getUntil(),
                statuses);
    }

    public void setPushToken(final String deviceId, final String pushToken) throws IOException {
        approvalApi.setPushToken(deviceId, pushToken);
    }

    /**
     * Makes blocking network calls. Each step reads the current Device again because migration may
     * have just saved a new one. The moving factor is set before the sync, and both run before the
     * TOTP is computed.
     */
    @WorkerThread
    public String generateTotp() throws IOException {
        migrateIfNeeded();
        syncMovingFactor(getCurrentDevice());
        syncDevice(getCurrentDevice());
        return computeTotp();
    }

    /**
     * Notifies the callback with the current totp. Starts a background fetch
     * when the device has no apps yet or its last sync is stale.
     *
     * @param callback to return the totp.
     */
    public void requestTotp(TOTPCallback callback) {
        try {
            // With apps present, the local TOTP is returned at once and a background fetch runs
            // only if the last sync is more than five minutes old. With no apps, the fetch task
            // starts with an empty token. A TwilioException goes to onTOTPError instead of being
            // thrown.
            if (getCurrentDevice().getApps().size() > 0) {
                String token = computeTotp();
                callback.onTOTPReceived(token);

                if (isTimeSyncStale(getCurrentDevice())) {
                    new TotpFetchTask(this, callback, token).execute();
                }
            } else {
                new TotpFetchTask(this, callback, "").execute();
            }
        } catch (TwilioException e) {
            callback.onTOTPError(e);
        }
    }

    /**
     * Changes ApprovalRequest status to approved/denied. Performs a network call.
     *
     * @param deviceId        the device that answers the request
     * @param approvalRequest Opaque object representing an approval.
     * @param status          new status
     * @throws IOException for network issues
     */
    public void setApprovalStatus(String deviceId, ApprovalRequest approvalRequest, ApprovalRequestStatus status) throws IOException {
        // The status is set on a deep copy, so the caller's request object keeps its old status.
        final ApprovalRequest copy = (ApprovalRequest) ObjectCopier.deepCopy(approvalRequest);
        copy.setStatus(status);

        approvalApi.updateApprovalRequest(deviceId, copy);
    }

    /**
     * Logs out the current device and clears any persisted state.
     */
    public void logout() {
        // Clears device, key pair, secret key and token. Afterwards isRegistered returns false
        // because the key pair is gone.
        deviceStorage.clear();
        keyPairManager.clearKeyPair("AUTHY_keypair");
        secretKeyManager.clearSecretKey();
        tokenStorage.clear();
    }

    /**
     * Sync device with Authy
     *
     * @throws IOException for network issues
     */
    public void syncDevice(Device device) throws IOException {
        // Only a successful response changes storage. It sets the sync date, removes deleted apps,
        // then stores the returned apps.
        SyncResponse response = approvalApi.syncDevice(device.getAuthyId(), device.getDeviceId(), device.getApps());
        if (response != null && response.getSuccess()) {
            deviceStorage.setSyncDate(device, new Date());
            List deletedApps = response.getDeleted();
            deviceStorage.removeApps(device, deletedApps);

            List<SyncResponse.AppDTO> apps = response.getApps();
            // Loaded once and used to map every returned app.
            String masterToken = tokenStorage.loadToken(secretKeyManager.getSecretKey());

            // Run a soft token check for every app the device does not know yet
            for (SyncResponse.AppDTO appDto : apps) {
                App app = DbMapper.createAppFromDto(appDto, masterToken);
                // The soft token check runs only for apps the device does not know yet. It runs
                // before syncApps stores them.
                if (device.findApp(appDto.getId()) == null) {
                    approvalApi.softTokenCheckForApp(app, device.getDeviceId());
                }
            }

            deviceStorage.syncApps(device, apps, masterToken);
        }
    }

    public ApprovalRequest getApprovalRequest(final String deviceId, final String uuid) throws IOException {
        return approvalApi.getApprovalRequest(deviceId, uuid);
    }

    public void migrateIfNeeded() {
        // Check if migration is needed and perform if so

        if (migration.needsMigration()) {
            migration.run();
        }
    }

    private boolean isTimeSyncStale(final Device currentDevice) {
        // Example: a last sync at 0 ms and now at 300001 ms is stale (300001 > 300000). Exactly
        // 300000 ms is not stale.
        long lastSync = deviceStorage.getSyncDate(currentDevice).getTime();
        long currentTime = new Date().getTime();

        // Stale if more than 5 minutes since last sync
        return currentTime - lastSync > 1000 * 60 * 5;
    }

    /**
     * Computes the TOTP from the key data of the device's first app.
     *
     * @return the generated TOTP
     */
    private String computeTotp() {
        // Only the first app is used. A device without apps gives -3, as one not configured.
        ValidationUtils.throwIfFalse(!this.getCurrentDevice().getApps().isEmpty(), TwilioException.error("Looks like your device is not configured, please register this device", -3));
        App appData = this.getCurrentDevice().getApps().get(0);
        final AppKeyData appKeyData = appData.getKeyData();
        final Totp totp = Totp.getInstance();
        final int digits = appKeyData.getDigits();
        final String base32Seed = appKeyData.getSeed();
        return totp.generate(base32Seed, digits);
    }

    /**
     * Applies the server's moving factor and, when the server asks for a health check,
     * runs a soft token check for every app of the device.
     *
     * @param device the device to sync
     */
    private void syncMovingFactor(Device device) throws IOException {
        final NonAuthSyncResponse response = registrar.fetchMovingFactor(device.getDeviceId());
        // The moving factor is set through TimeCorrection before any later TOTP is computed. The
        // response must carry a non-null value.
        TimeCorrection.isCorrectionNeeded(response.getMovingFactor().longValue());

        if (response.needsHealthCheck()) {
            for (final App appData : device.getApps()) {
                approvalApi.softTokenCheckForApp(appData, device.getDeviceId());
            }
        }
    }

    /**
     * Returns whether there is a logged in user on this device
     */
    public boolean isAuthenticated() {
        // True with either the old stored token or a Device holding a master token, so it holds
        // both before and after migration.
        return tokenStorage.isTokenStored()
                || (getCurrentDevice() != null && !TextUtils.isEmpty(getCurrentDevice().getMasterToken()));
    }

    /**
     * Builder to create an SDK instance.
     */
    public static class Builder {

        private DeviceRegistrar registrar;

        private String appId;

        private EncryptedDeviceStore deviceStorage;

        private TokenStore tokenStorage;

        private SecretKeyManager secretKeyManager;

        private KeyPairManager keyPairManager;

        private DeviceApiClient approvalApi;

        public Builder setRegistrar(DeviceRegistrar registrar) {
            this.registrar = registrar;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setDeviceStorage(EncryptedDeviceStore deviceStorage) {
            this.deviceStorage = deviceStorage;
            return this;
        }

        public Builder setTokenStorage(TokenStore tokenStorage) {
            this.tokenStorage = tokenStorage;
            return this;
        }

        public Builder setSecretKeyManager(SecretKeyManager secretKeyManager) {
            this.secretKeyManager = secretKeyManager;
            return this;
        }

        public Builder setApprovalApi(DeviceApiClient approvalApi) {
            this.approvalApi = approvalApi;
            return this;
        }

        public Builder setKeyPairManager(KeyPairManager keyPairManager) {
            this.keyPairManager = keyPairManager;
            return this;
        }

        /**
         * Builds and returns the client.
         */
        public AuthClient build(Context context) {
            // No setter is required. Any unset field reaches the constructor as null.
            return new AuthClient(
                    context,
                    registrar,
                    appId,
                    deviceStorage,
                    tokenStorage,
                    secretKeyManager,
                    keyPairManager,
                    approvalApi);
        }
    }
}
