/*
 * Provides one process-wide entry point that registers this device with the approval service, then
 * lists, fetches, approves or denies approval requests, updates the push token and obtains TOTP
 * codes. Each public operation delegates to an AuthClient built by createAuthManager. That builder
 * wires key managers, encrypted device and token storage, a registrar and, when a stored access
 * token or device master token exists, an approval API client. Most request methods require an
 * authenticated client, run migrateIfNeeded and check that the current device has an id. A
 * device-deleted error from the server wipes local data and rebuilds the client before the error
 * is rethrown.
 */
package com.twilio.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.authy.commonandroid.external.TwilioException;
import com.authy.commonandroid.internal.crypto.AESCipher;
import com.authy.commonandroid.internal.crypto.storage.KeyPairManager;
import com.authy.commonandroid.internal.crypto.storage.SecretKeyManager;
import com.authy.commonandroid.internal.util.ValidationUtils;
import com.twilio.auth.external.ApprovalRequest;
import com.twilio.auth.external.ApprovalRequestStatus;
import com.twilio.auth.external.ApprovalRequests;
import com.twilio.auth.external.TOTPCallback;
import com.twilio.auth.external.TimeInterval;
import com.twilio.auth.internal.AuthClient;
import com.twilio.auth.internal.AuthConstants;
import com.twilio.auth.internal.Environment;
import com.twilio.auth.internal.authy.api.ApiResponse;
import com.twilio.auth.internal.authy.api.DeviceApiClient;
import com.twilio.auth.internal.authy.api.DeviceRegistrar;
import com.twilio.auth.internal.authy.api.RegistrationApi;
import com.twilio.auth.internal.authy.api.SdkApi;
import com.twilio.auth.internal.models.storage.Device;
import com.twilio.auth.internal.models.signing.ApprovalRequestSigner;
import com.twilio.auth.internal.storage.EncryptedDeviceStore;
import com.twilio.auth.internal.database.DatabaseHelper;
import com.twilio.auth.internal.database.DeviceStore;
import com.twilio.auth.internal.support.DeviceIdGenerator;
import com.twilio.auth.internal.token.TokenStore;
import com.twilio.auth.internal.token.otp.Totp;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

/**
 * Provide access to API.
 *
 * <pre>
 * {@code
 * TwilioAuth authyApi = null;
 * try {
 * authyApi = TwilioAuth.getInstance(context);
 * } catch (TwilioException e) {
 *    e.printStackTrace();
 * }
 * if (authyApi != null && !authyApi.isDeviceRegistered()) {
 *   try {
 *       authyApi.registerDevice("registration_token", "push_token");
 *    } catch (TwilioException e){
 *    e.printStackTrace();
 *    }
 * }
 * }
 * </pre>
 */

public class TwilioAuth {

    /**
     * Created lazily by getInstance. The static clearLocalData uses it to choose between clearing
     * through the live client and wiping storage directly.
     */
    private static TwilioAuth instance;
    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Computed once in the constructor from the content resolver and package name. It is passed as
     * the app id to every AuthClient this class builds.
     */
    private String installationId;

    protected KeyPairManager keyPairManager;
    /**
     * createAuthManager reads this field, so it must hold the final value before a client is
     * built.
     */
    protected Environment environment = Environment.PROD;

    /**
     * This field is replaced with a new client after environment changes, after a registration
     * that had no approval API, and after clearing local data. Code must read the field each time
     * rather than keep a reference.
     */
    protected AuthClient twilioAuthManager;
    /**
     * Overwritten by every createAuthManager call, so it always points to the storage of the
     * latest client.
     */
    EncryptedDeviceStore deviceStorage;

    protected TwilioAuth(@NonNull Context context) throws TwilioException {
        ValidationUtils.throwIfNull(context, "Invalid context");
        if (AuthConstants.environment != environment) {
            this.environment = AuthConstants.environment;
        }
        try {
            this.context = context;
            preferences = getPreferences(context);
            keyPairManager = KeyPairManager.Builder.create(context);
            installationId = DeviceIdGenerator.computeDeviceId(context.getContentResolver(), context.getPackageName());
            // keyPairManager, preferences and installationId are all read inside
            // createAuthManager, so they must be assigned before this call.
            twilioAuthManager = createAuthManager();
        } catch (GeneralSecurityException e) {
            throw new TwilioException("The private and public key pair wasn't generated", -1);
        }
    }

    /**
     * Obtain the singleton instance of the TwilioAuth API.
     *
     * @param context The Context for the application.
     * @return the singleton instance
     */
    public static synchronized TwilioAuth getInstance(@NonNull Context context) throws TwilioException {
        // Only the first call builds the instance, and later calls ignore their context argument.
        // The application context is stored so the singleton does not keep a shorter-lived context
        // alive.
        if (instance == null) {
            instance = new TwilioAuth(context.getApplicationContext());
        }

        return instance;
    }


    /**
     * Change the environment used to communicate with Authy.
     */
    protected void setEnvironment(@NonNull Environment environment) {
        ValidationUtils.throwIfNull(environment, "Invalid environment");

        // The client is rebuilt only on a real change. Passing the current environment keeps the
        // existing client untouched.
        if (!this.environment.equals(environment)) {
            this.environment = environment;
            twilioAuthManager = createAuthManager();
        }
    }

    /**
     * Register the current device.
     *
     * @param registrationToken Registration token from the server.
     * @param pushToken         Push token, to allow the service notify the device.
     */
    public void registerDevice(@NonNull String registrationToken, @Nullable String pushToken) {
        ValidationUtils.throwIfNull(registrationToken, "Invalid registrationToken");

        try {
            // Registration must leave a current device with an id; otherwise the next line throws
            // before any migration or sync runs.
            twilioAuthManager.register(registrationToken, pushToken);
            ensureDeviceConfigured(twilioAuthManager.getCurrentDevice());

            // A client built before registration had no stored token, so createSdkManager returned
            // null for it. Rebuilding lets the new client pick up what registration stored.
            if (twilioAuthManager.getApprovalApi() == null) {
                twilioAuthManager = createAuthManager();
            }

            // Migration and sync run on the rebuilt client, so they see the freshly registered
            // device.
            twilioAuthManager.migrateIfNeeded();
            twilioAuthManager.syncDevice(twilioAuthManager.getCurrentDevice());
        } catch (GeneralSecurityException e) {
            throw new TwilioException("The private and public key pair wasn't generated", -1);
        } catch (IOException e) {
            throw new TwilioException("Looks like there was an error with the request", -5);
        }
    }

    /**
     * Check if the current device is already registered.
     *
     * @return true if the current device is already registered.
     */
    public boolean isDeviceRegistered() {
        // Answered entirely by the current client; the service is not contacted here.
        return twilioAuthManager.isRegistered();
    }

    /**
     * Get the identification code of the current device.
     * Use it to identify your device in the push service, when your service wants to communicate with this device.
     *
     * @return the identification code of the current device
     * @throws com.authy.commonandroid.external.TwilioException If the device is not registered yet.
     */
    public String getDeviceId() {
        // Checks both the stored device and, separately below, the client's own device id. Either
        // one missing gives the same not-configured error.
        ensureDeviceConfigured(twilioAuthManager.getCurrentDevice());

        String deviceId = twilioAuthManager.getDeviceId();
        ValidationUtils.throwIfNull(deviceId, new TwilioException("Looks like your device is not configured, please register this device", -3));
        return deviceId;
    }

    /**
     * @param status       the statuses of the requests to fetch
     * @param timeInterval optional time interval to filter the requests
     * @return the list of ApprovalRequests
     * @throws com.authy.commonandroid.external.TwilioException If the device is not registered yet.
     */
    public ApprovalRequests getApprovalRequests(List<ApprovalRequestStatus> status, TimeInterval timeInterval) {
        // The authentication check comes before migrateIfNeeded, so an unregistered device fails
        // before any stored data is touched.
        ValidationUtils.throwIfFalse(twilioAuthManager.isAuthenticated(), new TwilioException("Looks like your device is not configured, please register this device", -3));

        twilioAuthManager.migrateIfNeeded();
        final Device currentDevice = twilioAuthManager.getCurrentDevice();
        ensureDeviceConfigured(currentDevice);

        String deviceId = currentDevice.getId();
        // When an interval is given, both bounds must be present and at least 0. For example, an
        // interval built with only setSince(0L) still has a null until and is rejected by the next
        // check. A null interval skips both checks and is passed on as is.
        if (timeInterval != null && (timeInterval.getSince() == null || timeInterval.getSince() < 0)) {
            throw TwilioException.error("Invalid time interval", -2);
        }
        if (timeInterval != null && (timeInterval.getUntil() == null || timeInterval.getUntil() < 0)) {
            throw TwilioException.error("Invalid time interval", -2);
        }

        try {
            return twilioAuthManager.fetchApprovalRequests(deviceId, status, timeInterval);
        } catch (TwilioException ex) {
            // Local state is wiped and the client rebuilt, and then the same exception is
            // rethrown, so the caller still learns that the device was deleted.
            if (ex.isDeviceDeleted()) {
                clearLocalData();
            }
            throw ex;
        } catch (IOException e) {
            throw new TwilioException("Looks like there was an error with the request", -5);
        }
    }

    /**
     * @param pushToken the push token
     * @throws com.authy.commonandroid.external.TwilioException If the device is not registered yet.
     */
    public void setPushToken(String pushToken) {
        // A null token is rejected before the authentication check, so it gives the
        // invalid-argument error even on an unregistered device.
        ValidationUtils.throwIfNull(pushToken, new TwilioException("Invalid push token", -2));
        ValidationUtils.throwIfFalse(twilioAuthManager.isAuthenticated(), new TwilioException("Looks like your device is not configured, please register this device", -3));

        twilioAuthManager.migrateIfNeeded();
        final Device currentDevice = twilioAuthManager.getCurrentDevice();
        ensureDeviceConfigured(currentDevice);

        String deviceId = currentDevice.getId();
        try {
            // The push token is sent for the current device id.
            twilioAuthManager.setPushToken(deviceId, pushToken);
        } catch (TwilioException ex) {
            if (ex.isDeviceDeleted()) {
                clearLocalData();
            }
            throw ex;
        } catch (IOException e) {
            throw new TwilioException("Looks like there was an error with the request", -5);
        }
    }

    /**
     * @param approvalRequest the approval to be approved
     * @throws com.authy.commonandroid.external.TwilioException If the device is not registered yet.
     */
    public void approveRequest(@NonNull ApprovalRequest approvalRequest) {
        // Delegates to setRequestStatus, which also performs the authentication and device checks.
        setRequestStatus(approvalRequest, ApprovalRequestStatus.approved);
    }

    /**
     * @param approvalRequest the approval to be denied
     * @throws com.authy.commonandroid.external.TwilioException If the device is not registered yet.
     */
    public void denyRequest(@NonNull ApprovalRequest approvalRequest) {
        setRequestStatus(approvalRequest, ApprovalRequestStatus.denied);
    }

    /**
     * A new client replaces the logged-out one, so later calls see an unregistered state instead
     * of a stale session.
     */
    public void clearLocalData() {
        twilioAuthManager.logout();
        twilioAuthManager = createAuthManager();
    }

    public static void clearLocalData(Context context) {
        if (instance != null) {
            instance.clearLocalData();
        } else {
            //The instance of Authy SDK was not initialized yet but if both use the same sharedPreferencesName
            // we could be able to cleanup the localData.
            clearStoredData(context);
        }
    }

    /**
     * Apart from a null callback, which throws, every failure is delivered through onTOTPError
     * rather than thrown. Unlike ensureDeviceConfigured, an empty device id also counts as missing
     * here. This path does not call migrateIfNeeded.
     */
    public void getTOTP(TOTPCallback totpCallback) {
        ValidationUtils.throwIfNull(totpCallback, TwilioException.error("Invalid totpCallback", -2));
        final Device currentDevice = twilioAuthManager.getCurrentDevice();
        if (currentDevice == null || TextUtils.isEmpty(currentDevice.getId())) {
            totpCallback.onTOTPError(TwilioException.error("Looks like your device is not configured, please register this device", -3));
            return;
        }
        if (twilioAuthManager.isAuthenticated()) {
            twilioAuthManager.requestTotp(totpCallback);
        } else {
            totpCallback.onTOTPError(TwilioException.error("Looks like your device is not configured, please register this device", -3));
        }
    }


    /**
     * In this method the device is checked before authentication. An unregistered device with no
     * stored device therefore fails in ensureDeviceConfigured first.
     */
    public ApprovalRequest getRequest(String uuid) {
        ValidationUtils.throwIfNull(uuid, TwilioException.error("Invalid totpCallback", -2));

        twilioAuthManager.migrateIfNeeded();
        final Device currentDevice = twilioAuthManager.getCurrentDevice();
        ensureDeviceConfigured(currentDevice);

        ValidationUtils.throwIfFalse(twilioAuthManager.isAuthenticated(),
                TwilioException.error("Looks like your device is not configured, please register this device", -3));

        try {
            return twilioAuthManager.getApprovalRequest(currentDevice.getId(), uuid);
        } catch (TwilioException ex) {
            if (ex.isDeviceDeleted()) {
                clearLocalData();
            }
            throw ex;
        } catch (IOException e) {
            throw new TwilioException("Looks like there was an error with the request", -5);
        }
    }

    private void setRequestStatus(@NonNull ApprovalRequest approvalRequest, ApprovalRequestStatus status) {
        // Authentication is checked before the request argument, so an unregistered caller passing
        // null gets the not-configured error rather than the invalid-request one.
        ValidationUtils.throwIfFalse(twilioAuthManager.isAuthenticated(), new TwilioException("Looks like your device is not configured, please register this device", -3));
        ValidationUtils.throwIfNull(approvalRequest, "Invalid ApprovalRequest");

        twilioAuthManager.migrateIfNeeded();

        final Device currentDevice = twilioAuthManager.getCurrentDevice();
        ensureDeviceConfigured(currentDevice);

        String deviceId = currentDevice.getId();
        try {
            twilioAuthManager.setApprovalStatus(deviceId, approvalRequest, status);
        } catch (TwilioException ex) {
            if (ex.isDeviceDeleted()) {
                clearLocalData();
            }
            throw ex;
        } catch (IOException e) {
            throw new TwilioException("Looks like there was an error with the request", -5);
        }
    }

    /**
     * Rejects a null device or a null id; an empty id passes this check.
     */
    private void ensureDeviceConfigured(Device currentDevice) {
        ValidationUtils.throwIfNull(currentDevice, new TwilioException("Looks like your device is not configured, please register this device", -3));
        ValidationUtils.throwIfNull(currentDevice.getId(), new TwilioException("Looks like your device is not configured, please register this device", -3));
    }

    private DeviceRegistrar createRegistrationManager(Environment environment) {
        // The registrar shares the instance's keyPairManager, so registration uses the same key
        // pair as later signed calls.
        ApiResponse api = new RegistrationApi.RegistrationApiProvider(context).createApi(environment);
        return new DeviceRegistrar(api, keyPairManager);
    }

    private DeviceApiClient createSdkManager(Context context, Environment environment, TokenStore tokenStore, EncryptedDeviceStore deviceStore,
                                             KeyPairManager keyPairManager, SecretKeyManager secretKeyManager,
                                             Totp totp, DeviceRegistrar registrar) {

        // The stored access token is decrypted with the secret key and takes priority. The
        // master-token path is tried only when no access token is stored, and null is returned
        // when neither exists.
        String accessToken = tokenStore.loadToken(secretKeyManager.getSecretKey());
        if (!TextUtils.isEmpty(accessToken)) {
            ApiResponse api = new SdkApi.SdkApiProvider(context).createApiWithAccessToken(environment, accessToken);
            return new DeviceApiClient(api, environment, new ApprovalRequestSigner(), keyPairManager, registrar);
        }

        // A device store is always passed from createAuthManager; the null check only guards other
        // callers.
        Device device = deviceStore != null ? deviceStore.getDevice() : null;
        if (device != null && !TextUtils.isEmpty(device.getMasterToken())) {
            // This path authenticates with the TOTP generator and the device store instead of an
            // access token.
            ApiResponse api = new SdkApi.SdkApiProvider(context).createApi(environment, totp, deviceStore);
            return new DeviceApiClient(api, environment, new ApprovalRequestSigner(), keyPairManager, registrar);
        }
        return null;
    }

    /**
     * Every call builds new storage objects and replaces the deviceStorage field. The environment
     * used is the current value of the field.
     */
    private AuthClient createAuthManager() {
        AuthClient.Builder builder = new AuthClient.Builder();
        builder.setAppId(installationId);
        builder.setKeyPairManager(keyPairManager);
        // One SecretKeyManager and one AESCipher are shared by the database helper and the
        // encrypted device store, so both encrypt and decrypt with the same key.
        SecretKeyManager secretKeyManager = SecretKeyManager.Builder.create(context, keyPairManager);
        builder.setSecretKeyManager(secretKeyManager);

        AESCipher aesCipher = new AESCipher();
        DatabaseHelper databaseHelper = new DatabaseHelper(context, preferences, aesCipher, secretKeyManager);
        final DeviceStore deviceStore = new DeviceStore(databaseHelper);
        // noinspection SpellCheckingInspection
        deviceStorage = new EncryptedDeviceStore(deviceStore, aesCipher, preferences, secretKeyManager);
        builder.setDeviceStorage(deviceStorage);
        TokenStore tokenStore = new TokenStore(preferences);
        builder.setTokenStorage(tokenStore);

        // The same registrar goes to both the client builder and the approval API client.
        DeviceRegistrar registrar = createRegistrationManager(environment);
        builder.setRegistrar(registrar);
        builder.setApprovalApi(createSdkManager(context, environment, tokenStore, deviceStorage, keyPairManager, secretKeyManager, Totp.getInstance(), registrar));

        return builder.build(context);
    }

    private static void clearStoredData(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // commit writes synchronously, so the preferences are empty before the database and keys
        // are removed.
        preferences.edit().clear().commit();
        try {
            KeyPairManager keyPairManager = KeyPairManager.Builder.create(context);
            // The secret key manager is created from the key pair before that pair is cleared,
            // because the database helper needs it to open device storage.
            SecretKeyManager secretKeyManager = SecretKeyManager.Builder.create(context, keyPairManager);
            DatabaseHelper databaseHelper = new DatabaseHelper(context, preferences, new AESCipher(), secretKeyManager);
            final DeviceStore storage = new DeviceStore(databaseHelper);
            storage.deleteAllDevices();

            // The key pair is removed under a fixed alias, and the secret key is cleared
            // afterwards.
            keyPairManager.clearKeyPair("AUTHY_keypair");
            secretKeyManager.clearSecretKey();
        } catch (GeneralSecurityException e) {
            // The exception message is kept, but the cause is not attached.
            throw new TwilioException(e.getMessage(), -1);
        }
    }

    static SharedPreferences getPreferences(Context context) {
        // The instance and the static cleanup path both open this same private file. That shared
        // name is what lets clearStoredData reach the instance's data.
        return context.getSharedPreferences("AUTHY", Context.MODE_PRIVATE);
    }

    /**
     * This method is used to clear the local access token. The access token is used internally to authenticate the user.
     */
    public void clearAccessToken() {
        // The current client keeps the approval API it was built with. Only a later
        // createAuthManager call, which runs createSdkManager, reads the emptied token store
        // again.
        twilioAuthManager.getTokenStorage().clear();
    }

}
