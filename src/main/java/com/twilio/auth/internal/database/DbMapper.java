/*
 * Converts between storage models and database rows. Devices, apps and tokens become ContentValues
 * keyed by the column names of the tables DatabaseHelper creates, and cursor rows become Device
 * and AppKeyData objects. It also turns an app entry from a sync response into an App, or copies
 * such an entry onto an existing App.
 */
package com.twilio.auth.internal.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.twilio.auth.internal.models.api.SyncResponse;
import com.twilio.auth.internal.models.storage.App;
import com.twilio.auth.internal.models.storage.AppKeyData;
import com.twilio.auth.internal.models.storage.Device;

public class DbMapper {
    /**
     * user_id is not written, so an insert leaves it null and an update keeps the stored value.
     */
    static ContentValues toDeviceValues(Device device) {
        ContentValues values = new ContentValues();
        values.put("authy_id", device.getAuthyId());
        values.put("device_id", device.getDeviceId());
        values.put("encrypted_master_token", device.getEncryptedMasterToken());
        values.put("encrypted_private_rsa_key", device.getEncryptedPrivateRsaKey());
        return values;
    }

    static ContentValues toTokenValues(AppKeyData appKeyData, String appId) {
        ContentValues tokenValues = new ContentValues();
        tokenValues.put("token_id", appKeyData.getTokenId());
        tokenValues.put("version", appKeyData.getVersion());
        tokenValues.put("token_internal_id", appKeyData.getInternalId());
        tokenValues.put("serial_id", appKeyData.getSerialId());
        tokenValues.put("name", appKeyData.getName());
        tokenValues.put("encrypted_seed", appKeyData.getEncryptedSeed());
        tokenValues.put("digits", appKeyData.getDigits());
        tokenValues.put("app_id", appId);
        return tokenValues;
    }

    /**
     * Both columns are written, so an update keyed by app_id keeps the same id and can change the
     * row's device_id.
     */
    static ContentValues toAppValues(App app, String deviceId) {
        ContentValues appValues = new ContentValues();
        appValues.put("device_id", deviceId);
        appValues.put("app_id", app.getId());
        return appValues;
    }

    /**
     * Expects the cursor positioned on a row that contains all seven columns read here; serial_id
     * is read as a long, token_id and digits as ints.
     */
    static AppKeyData tokenFromCursor(Cursor cursor) {
        AppKeyData appKeyData = new AppKeyData();
        appKeyData.setTokenId(cursor.getInt(cursor.getColumnIndex("token_id")));
        appKeyData.setVersion(cursor.getString(cursor.getColumnIndex("version")));
        appKeyData.setInternalId(cursor.getString(cursor.getColumnIndex("token_internal_id")));
        appKeyData.setSerialId(cursor.getLong(cursor.getColumnIndex("serial_id")));
        appKeyData.setName(cursor.getString(cursor.getColumnIndex("name")));
        appKeyData.setEncryptedSeed(cursor.getString(cursor.getColumnIndex("encrypted_seed")));
        appKeyData.setDigits(cursor.getInt(cursor.getColumnIndex("digits")));
        return appKeyData;
    }

    static App buildApp(String appId, AppKeyData appKeyData) {
        App app = new App();
        app.setAppKeyData(appKeyData);
        app.setId(appId);
        return app;
    }

    /**
     * Attaches a new AppKeyData before copying, because copyDtoToApp writes its fields through
     * getKeyData without creating one.
     */
    public static App createAppFromDto(SyncResponse.AppDTO app, String deviceId) {
        App dbApp = new App();
        dbApp.setAppKeyData(new AppKeyData());
        copyDtoToApp(dbApp, app);
        return dbApp;
    }

    /**
     * Overwrites the id and key fields in place. The seed is replaced only when the DTO carries a
     * non-null one, so a sync without a seed keeps the seed already held. The version number is
     * stored as its decimal string, for example 3 becomes "3".
     */
    public static void copyDtoToApp(App dbApp, SyncResponse.AppDTO app) {
        AppKeyData appKeyData = dbApp.getKeyData();
        dbApp.setId(app.getId());
        appKeyData.setTokenId(app.getAuthyId());
        if (app.getSecretSeed() != null) {
            appKeyData.setSeed(app.getSecretSeed());
        }
        appKeyData.setName(app.getName());
        appKeyData.setSerialId(app.getSerialId());
        // The internal id equals the app id.
        appKeyData.setInternalId(app.getId());
        appKeyData.setVersion(Long.toString(app.getVersion()));
        appKeyData.setDigits(app.getDigits());
    }

    /**
     * Builds the Device from its two identifying columns, then sets the two encrypted columns,
     * which can be null for rows that were never given them.
     */
    static Device deviceFromCursor(Cursor cursor) {
        String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
        String authyId = cursor.getString(cursor.getColumnIndex("authy_id"));
        final Device device = new Device(deviceId, authyId);
        String encryptedMasterToken = cursor.getString(cursor.getColumnIndex("encrypted_master_token"));
        String encryptedPrivateRsaKey = cursor.getString(cursor.getColumnIndex("encrypted_private_rsa_key"));

        device.setEncryptedMasterToken(encryptedMasterToken);
        device.setEncryptedPrivateRsaKey(encryptedPrivateRsaKey);

        return device;
    }
}
