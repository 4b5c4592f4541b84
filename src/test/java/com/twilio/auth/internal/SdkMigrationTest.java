/*
 * Checks that a migration whose answer lacks the master token leaves everything as it was. It
 * builds by hand the pieces TwilioAuth would wire together: preferences holding an old device id,
 * a key pair and secret key, the access token in TokenStore, an encrypted device store, and a
 * DeviceApiClient. The client points at a MockWebServer with one queued answer.
 */
package com.twilio.auth.internal;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.authy.commonandroid.internal.crypto.AESCipher;
import com.authy.commonandroid.internal.crypto.storage.KeyPairManager;
import com.authy.commonandroid.internal.crypto.storage.SecretKeyManager;
import com.twilio.auth.internal.authy.api.DeviceApiClient;
import com.twilio.auth.internal.authy.api.SdkApi;
import com.twilio.auth.internal.database.DatabaseHelper;
import com.twilio.auth.internal.database.DeviceStore;
import com.twilio.auth.internal.models.signing.ApprovalRequestSigner;
import com.twilio.auth.internal.storage.EncryptedDeviceStore;
import com.twilio.auth.internal.token.TokenStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class SdkMigrationTest {

    @Test
    public void anIncompleteAnswerSavesNothingAndKeepsTheToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = context.getSharedPreferences("AUTHY", Context.MODE_PRIVATE);
        // The device id 7, stored under the key an old install uses.
        preferences.edit().putString("AUTHY_device_uuid", "7").commit();
        KeyPairManager keyPairManager = KeyPairManager.Builder.create(context);
        // Requests the key pair under this alias before SecretKeyManager and the migration use the
        // same manager.
        keyPairManager.getKeyPair("AUTHY_keypair");
        SecretKeyManager keys = SecretKeyManager.Builder.create(context, keyPairManager);
        TokenStore tokenStore = new TokenStore(preferences);
        // The old access token, which a successful migration would remove.
        tokenStore.putToken(keys.getSecretKey(), "old-token");
        EncryptedDeviceStore deviceStore = new EncryptedDeviceStore(
                new DeviceStore(new DatabaseHelper(context, preferences, new AESCipher(), keys)), new AESCipher(), preferences, keys);
        MockWebServer server = new MockWebServer();
        // Carries authy_id only, with no master_token.
        server.enqueue(new MockResponse().setBody("{\"migration_data\": {\"authy_id\": \"42\"}}"));
        server.start();
        // Set before the client is created, so its calls reach the mock server.
        System.setProperty("auth.baseUrl", server.url("/").toString());
        DeviceApiClient client = new DeviceApiClient(new SdkApi.SdkApiProvider(context)
                .createApiWithAccessToken(Environment.PROD, "old-token"), Environment.PROD, new ApprovalRequestSigner(), keyPairManager, null);
        SdkMigration migration = new SdkMigration(context, keys, keyPairManager, tokenStore, deviceStore, client);
        // needsMigration is true before run; the checks below expect it to stay true.
        assertTrue(migration.needsMigration());

        migration.run();
        server.shutdown();

        // Nothing is saved, the access token is kept, and the migration is still due.
        assertNull(deviceStore.getDevice());
        assertTrue(tokenStore.isTokenStored());
        assertTrue(migration.needsMigration());
    }
}
