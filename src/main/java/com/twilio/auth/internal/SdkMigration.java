/*
 * Moves a device from an older storage layout to one with a stored Device holding a master token.
 * AuthClient calls needsMigration to detect old state and run to perform the move. run reads the
 * old token and device id and exchanges them with the server for an Authy id and master token. It
 * verifies the result, then saves the device and deletes the old token. The checks and the
 * migration use the same key, token and device stores as AuthClient.
 */
package com.twilio.auth.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.authy.commonandroid.internal.crypto.storage.KeyPairManager;
import com.authy.commonandroid.internal.crypto.storage.SecretKeyManager;
import com.twilio.auth.internal.authy.api.DeviceApiClient;
import com.twilio.auth.internal.models.api.MigrateDeviceResponse;
import com.twilio.auth.internal.models.storage.Device;
import com.twilio.auth.internal.storage.EncryptedDeviceStore;
import com.twilio.auth.internal.token.TokenStore;

import java.io.IOException;
import java.security.Key;

class SdkMigration {

    private final Context context;
    private final SecretKeyManager secretKeyManager;
    private final KeyPairManager keyPairManager;
    private final EncryptedDeviceStore deviceStorage;
    private final DeviceApiClient approvalApi;
    private final TokenStore tokenStorage;
    /**
     * Used both as the version checked in isMigratableVersion and as the last migrateDevice
     * argument.
     */
    private static final String CURRENT_MIGRATABLE_SDK_VERSION = "1.0.1";

    SdkMigration(
            Context context,
            SecretKeyManager secretKeyManager,
            KeyPairManager keyPairManager,
            TokenStore tokenStorage,
            EncryptedDeviceStore deviceStorage,
            DeviceApiClient approvalApi) {

        this.secretKeyManager = secretKeyManager;
        this.context = context;
        this.keyPairManager = keyPairManager;
        this.tokenStorage = tokenStorage;
        this.deviceStorage = deviceStorage;
        this.approvalApi = approvalApi;
    }

    /**
     * True for either of two states: old-layout data with no stored device, or a stored device
     * lacking a master token while a token is still stored.
     */
    boolean needsMigration() {
        return isMigratableVersion(CURRENT_MIGRATABLE_SDK_VERSION) || hasPendingMigration();
    }

    // A device is stored without a master token while an old token is still present.
    private boolean hasPendingMigration() {
        Key secretKey = secretKeyManager.getSecretKey();
        Device device = deviceStorage.getDevice();
        String token = tokenStorage.loadToken(secretKey);
        return device != null && TextUtils.isEmpty(device.getMasterToken()) && !TextUtils.isEmpty(token);
    }

    /**
     * Old-layout data means a device uuid in the AUTHY shared preferences, a token that loadToken
     * returns, a secret key and the stored key pair, but no Device in the encrypted store; any
     * missing piece gives false.
     */
    private boolean isMigratableVersion(String version) {
        if (version.equals(CURRENT_MIGRATABLE_SDK_VERSION)) {
            Key secretKey = secretKeyManager.getSecretKey();
            String uuid = context.getSharedPreferences("AUTHY", Context.MODE_PRIVATE).getString("AUTHY_device_uuid", null);
            String existingToken = tokenStorage.loadToken(secretKey);
            return uuid != null && existingToken != null &&
                    secretKey != null && keyPairManager.isKeyPairStored("AUTHY_keypair")
                    && deviceStorage.getDevice() == null;
        }
        return false;
    }

    void run() {
        migrate();
    }

    void migrate() {
        Key secretKey = secretKeyManager.getSecretKey();
        String oldToken = tokenStorage.loadToken(secretKey);
        if (oldToken == null) {
            return;
        }

        // Prefers the id of an already stored device, which covers the pending case, and falls
        // back to the uuid kept in shared preferences.
        String oldUUID;
        if (deviceStorage.getDevice() != null) {
            oldUUID = deviceStorage.getDevice().getDeviceId();
        } else {
            oldUUID = context.getSharedPreferences("AUTHY", Context.MODE_PRIVATE).getString("AUTHY_device_uuid", null);
        }

        if (TextUtils.isEmpty(oldUUID)) {
            return;
        }

        // #1. Send migration request
        MigrateDeviceResponse migrateDeviceResponse = approvalApi.migrateDevice(
                oldUUID, "1.2.9",
                oldToken,
                CURRENT_MIGRATABLE_SDK_VERSION);

        // Any missing field ends the migration with nothing written, so the old state stays and a
        // later call can try again.
        if (migrateDeviceResponse == null
                || migrateDeviceResponse.getMigrationData() == null
                || migrateDeviceResponse.getMigrationData().getAuthyId() == null
                || migrateDeviceResponse.getMigrationData().getMasterToken() == null) {
            return;
        }

        // #2. Verify the migrated device
        Device device = new Device(oldUUID, migrateDeviceResponse.getMigrationData().getAuthyId());
        device.setMasterToken(migrateDeviceResponse.getMigrationData().getMasterToken());

        // The device is saved and the old token cleared only after the soft token check passes; if
        // the check or a later step throws, the failure is only logged and the remaining steps are
        // skipped.
        try {
            approvalApi.softTokenCheckForDevice(device, migrateDeviceResponse.getMigrationData().getMasterToken());

            // #3. Save new device info
            deviceStorage.saveDevice(device);

            // #4. Initialize DeviceApiClient
            approvalApi.initialize(context, deviceStorage);

            // #5. Delete old token
            tokenStorage.clear();
        } catch (IOException | IllegalStateException e) {
            Log.d("SDKMigration", "Migration failed", e);
        }
    }
}
