/*
 * Drives DeviceRegistrar and DeviceApiClient against a MockWebServer and checks the
 * TwilioException code and message that each answer becomes. Each call consumes the responses
 * queued just before it. A rejected OTP case therefore queues two: the rejection and the moving
 * factor read by the follow-up call. auth.baseUrl is set before either client is built, and
 * tearDown hands TimeCorrection the current counter before stopping the server.
 */
package com.twilio.auth.internal.authy.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.authy.commonandroid.external.TwilioException;
import com.twilio.auth.internal.Environment;
import com.twilio.auth.internal.models.signing.ApprovalRequestSigner;
import com.twilio.auth.internal.token.otp.TimeCorrection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * How ErrorMapper (registration calls) and DeviceApiClient (device calls) turn answers into codes.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiErrorsTest {
    /**
     * The fallback message when an answer carries no usable message of its own.
     */
    private static final String GENERIC = "Looks like there was an error with the request";

    private final MockWebServer server = new MockWebServer();
    private DeviceRegistrar registrar;
    private DeviceApiClient client;

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("auth.baseUrl", server.url("/").toString());
        // Built with a null key pair manager; only fetchMovingFactor is called on it.
        registrar = new DeviceRegistrar(new RegistrationApi.RegistrationApiProvider(RuntimeEnvironment.getApplication())
                .createApi(Environment.PROD), null);
        client = new DeviceApiClient(new SdkApi.SdkApiProvider(RuntimeEnvironment.getApplication())
                .createApiWithAccessToken(Environment.PROD, "access"), Environment.PROD, new ApprovalRequestSigner(), null, registrar);
    }

    @After
    public void tearDown() throws Exception {
        // Hands TimeCorrection a counter that matches the local clock, the case that in
        // aRejectedCodeBlamesTheClockOnlyWhenItIsOff gives no clock error.
        TimeCorrection.isCorrectionNeeded(localCounter());
        server.shutdown();
    }

    private static long localCounter() {
        // The first nine digits of the 13-digit millisecond clock, which is the time in 10-second
        // steps. Adding 100 puts a moving factor about 1000 s ahead.
        return Long.parseLong(Long.toString(System.currentTimeMillis()).substring(0, 9));
    }

    @Test
    public void serverErrorsMapToCodesInBothClients() throws Exception {
        // Each row holds the HTTP status, body, expected code and expected message. Error 60092 on
        // a 404 becomes -4. Any other failure is -5, using the body's message when it is non-empty
        // and GENERIC otherwise, including for a body that is not JSON.
        String[][] cases = {
                {"404", "{\"error_code\": 60092}", "-4", "Looks like your device was deleted, please register again"},
                {"400", "{\"error_code\": 1, \"message\": \"Nope\"}", "-5", "Nope"},
                {"400", "{\"message\": \"\"}", "-5", GENERIC},
                {"500", "<html>", "-5", GENERIC},
        };
        for (String[] c : cases) {
            // The registration-side call and the device call must map the same answer the same
            // way.
            for (Callable<?> call : new Callable<?>[] {
                    () -> registrar.fetchMovingFactor("7"),
                    () -> {
                        client.setPushToken("7", "push");
                        return null;
                    }}) {
                // One answer is queued right before each call consumes it.
                server.enqueue(new MockResponse().setResponseCode(Integer.parseInt(c[0])).setBody(c[1]));
                assertError(Integer.parseInt(c[2]), c[3], call);
            }
        }
    }

    @Test
    public void aRejectedCodeBlamesTheClockOnlyWhenItIsOff() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"error_code\": 60043}"));
        server.enqueue(new MockResponse().setBody("{\"moving_factor\": " + (localCounter() + 100) + "}"));
        // A 401 with error 60043, followed by a moving factor 100 steps ahead, gives -12 with the
        // clock message.
        assertError(-12, "Looks like your device's time is our of sync", () -> client.syncDevice("42", "7", new ArrayList<>()));
        // Skips the syncDevice request itself; the next request taken must be the non_auth_sync
        // for device 7.
        server.takeRequest();
        assertEquals("/json/devices/7/non_auth_sync", server.takeRequest().getRequestUrl().encodedPath());

        Callable<?> call = () -> client.getApprovalRequest("7", "uuid");
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"error_code\": 60043}"));
        // Same 401, but this moving factor matches the local counter, so the clock is not blamed
        // and the generic -5 comes back.
        server.enqueue(new MockResponse().setBody("{\"moving_factor\": " + localCounter() + "}"));
        assertError(-5, GENERIC, call);

        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"error_code\": 60043}"));
        // The same call gives -12 once the moving factor is off again.
        server.enqueue(new MockResponse().setBody("{\"moving_factor\": " + (localCounter() + 100) + "}"));
        assertError(-12, "Looks like your device's time is our of sync", call);
    }

    @Test
    public void aSuccessfulAnswerWithoutSuccessIsAnError() throws Exception {
        // A 200 answer with success false, and one with no success field at all, both still give
        // -5.
        server.enqueue(new MockResponse().setBody("{\"success\": false}"));
        assertError(-5, GENERIC, () -> client.getApprovalRequests("7", null, null, null, null));
        server.enqueue(new MockResponse().setBody("{}"));
        assertError(-5, GENERIC, () -> client.getApprovalRequest("7", "uuid"));
    }

    /**
     * Checks both the code and the message; a call that returns normally fails the test.
     */
    private static void assertError(int code, String message, Callable<?> call) throws Exception {
        try {
            call.call();
            fail("expected code " + code);
        } catch (TwilioException e) {
            assertEquals(code, e.getCode());
            assertEquals(message, e.getMessage());
        }
    }
}
