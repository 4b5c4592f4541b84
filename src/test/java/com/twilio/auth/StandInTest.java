/*
 * Base for the TwilioAuth tests. Each test gets a fresh StandInServer, started before it and shut
 * down after it, with auth.baseUrl pointing at it, plus the Robolectric application context.
 * Result collects whichever code or error a TOTP callback reports.
 */
package com.twilio.auth;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.twilio.auth.external.TOTPCallback;
import com.twilio.auth.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in for the service and points the library at it, for the tests of TwilioAuth.
 */
abstract class StandInTest {
    /**
     * The user that registration tokens are issued for and that apps are added under.
     */
    static final String USER = "4242";

    final StandInServer service = new StandInServer();
    Context context;

    @Before
    public void startService() throws Exception {
        service.start();
        // Set before each test builds its TwilioAuth, so the library's calls reach this server.
        System.setProperty("auth.baseUrl", service.url());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopService() throws Exception {
        service.shutdown();
    }

    /** Keeps what getTOTP reports; await idles the main looper until the background fetch reports. */
    static class Result implements TOTPCallback {
        String totp;
        Exception error;

        @Override
        public void onTOTPReceived(String totp) {
            this.totp = totp;
        }

        @Override
        public void onTOTPError(Exception error) {
            this.error = error;
        }

        Result await() throws InterruptedException {
            // Up to 200 passes of 50 ms, about 10 s. It returns even if nothing arrived, leaving
            // both fields null.
            for (int i = 0; i < 200 && totp == null && error == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            return this;
        }
    }
}
