/*
 * Tests rules that span TwilioAuth's helpers: migrating an install that holds only the older
 * device id and access token, the five-minute staleness of the sync date, and how TotpFetchTask
 * treats an unchanged code and an unreachable server. Background work is awaited by polling the
 * stored sync date and then idling the main looper.
 */
package com.twilio.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.authy.commonandroid.external.TwilioException;
import com.authy.commonandroid.internal.crypto.storage.KeyPairManager;
import com.authy.commonandroid.internal.crypto.storage.SecretKeyManager;
import com.twilio.auth.internal.Environment;
import com.twilio.auth.internal.authy.api.DeviceRegistrar;
import com.twilio.auth.internal.authy.api.RegistrationApi;
import com.twilio.auth.internal.models.api.SdkRegistrationResponse;
import com.twilio.auth.internal.models.storage.Device;
import com.twilio.auth.internal.support.TotpFetchTask;
import com.twilio.auth.internal.token.TokenStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/**
 * The rules of AuthClient, SdkMigration and TotpFetchTask that the jobs rest on, as TwilioAuth joins
 * them, against the stand-in for the service.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthClientTest extends StandInTest {
    private TwilioAuth auth;

    /**
     * The app is added before registering, so the device holds one app from the start.
     */
    private Device registerWithApp() {
        service.addApp(USER, "Console");
        auth = new TwilioAuth(context);
        auth.registerDevice(service.issueRegistrationToken(USER), null);
        return auth.twilioAuthManager.getCurrentDevice();
    }

    /**
     * Waits up to 100 × 20 ms for the stored sync date to move off before, then 200 ms more plus a
     * looper idle so posted callbacks run. If the date never moves, it returns before unchanged.
     */
    private Date syncDateAfterBackground(Device device, Date before) throws InterruptedException {
        for (int i = 0; i < 100 && auth.deviceStorage.getSyncDate(device).equals(before); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        return auth.deviceStorage.getSyncDate(device);
    }

    @Test
    public void anOldInstallIsMigratedOnTheFirstCall() throws Exception {
        // Registers the old way, through DeviceRegistrar directly. It then writes the device id
        // and the access token where an old install keeps them, all before the TwilioAuth instance
        // exists.
        KeyPairManager keyPairManager = KeyPairManager.Builder.create(context);
        SdkRegistrationResponse old = new DeviceRegistrar(new RegistrationApi.RegistrationApiProvider(context)
                .createApi(Environment.PROD), keyPairManager).register(service.issueRegistrationToken(USER), "uuid", null);
        SharedPreferences preferences = TwilioAuth.getPreferences(context);
        preferences.edit().putString("AUTHY_device_uuid", old.getDeviceId()).commit();
        new TokenStore(preferences).putToken(SecretKeyManager.Builder.create(context, keyPairManager).getSecretKey(), old.getAccessToken());
        auth = new TwilioAuth(context);

        // The first call runs the migration: the device keeps its id, gains a master token, and
        // the access token is removed.
        auth.getApprovalRequests(null, null);

        assertEquals(old.getDeviceId(), auth.getDeviceId());
        assertNotNull(auth.twilioAuthManager.getCurrentDevice().getMasterToken());
        assertFalse(auth.twilioAuthManager.getTokenStorage().isTokenStored());
    }

    @Test
    public void theSyncGoesStaleOnlyAfterFiveMinutes() throws Exception {
        Device device = registerWithApp();
        // 299 s ago, one second short of five minutes, so getTOTP must not sync and the date stays
        // as set.
        Date recent = new Date(System.currentTimeMillis() - 299_000);
        auth.deviceStorage.setSyncDate(device, recent);

        auth.getTOTP(new Result());
        Thread.sleep(300);
        assertEquals(recent, auth.deviceStorage.getSyncDate(device));

        // 301 s ago counts as stale, so getTOTP starts a background sync that moves the date past
        // recent.
        Date stale = new Date(System.currentTimeMillis() - 301_000);
        auth.deviceStorage.setSyncDate(device, stale);
        auth.getTOTP(new Result());
        assertTrue(syncDateAfterBackground(device, stale).after(recent));
    }

    @Test
    public void theFetchTaskDropsAnUnchangedCodeAndReportsIoFailuresAsMinus5() throws Exception {
        Device device = registerWithApp();
        // Waits until at least 2 s remain before the next 10-second boundary, so the code computed
        // now is still current when the task runs.
        while (System.currentTimeMillis() % 10_000 > 8_000) {
            Thread.sleep(100);
        }
        Result now = new Result();
        auth.getTOTP(now);
        Result unchanged = new Result();

        // Given the code the caller already holds, the task reports neither a code nor an error.
        new TotpFetchTask(auth.twilioAuthManager, unchanged, now.totp).execute();

        syncDateAfterBackground(device, auth.deviceStorage.getSyncDate(device));
        assertNull(unchanged.totp);
        assertNull(unchanged.error);

        // With the server down, the task reports an error coded -5.
        service.shutdown();
        Result failed = new Result();
        new TotpFetchTask(auth.twilioAuthManager, failed, "").execute();
        assertEquals(-5, ((TwilioException) failed.await().error).getCode());
    }
}
