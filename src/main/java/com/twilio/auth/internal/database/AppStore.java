/*
 * Reads and writes rows of the apps table, each keyed by app_id and tied to a device_id, and pairs
 * each app with its token row through TokenStore. getAppsForDevice builds App objects for one
 * device with their key data attached. saveApp runs on a connection its caller already holds and
 * picks insert or update by checking that list, then saves the token. deleteApp removes a single
 * app row on its own writable connection, which it closes afterwards.
 */
package com.twilio.auth.internal.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.util.Log;

import com.authy.commonandroid.external.TwilioException;
import com.authy.commonandroid.internal.util.ValidationUtils;
import com.twilio.auth.internal.models.storage.App;
import com.twilio.auth.internal.models.storage.AppKeyData;

import java.util.ArrayList;

class AppStore {
    private final DatabaseHelper dbHelper;
    private final TokenStore tokenStore;

    AppStore(@NonNull DatabaseHelper databaseHelper) {
        dbHelper = databaseHelper;
        tokenStore = new TokenStore(dbHelper);
    }

    /**
     * Queries the app rows whose device_id matches and loads each app's token with a separate
     * query. Returns an empty list when no row matches, and an app with no token row gets null key
     * data.
     */
    ArrayList<App> getAppsForDevice(@NonNull String deviceId) {
        ValidationUtils.throwIfNull(deviceId, "device id can't be null");

        ArrayList<App> apps = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("apps", new String[] {"app_id", "device_id"},
            "device_id = ? ",
            new String[] {deviceId}, null, null, null);
        try {
            if (cursor != null && cursor.moveToNext()) {
                TokenStore tokenStore = new TokenStore(dbHelper);

                do {
                    String appId = cursor.getString(cursor.getColumnIndex("app_id"));
                    AppKeyData appKeyData = tokenStore.getTokenForApp(appId);
                    App app = DbMapper.buildApp(appId, appKeyData);
                    app.setAppKeyData(appKeyData);
                    apps.add(app);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return apps;
    }

    void deleteApp(@NonNull App app) {
        ValidationUtils.throwIfNull(app, "app can't be null");

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            int appsDeleted = db.delete("apps",
                "app_id = ? ",
                new String[]{app.getId()});
            Log.w(AppStore.class.getSimpleName(), "Number of apps deleted:" + appsDeleted);
        }catch (Exception ex) {
            throw  new TwilioException(ex, -7);
        } finally{
            db.close();
        }
    }

    /**
     * An app counts as stored only if it appears among this device's apps. An app_id already held
     * under another device is not found there, so insertOrThrow hits the app_id primary key and
     * throws. The token is written after the app row because tokens.app_id references apps.app_id.
     */
    void saveApp(SQLiteDatabase db, App app, String deviceId) {
        //check if the app is stored in database
        if (!containsAppId(getAppsForDevice(deviceId), app.getId())) {
            insertApp(db, app, deviceId);
        } else {
            updateApp(db, app, deviceId);
        }

        AppKeyData appKeyData = app.getKeyData();
        if (appKeyData != null) {
            tokenStore.saveToken(db, appKeyData, app.getId());
        }
    }

    private void updateApp(SQLiteDatabase db, App app, String deviceId) {
        db.update("apps", DbMapper.toAppValues(app, deviceId),
            "app_id = ? ",
            new String[] {app.getId()});
    }

    private void insertApp(SQLiteDatabase db, App app, String deviceId) {
        db.insertOrThrow("apps", null, DbMapper.toAppValues(app, deviceId));
    }

    /**
     * Linear scan comparing ids with equals; returns false for an empty list.
     */
    private boolean containsAppId(@NonNull ArrayList<App> apps, @NonNull String appId) {
        for (App app : apps) {
            if (app.getId().equals(appId)) {
                return true;
            }
        }
        return false;
    }
}
