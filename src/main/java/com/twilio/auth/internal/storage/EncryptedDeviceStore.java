/*
 * Stores the device in the database with its master token, seed and per-app seeds encrypted under
 * the secret key, and hands out a decrypted copy cached in memory. getDevice, saveDevice and clear
 * are synchronized and share that cache. saveDevice encrypts, persists and caches the very object
 * it is given. Each device's last-sync time lives in shared preferences under a fixed prefix plus
 * the device id, and clear removes these times.
 */
package com.twilio.auth.internal.storage;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.authy.commonandroid.internal.crypto.AESCipher;
import com.authy.commonandroid.internal.crypto.storage.SecretKeyManager;
import com.authy.commonandroid.internal.util.ValidationUtils;
import com.twilio.auth.internal.database.DbMapper;
import com.twilio.auth.internal.database.DeviceStore;
import com.twilio.auth.internal.models.api.SyncResponse;
import com.twilio.auth.internal.models.storage.App;
import com.twilio.auth.internal.models.storage.AppKeyData;
import com.twilio.auth.internal.models.storage.Device;

import java.security.Key;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EncryptedDeviceStore {
    private final AESCipher aesCipher;
    private final DeviceStore deviceStore;
    private final SharedPreferences preferences;
    private final SecretKeyManager secretKeyManager;
    /**
     * Holds the decrypted device after the first successful read or any save. It is null before
     * that and after clear.
     */
    private Device cachedDevice;

    public EncryptedDeviceStore(@NonNull DeviceStore deviceStore,
                                @NonNull AESCipher aesCipher,
                                @NonNull SharedPreferences preferences,
                                @NonNull SecretKeyManager secretKeyManager) {
        this.aesCipher = aesCipher;
        this.deviceStore = deviceStore;
        this.preferences = preferences;
        this.secretKeyManager = secretKeyManager;
    }

    public synchronized Device getDevice() {
        if (cachedDevice == null) {
            Key key = secretKeyManager.getSecretKey();
            // A null key is rejected before the database is touched.
            ValidationUtils.throwIfNull(key, "key can't be null");

            ArrayList<Device> devices = deviceStore.getDevices();
            // When there is no device, null is returned without caching, so the next call queries
            // the database again.
            if (devices.size() == 0) {
                return null;
            }

            // Only the first stored device is used, and any others are ignored.
            Device device = devices.get(0);
            device.setMasterToken(decryptField(key, device.getEncryptedMasterToken()));
            // Mirrors saveDevice, which encrypts the seed into this same field.
            device.setSeed(decryptField(key, device.getEncryptedPrivateRsaKey()));

            for(App app : device.getApps()) {
                AppKeyData keyData = app.getKeyData();
                keyData.setSeed(decryptField(key, keyData.getEncryptedSeed()));
            }

            cachedDevice = device;
        }

        return cachedDevice;
    }

    public synchronized void saveDevice(@NonNull Device device) {
        Key key = secretKeyManager.getSecretKey();
        ValidationUtils.throwIfNull(key, "key can't be null");
        ValidationUtils.throwIfNull(device, "device can't be null");

        // Encrypts in place on the caller's object. The plaintext fields stay set, so the cached
        // instance holds both the plain and the encrypted values.
        device.setEncryptedMasterToken(encryptField(key, device.getMasterToken()));
        device.setEncryptedPrivateRsaKey(encryptField(key, device.getSeed()));

        for(App app : device.getApps()) {
            AppKeyData keyData = app.getKeyData();
            keyData.setEncryptedSeed(encryptField(key, keyData.getSeed()));
        }

        // Persisting comes first, so if saving throws, the cache keeps its earlier device.
        deviceStore.saveDevice(device);
        this.cachedDevice = device;
    }

    public synchronized void clear() {
        // Must run before deleteAllDevices, because it reads the device ids from the stored
        // devices to find their preference keys.
        clearSyncDates();
        deviceStore.deleteAllDevices();
        cachedDevice = null;
    }

    private void clearSyncDates() {
        ArrayList<Device> devices = deviceStore.getDevices();
        SharedPreferences.Editor editor = preferences.edit();
        for(Device device : devices) {
            editor.remove("TWILIOAUTH_sync_date_" + device.getId());
        }
        // apply writes the removals to disk asynchronously.
        editor.apply();
    }

    private String encryptField(Key key, String str) {
        // A null or empty value is stored as null and read back as null, not as an empty string.
        return !TextUtils.isEmpty(str) ? aesCipher.encrypt(key, str) : null;
    }

    private String decryptField(Key key, String str) {
        return !TextUtils.isEmpty(str) ? aesCipher.decrypt(key, str) : null;
    }

    /**
     * Saves the provided apps to the device
     * @param device device to add apps to
     * @param apps list of apps
     * @param secretSeed value used when creating apps the device doesn't have yet
     */
    public void syncApps(Device device,
                         List<SyncResponse.AppDTO> apps, String secretSeed) {

        // Apps are matched by id. An existing app is updated in place from the DTO, and an unknown
        // one is created with secretSeed. saveDevice then re-encrypts every app seed and persists
        // the whole device.
        for(SyncResponse.AppDTO syncApp : apps) {
            App app = device.findApp(syncApp.getId());
            if(app != null) {
                DbMapper.copyDtoToApp(app, syncApp);
            } else {
                device.getApps().add(DbMapper.createAppFromDto(syncApp, secretSeed));
            }
        }

        saveDevice(device);
    }

    /**
     * Deletes the stored apps with the given ids that belong to the device
     */
    public void removeApps(Device device, List<String> apps) {
        // A null list does nothing, and ids not found on the device are skipped. Each match is
        // deleted from the database and removed from the in-memory list, but the device is not
        // saved again. If the device is the cached instance, the cache reflects the removal.
        if(apps != null) {
            for (String appId : apps) {
                App app = device.findApp(appId);
                if (app != null) {
                    deviceStore.deleteAppForDevice(app);
                    device.getApps().remove(app);
                }
            }
        }
    }

    /**
     * Returns the sync date for the given device. Returns the Epoch if never synced
     * @param device Unique Device
     */
    public Date getSyncDate(@NonNull Device device) {
        long lastSyncValue = preferences.getLong("TWILIOAUTH_sync_date_" + device.getId(), 0);
        return new Date(lastSyncValue);
    }

    /**
     * Sets the sync date for a given Device
     */
    public void setSyncDate(@NonNull Device device, @NonNull Date date) {
        SharedPreferences.Editor editor = preferences.edit();
        // The time is stored in milliseconds since the epoch under the same key that getSyncDate
        // reads.
        editor.putLong("TWILIOAUTH_sync_date_" + device.getId(), date.getTime());
        editor.apply();
    }
}
