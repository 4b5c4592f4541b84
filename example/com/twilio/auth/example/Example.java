/*
 * Walks one device through the library against a StandInServer on this machine: it registers,
 * lists and answers approval requests, fetches a TOTP code, changes the push token and wipes local
 * data, printing each result next to what the server recorded. The server must be started and its
 * address put into auth.baseUrl before TwilioAuth.getInstance runs. The finally block shuts the
 * server down even when a step throws. The TOTP step idles the Robolectric main looper by hand,
 * because the device has no app yet and the code arrives from background work.
 */
package com.twilio.auth.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.twilio.auth.TwilioAuth;
import com.twilio.auth.external.ApprovalRequest;
import com.twilio.auth.external.ApprovalRequestStatus;
import com.twilio.auth.external.TOTPCallback;
import com.twilio.auth.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays an app that uses the library, and the service's other side through the stand-in.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        StandInServer service = new StandInServer();
        service.start();
        // Set before getInstance, so the library's calls reach this server.
        System.setProperty("auth.baseUrl", service.url());
        try {
            TwilioAuth auth = TwilioAuth.getInstance(RuntimeEnvironment.getApplication());
            // The registration token is issued for user 4242, the same id the app is added under
            // below.
            auth.registerDevice(service.issueRegistrationToken("4242"), "push-1");
            String deviceId = auth.getDeviceId();
            System.out.println("registered: " + auth.isDeviceRegistered() + ", device id: " + deviceId);

            // Added after registration, so the device holds no app yet and getTOTP further down
            // has to fetch it in the background.
            service.addApp("4242", "Example app");
            // Seconds, not milliseconds. The two requests started a minute and half a minute ago
            // and expire an hour from now, so both are pending.
            long now = System.currentTimeMillis() / 1000;
            service.addApprovalRequest(deviceId, "Log in to the console", now - 60, now + 3600);
            service.addApprovalRequest(deviceId, "Wire 100 EUR", now - 30, now + 3600);
            // Asks only for pending requests, with no time interval; get(0) and get(1) below
            // assume both requests came back.
            List<ApprovalRequest> pending = auth.getApprovalRequests(
                    Collections.singletonList(ApprovalRequestStatus.pending), null).getPending();
            System.out.println("pending requests: " + pending.size());

            // Acts on the fetched request objects. The loop re-fetches each one by uuid to print
            // its new status, because the list itself still says pending.
            auth.approveRequest(pending.get(0));
            auth.denyRequest(pending.get(1));
            for (ApprovalRequest request : pending) {
                System.out.println("\"" + request.getMessage() + "\": " + auth.getRequest(request.getUuid()).getStatus()
                        + " (the service holds " + service.statusOf(request.getUuid()) + ")");
            }

            final AtomicReference<String> totp = new AtomicReference<>();
            auth.getTOTP(new TOTPCallback() {
                @Override
                public void onTOTPReceived(String code) {
                    totp.set(code);
                }

                @Override
                public void onTOTPError(Exception error) {
                    totp.set("error: " + error.getMessage());
                }
            });
            // Polls at most 200 times 50 ms, about 10 seconds, and idles the main looper on each
            // pass so a callback posted there runs; totp stays null if nothing reports.
            for (int i = 0; i < 200 && totp.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println("TOTP: " + totp.get());

            auth.setPushToken("push-2");
            System.out.println("push token at the service: " + service.pushTokenOf(deviceId));

            // Afterwards isDeviceRegistered reads false, as TwilioAuthTest also checks.
            auth.clearLocalData();
            System.out.println("registered after clearLocalData: " + auth.isDeviceRegistered());
        } finally {
            service.shutdown();
        }
    }
}
