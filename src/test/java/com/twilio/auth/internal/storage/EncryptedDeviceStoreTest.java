/*
 * Checks EncryptedDeviceStore on top of a real DeviceStore and DatabaseHelper. It covers secrets
 * written encrypted and read back, apps merged on sync and removed by id, clear dropping sync
 * dates along with devices, and TokenStore dropping a token it cannot decrypt. newStore builds a
 * fresh store over the same database, preferences and keys each time, so a read through a new
 * store shows what was persisted rather than what one instance holds in memory.
 */
package com.twilio.auth.internal.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.authy.commonandroid.internal.crypto.AESCipher;
import com.authy.commonandroid.internal.crypto.storage.KeyPairManager;
import com.authy.commonandroid.internal.crypto.storage.SecretKeyManager;
import com.google.gson.Gson;
import com.twilio.auth.internal.database.DatabaseHelper;
import com.twilio.auth.internal.database.DbMapper;
import com.twilio.auth.internal.database.DeviceStore;
import com.twilio.auth.internal.models.api.SyncResponse;
import com.twilio.auth.internal.models.storage.App;
import com.twilio.auth.internal.models.storage.Device;
import com.twilio.auth.internal.token.TokenStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class EncryptedDeviceStoreTest {
    private SharedPreferences preferences;
    private SecretKeyManager keys;
    private DatabaseHelper helper;
    private DeviceStore deviceStore;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        preferences = context.getSharedPreferences("AUTHY", Context.MODE_PRIVATE);
        keys = SecretKeyManager.Builder.create(context, KeyPairManager.Builder.create(context));
        helper = new DatabaseHelper(context, preferences, new AESCipher(), keys);
        deviceStore = new DeviceStore(helper);
    }

    private EncryptedDeviceStore newStore() {
        return new EncryptedDeviceStore(deviceStore, new AESCipher(), preferences, keys);
    }

    /**
     * Builds an AppDTO from JSON with fixed numbers and the seed "seed-" plus the id. Each app's
     * seed is therefore distinct and can be searched for in stored text.
     */
    private static SyncResponse.AppDTO dto(String id, String name) {
        return new Gson().fromJson("{\"id\": \"" + id + "\", \"authy_id\": 9, \"secret_seed\": \"seed-" + id
                + "\", \"name\": \"" + name + "\", \"serial_id\": 1, \"version\": 2, \"digits\": 7}", SyncResponse.AppDTO.class);
    }

    /**
     * Sorted so that the order in which the store returns apps does not matter to the comparisons.
     */
    private static List<String> appIds(Device device) {
        List<String> ids = new ArrayList<>();
        for (App app : device.getApps()) {
            ids.add(app.getId());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void secretsAreEncryptedAtRestAndReadBack() {
        Device device = new Device("7", "42");
        device.setMasterToken("master");
        device.getApps().add(DbMapper.createAppFromDto(dto("a", "Console"), null));
        newStore().saveDevice(device);

        // The join of devices and tokens has one row here, because there is one device with one
        // app, so the first row holds both stored secrets.
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT encrypted_master_token, encrypted_seed FROM devices, tokens", null)) {
            cursor.moveToFirst();
            // The only check on the stored text is that the plaintext does not appear in it.
            assertFalse(cursor.getString(0).contains("master"));
            assertFalse(cursor.getString(1).contains("seed-a"));
        }
        Device read = newStore().getDevice();
        assertEquals("master", read.getMasterToken());
        assertEquals("seed-a", read.getApps().get(0).getKeyData().getSeed());
    }

    @Test
    public void syncAppsUpdatesKnownAppsAndAddsNewOnes() {
        EncryptedDeviceStore store = newStore();
        Device device = new Device("7", "42");
        store.syncApps(device, Collections.singletonList(dto("a", "Old")), null);

        // App "a" already exists from the first sync and must be updated to the name New, while
        // "b" is new and must be added.
        store.syncApps(device, Arrays.asList(dto("a", "New"), dto("b", "Other")), null);

        Device read = newStore().getDevice();
        assertEquals(Arrays.asList("a", "b"), appIds(read));
        assertEquals("New", read.findApp("a").getKeyData().getName());
    }

    @Test
    public void removeAppsDeletesOnlyTheListedAppsOfTheDevice() {
        EncryptedDeviceStore store = newStore();
        Device device = new Device("7", "42");
        store.syncApps(device, Arrays.asList(dto("a", "A"), dto("b", "B")), null);

        // "unknown" belongs to no app, and the removal is expected to skip it without failing.
        store.removeApps(device, Arrays.asList("a", "unknown"));
        // The sync with an empty list is expected neither to remove "b" nor to bring back "a". The
        // check runs through this store and a fresh one, so memory and the database must agree.
        store.syncApps(device, Collections.<SyncResponse.AppDTO>emptyList(), null);

        assertEquals(Collections.singletonList("b"), appIds(store.getDevice()));
        assertEquals(Collections.singletonList("b"), appIds(newStore().getDevice()));
    }

    @Test
    public void clearRemovesTheSyncDatesWithTheDevices() {
        EncryptedDeviceStore store = newStore();
        Device device = new Device("7", "42");
        store.saveDevice(device);
        store.setSyncDate(device, new Date(1000));

        store.clear();

        // After clear, the sync date reads as time 0 rather than null, and no device is left.
        assertEquals(0, store.getSyncDate(device).getTime());
        assertNull(store.getDevice());
    }

    @Test
    public void aTokenThatNoLongerDecryptsIsClearedAndReadsAsNull() {
        TokenStore tokenStore = new TokenStore(preferences);
        tokenStore.putToken(keys.getSecretKey(), "token");

        // The load uses a new key spec instead of keys.getSecretKey(). The failed decryption is
        // expected to return null and also remove the stored token.
        assertNull(tokenStore.loadToken(new SecretKeySpec(new byte[32], "AES")));
        assertFalse(tokenStore.isTokenStored());
    }
}
