/*
 * Persists the single registered device with its apps and tokens through AppStore, and reads
 * devices back with their apps attached. saveDevice first deletes any stored device with a
 * different id. It then inserts or updates the remaining row and saves each app inside one
 * transaction, so a failure there leaves none of that write applied. Deletes rely on the cascading
 * foreign keys from DatabaseHelper to drop a removed device's apps and tokens. Write errors are
 * rethrown as TwilioException with code -7.
 */
package com.twilio.auth.internal.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.util.Log;

import com.authy.commonandroid.external.TwilioException;
import com.authy.commonandroid.internal.util.ValidationUtils;
import com.twilio.auth.internal.models.storage.App;
import com.twilio.auth.internal.models.storage.Device;

import java.util.ArrayList;

public class DeviceStore {
    private final DatabaseHelper dbHelper;
    private final AppStore appStore;

    public DeviceStore(@NonNull DatabaseHelper databaseHelper) {
        dbHelper = databaseHelper;
        appStore = new AppStore(dbHelper);
    }

    public void saveDevice(@NonNull Device device) {
        ValidationUtils.throwIfNull(device, "device can't be null");

        // Make sure only one device is saved at any given time.
        for (Device storedDevice : getDevices()) {
            // Deleting these first means the later lookup finds either nothing or only the row
            // that has this device's id.
            if (!device.getDeviceId().equals(storedDevice.getDeviceId())) {
                deleteDevice(storedDevice);
            }
        }

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ArrayList<Device> devices = getDevices();

            // An empty list means insert. Otherwise the one remaining row has this device's id, so
            // the update keyed by that id rewrites it.
            if (devices.isEmpty()) {
                insertDevice(db, device);
            } else {
                updateDevice(db, device);
            }

            for (App app : device.getApps()) {
                appStore.saveApp(db, app, device.getDeviceId());
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw new TwilioException(ex, -7);
        } finally {
            db.endTransaction();
            db.close();
        }

    }

    /**
     * Reads every devices row and attaches that device's apps, each with its token, through
     * AppStore. Returns an empty list when the table is empty.
     */
    public ArrayList<Device> getDevices() {
        ArrayList<Device> devices = new ArrayList<>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("devices",
            new String[] {"device_id", "authy_id",
                "encrypted_master_token", "encrypted_private_rsa_key"},
            null, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToNext()) {
                AppStore appStore = new AppStore(dbHelper);
                Device device;
                do {
                    device = DbMapper.deviceFromCursor(cursor);
                    device.setApps(appStore.getAppsForDevice(device.getDeviceId()));
                    devices.add(device);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return devices;
    }

    /**
     * Deletes by device_id. Matching no row is not an error; the logged count is then zero.
     */
    public void deleteDevice(@NonNull Device device) {
        ValidationUtils.throwIfNull(device, "device can't be null");

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            int devicesDeleted = db.delete("devices",
                "device_id = ? ",
                new String[]{device.getDeviceId()});
            Log.w(DeviceStore.class.getSimpleName(), "Number of devices deleted:" + devicesDeleted);
        }catch (Exception ex) {
            throw  new TwilioException(ex, -7);
        } finally{
            db.close();
        }
    }

    /**
     * A null where clause deletes every row, and the cascades remove all apps and tokens with
     * them.
     */
    public void deleteAllDevices() {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            int devicesDeleted = db.delete("devices",
                null, null);
            Log.w(DeviceStore.class.getSimpleName(), "Number of devices deleted:" + devicesDeleted);
        } catch (Exception ex) {
            throw  new TwilioException(ex, -7);
        } finally{
            db.close();
        }
    }

    private void updateDevice(SQLiteDatabase db, Device device) {
        db.update("devices", DbMapper.toDeviceValues(device),
            "device_id = ? ",
            new String[] {device.getDeviceId()});
    }

    private void insertDevice(SQLiteDatabase db, Device device) {
        db.insertOrThrow("devices", null, DbMapper.toDeviceValues(device));
    }

    public void deleteAppForDevice(App appToDelete) {
        appStore.deleteApp(appToDelete);
    }
}
