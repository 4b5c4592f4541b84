/*
 * Tests each public job of TwilioAuth against a StandInServer, then the error codes it throws: -2
 * for a negative interval bound, -3 for a device that is unregistered or has no app, -4 once the
 * server has deleted the device, and -5 with the server's message when the server rejects a call.
 * A fresh TwilioAuth is built before every test. register() issues a token for USER and registers
 * with push token push-1. Several tests compare what the library returns with what the server
 * holds.
 */
package com.twilio.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.authy.commonandroid.external.TwilioException;
import com.authy.commonandroid.internal.crypto.storage.SecretKeyManager;
import com.twilio.auth.external.ApprovalRequest;
import com.twilio.auth.external.ApprovalRequestStatus;
import com.twilio.auth.external.ApprovalRequests;
import com.twilio.auth.external.TimeInterval;
import com.twilio.auth.internal.token.otp.Totp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * One test a job of TwilioAuth, against the stand-in for the service, then the mistakes each job
 * checks for.
 */
@RunWith(RobolectricTestRunner.class)
public class TwilioAuthTest extends StandInTest {
    /**
     * Seconds at class load. An expiry of NOW + 3600 keeps a request pending for the whole run.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    private TwilioAuth auth;

    @Before
    public void setUp() {
        auth = new TwilioAuth(context);
    }

    /**
     * Returns the device id the library stored, which the server helpers below key on.
     */
    private String register() {
        auth.registerDevice(service.issueRegistrationToken(USER), "push-1");
        return auth.getDeviceId();
    }

    @Test
    public void registerDeviceRegistersWithTheServiceAndSignsLaterCallsWithCodes() {
        assertFalse(auth.isDeviceRegistered());

        String deviceId = register();

        assertTrue(auth.isDeviceRegistered());
        assertEquals("push-1", service.pushTokenOf(deviceId));
        // The access token is gone after the migration, so the service accepts the OTP codes.
        assertFalse(auth.twilioAuthManager.getTokenStorage().isTokenStored());
        assertTrue(auth.getApprovalRequests(null, null).getPending().isEmpty());
    }

    @Test
    public void getApprovalRequestsFiltersByStatusAndTimeInterval() {
        String deviceId = register();
        // Created at 100, 200, 250 and 300 against the interval 150 to 300. The request at 100
        // falls outside. The one at 300 is kept, so until is inclusive. The one at 250 expired at
        // 260 and is no longer pending. That leaves two.
        service.addApprovalRequest(deviceId, "too early", 100, NOW + 3600);
        String inside = service.addApprovalRequest(deviceId, "inside", 200, NOW + 3600);
        service.addApprovalRequest(deviceId, "expired", 250, 260);
        String lastSecond = service.addApprovalRequest(deviceId, "last second", 300, NOW + 3600);

        ApprovalRequests requests = auth.getApprovalRequests(
                Collections.singletonList(ApprovalRequestStatus.pending),
                new TimeInterval.Builder().setSince(150L).setUntil(300L).build());

        assertEquals(2, requests.getPending().size());
        assertTrue(requests.getPending().get(0).isPending());
        assertEquals("inside", requests.getApprovalRequestById(inside).getMessage());
        assertEquals("last second", requests.getApprovalRequestById(lastSecond).getMessage());
        // Only pending was asked for, so the expired list stays empty even though one request did
        // expire.
        assertTrue(requests.getExpired().isEmpty());
    }

    @Test
    public void getRequestFetchesOneRequest() {
        String uuid = service.addApprovalRequest(register(), "Log in", NOW, NOW + 3600);

        ApprovalRequest request = auth.getRequest(uuid);

        assertEquals(uuid, request.getUuid());
        assertEquals("Log in", request.getMessage());
        assertTrue(request.isPending());
    }

    @Test
    public void approveAndDenySendASignedAnswerAndLeaveTheCallersRequestAlone() {
        String deviceId = register();
        String first = service.addApprovalRequest(deviceId, "first", NOW, NOW + 3600);
        String second = service.addApprovalRequest(deviceId, "second", NOW, NOW + 3600);
        ApprovalRequests requests = auth.getApprovalRequests(null, null);

        auth.approveRequest(requests.getApprovalRequestById(first));
        auth.denyRequest(requests.getApprovalRequestById(second));

        assertEquals("approved", service.statusOf(first));
        assertEquals("denied", service.statusOf(second));
        // The caller's list still reads pending; only a fresh getRequest shows the new status.
        assertTrue(requests.getApprovalRequestById(first).isPending());
        assertEquals(ApprovalRequestStatus.approved, auth.getRequest(first).getStatus());
    }

    @Test
    public void setPushTokenSendsTheToken() {
        String deviceId = register();

        auth.setPushToken("push-2");

        assertEquals("push-2", service.pushTokenOf(deviceId));
    }

    @Test
    public void getTotpGivesTheCodeOfTheFirstAppAtOnce() {
        service.addApp(USER, "Console");
        register();
        // The plain seed of the app the device received at registration; the expected code is 7
        // digits long.
        String seed = auth.twilioAuthManager.getCurrentDevice().getApps().get(0).getKeyData().getSeed();
        Result result = new Result();

        // Reported synchronously, without idling the looper, because the device already holds an
        // app.
        auth.getTOTP(result);

        assertEquals(Totp.getInstance().generate(seed, 7), result.totp);
    }

    @Test
    public void getTotpFetchesTheAppsInTheBackgroundWhenTheDeviceHasNone() throws Exception {
        register();
        Result none = new Result();
        auth.getTOTP(none);
        // With no app, the error arrives through the background fetch, coded -3.
        assertEquals(-3, ((TwilioException) none.await().error).getCode());
        service.addApp(USER, "Console");
        Result result = new Result();

        auth.getTOTP(result);
        // This time no code comes at once; it arrives after the background fetch stores the new
        // app.
        assertNull(result.totp);

        assertTrue(result.await().totp.matches("\\d{7}"));
        assertEquals(1, auth.twilioAuthManager.getCurrentDevice().getApps().size());
    }

    @Test
    public void clearLocalDataUnregistersTheDevice() {
        register();

        auth.clearLocalData();

        assertFalse(auth.isDeviceRegistered());
        // Once local data is cleared, even getDeviceId throws -3.
        assertCode(-3, () -> auth.getDeviceId());
    }

    @Test
    public void staticClearLocalDataWipesTheStoreBeforeAnyInstance() {
        register();

        TwilioAuth.clearLocalData(context);

        // The static form needs only the context, and a later instance no longer finds a device.
        assertFalse(new TwilioAuth(context).isDeviceRegistered());
    }

    @Test
    public void clearAccessTokenClearsOnlyTheToken() {
        register();
        SecretKeyManager secretKeyManager = SecretKeyManager.Builder.create(context, auth.keyPairManager);
        // Stores an access token by hand, since registration leaves none behind.
        auth.twilioAuthManager.getTokenStorage().putToken(secretKeyManager.getSecretKey(), "access-token");

        auth.clearAccessToken();

        assertFalse(auth.twilioAuthManager.getTokenStorage().isTokenStored());
        assertTrue(auth.isDeviceRegistered());
    }

    @Test
    public void anIntervalWithANegativeBoundIsRejected() {
        register();

        // Both a negative since and a negative until are rejected with -2.
        assertCode(-2, () -> auth.getApprovalRequests(null, new TimeInterval.Builder().setSince(-1L).setUntil(10L).build()));
        assertCode(-2, () -> auth.getApprovalRequests(null, new TimeInterval.Builder().setSince(1L).setUntil(-10L).build()));
    }

    @Test
    public void callsOnAnUnregisteredDeviceAreRejected() {
        // A request built locally that the server never issued.
        ApprovalRequest request = com.twilio.auth.internal.models.DefaultApprovalRequest.create("uuid", 1L);

        assertCode(-3, () -> auth.getDeviceId());
        assertCode(-3, () -> auth.getApprovalRequests(null, null));
        assertCode(-3, () -> auth.getRequest("uuid"));
        assertCode(-3, () -> auth.approveRequest(request));
        assertCode(-3, () -> auth.setPushToken("push"));
        Result result = new Result();
        auth.getTOTP(result);
        // An unregistered device reaches getTOTP's caller through the callback at once, not by a
        // throw.
        assertEquals(-3, ((TwilioException) result.error).getCode());
    }

    @Test
    public void aDeviceTheServiceDeletedIsWipedLocally() {
        service.deleteDevice(register());

        // The server's deletion shows as -4 and also wipes the local device, so isDeviceRegistered
        // turns false.
        assertCode(-4, () -> auth.getApprovalRequests(null, null));

        assertFalse(auth.isDeviceRegistered());
    }

    @Test
    public void anUnknownRegistrationTokenGivesTheServicesMessage() {
        try {
            auth.registerDevice("not-issued", null);
            fail();
        } catch (TwilioException e) {
            // -5 carries the server's own message, and nothing is stored locally.
            assertEquals(-5, e.getCode());
            assertEquals("The registration token is not valid", e.getMessage());
        }
        assertFalse(auth.isDeviceRegistered());
    }

    /**
     * fail's AssertionError is not a TwilioException, so a call that returns normally fails the
     * test instead of being caught here.
     */
    private static void assertCode(int code, Runnable call) {
        try {
            call.run();
            fail("expected code " + code);
        } catch (TwilioException e) {
            assertEquals(code, e.getCode());
        }
    }
}
