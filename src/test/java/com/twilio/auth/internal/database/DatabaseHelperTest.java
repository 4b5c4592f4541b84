/*
 * Checks the SQLite schema that DatabaseHelper manages. Upgrades from versions 1, 2 and 3 must
 * reach version 4 and keep the stored rows, and deletes must cascade from devices to apps and
 * tokens. Each upgrade test first writes an old-version file under the helper's database name with
 * plain SQLiteDatabase and closes it, so the helper's next getReadableDatabase opens that file and
 * upgrades it. The later tests run DeviceStore's save and delete against the helper's current
 * schema and read the tables back with raw queries.
 */
package com.twilio.auth.internal.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.authy.commonandroid.internal.crypto.AESCipher;
import com.authy.commonandroid.internal.crypto.storage.KeyPairManager;
import com.authy.commonandroid.internal.crypto.storage.SecretKeyManager;
import com.twilio.auth.internal.models.storage.App;
import com.twilio.auth.internal.models.storage.AppKeyData;
import com.twilio.auth.internal.models.storage.Device;
import com.twilio.auth.internal.token.TokenStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * The version-1 schema has no foreign keys and no user_id column. The upgrade tests expect
     * both cascading deletes and user_id to exist afterwards.
     */
    private static final String V1_DEVICES = "CREATE TABLE devices (device_id TEXT PRIMARY KEY,authy_id TEXT)";
    private static final String V1_APPS = "CREATE TABLE apps (app_id TEXT PRIMARY KEY,device_id TEXT)";
    private static final String V1_TOKENS = "CREATE TABLE tokens (token_internal_id TEXT PRIMARY KEY,serial_id INTEGER,"
            + "token_id INTEGER,name TEXT,digits INTEGER,encrypted_seed TEXT,version TEXT,app_id TEXT)";

    private Context context;
    private SharedPreferences preferences;
    private SecretKeyManager keys;
    private DatabaseHelper helper;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        preferences = context.getSharedPreferences("AUTHY", Context.MODE_PRIVATE);
        keys = SecretKeyManager.Builder.create(context, KeyPairManager.Builder.create(context));
        helper = new DatabaseHelper(context, preferences, new AESCipher(), keys);
    }

    /** Writes a database of an older version, with one device, app and token, and closes it. */
    private void oldDatabase(int version, String... schema) {
        // The file name must be the one the helper opens. Otherwise the helper would create an
        // empty database and the row checks would fail.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("twilio-auth.db"), null);
        for (String statement : schema) {
            db.execSQL(statement);
        }
        // The column list is named so this insert also works on the version-3 devices table, whose
        // two extra columns are left null. The apps table is the same in every version, so its
        // insert needs no list.
        db.execSQL("INSERT INTO devices (device_id, authy_id) VALUES ('7', '42')");
        db.execSQL("INSERT INTO apps VALUES ('app', '7')");
        db.execSQL("INSERT INTO tokens (token_internal_id, token_id, name, app_id) VALUES ('app', 9, 'Console', 'app')");
        // The helper reads this version when it opens the file and upgrades from it.
        db.setVersion(version);
        // Closed so that the helper opens its own connection to the finished file.
        db.close();
    }

    /**
     * Returns the first column of every row as a string. The try-with-resources closes the cursor
     * even when reading fails.
     */
    private List<String> query(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }

    private void assertVersion4WithRowsKept() {
        assertEquals(4, helper.getReadableDatabase().getVersion());
        // The query names user_id, so it would throw if the upgrade had not added that column, and
        // it must still find device 7.
        assertEquals(1, query("SELECT user_id FROM devices WHERE device_id = '7'").size());
        assertEquals("Console", query("SELECT name FROM tokens WHERE app_id = 'app'").get(0));
    }

    @Test
    public void upgradeFromVersion1AddsTheCascadesAndKeepsTheRows() {
        oldDatabase(1, V1_DEVICES, V1_APPS, V1_TOKENS);

        assertVersion4WithRowsKept();
        // Deleting every device must leave no tokens, even though tokens point to apps rather than
        // to devices. This needs the cascade to run through apps.
        helper.getWritableDatabase().delete("devices", null, null);
        assertEquals(0, query("SELECT token_internal_id FROM tokens").size());
    }

    @Test
    public void upgradeFromVersion2MovesTheSecretsFromThePreferences() {
        oldDatabase(2, V1_DEVICES, V1_APPS, V1_TOKENS);
        Key key = keys.getSecretKey();
        // Secrets go into the same "AUTHY" preferences that the helper was given. commit writes
        // them before the upgrade runs on the next open.
        new TokenStore(preferences).putToken(key, "master");
        preferences.edit().putString("privateRsaKey", new AESCipher().encrypt(key, "rsa")).commit();

        assertVersion4WithRowsKept();
        AESCipher cipher = new AESCipher();
        // The moved values are expected to be stored encrypted with the same secret key, so
        // decrypting them with that key gives back the originals.
        assertEquals("master", cipher.decrypt(key, query("SELECT encrypted_master_token FROM devices").get(0)));
        assertEquals("rsa", cipher.decrypt(key, query("SELECT encrypted_private_rsa_key FROM devices").get(0)));
    }

    @Test
    public void upgradeFromVersion3AddsTheUserId() {
        // V1_DEVICES has one closing parenthesis, so the replace adds two columns at its end:
        // "...authy_id TEXT)" becomes "...authy_id TEXT,encrypted_master_token
        // TEXT,encrypted_private_rsa_key TEXT)".
        oldDatabase(3, V1_DEVICES.replace(")", ",encrypted_master_token TEXT,encrypted_private_rsa_key TEXT)"), V1_APPS, V1_TOKENS);

        assertVersion4WithRowsKept();
    }

    /**
     * The app's key data gets internal id appId, and the tests later find token rows under app_id
     * values that match these ids.
     */
    private static Device deviceWithApp(String deviceId, String appId) {
        Device device = new Device(deviceId, "42");
        AppKeyData keyData = new AppKeyData();
        keyData.setInternalId(appId);
        App app = DbMapper.buildApp(appId, keyData);
        device.getApps().add(app);
        return device;
    }

    @Test
    public void deletingADeviceRemovesItsAppsAndTokens() {
        DeviceStore store = new DeviceStore(helper);
        Device device = deviceWithApp("7", "app");
        store.saveDevice(device);
        // The second save uses the same device id with another app, and both token rows are
        // expected to remain. The deleteDevice call below must therefore remove 'other' too, even
        // though the object passed to it holds only 'app'.
        store.saveDevice(deviceWithApp("7", "other"));
        assertEquals(2, query("SELECT app_id FROM tokens").size());

        store.deleteDevice(device);

        assertEquals(0, query("SELECT app_id FROM apps").size());
        assertEquals(0, query("SELECT app_id FROM tokens").size());
    }

    @Test
    public void savingAgainUpdatesTheTokenOfTheApp() {
        DeviceStore store = new DeviceStore(helper);
        Device device = deviceWithApp("7", "app");
        // The first save is made with internal id "old". After it is changed to "app" and the
        // device is saved again, exactly one token row named Console is expected under app_id
        // 'app'.
        device.getApps().get(0).getKeyData().setInternalId("old");
        store.saveDevice(device);

        device.getApps().get(0).getKeyData().setInternalId("app");
        device.getApps().get(0).getKeyData().setName("Console");
        store.saveDevice(device);

        assertEquals(Collections.singletonList("Console"), query("SELECT name FROM tokens WHERE app_id = 'app'"));
    }

    @Test
    public void theDeviceStoreKeepsOneDevice() {
        DeviceStore store = new DeviceStore(helper);
        store.saveDevice(deviceWithApp("7", "app"));

        // Saving device 8 is expected to replace device 7, along with its app and token, rather
        // than add a second device.
        store.saveDevice(deviceWithApp("8", "other"));

        assertEquals(1, store.getDevices().size());
        assertEquals("8", store.getDevices().get(0).getDeviceId());
        assertEquals("other", store.getDevices().get(0).getApps().get(0).getId());
        assertEquals(1, query("SELECT app_id FROM tokens").size());
    }
}
