/*
 * Checks Totp code generation and TimeCorrection. Several tests depend on the current time
 * counter, so they repeat until the counter reads the same before and after, which keeps every
 * value in one pass within one time step. TimeCorrection is used through static calls whose stored
 * offset lasts across tests, so @After reports the local counter as the reference to store a zero
 * offset again.
 */
package com.twilio.auth.internal.token.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.authy.commonandroid.external.TwilioException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TotpTest {
    private final Totp totp = Totp.getInstance();

    @After
    public void resetCorrection() {
        TimeCorrection.isCorrectionNeeded(localCounter());
    }

    private static long localCounter() {
        // Keeps the first nine digits, so 1700000012345 ms gives 170000001. For a 13-digit
        // millisecond time this is the time divided by 10000, a step of 10 seconds.
        return TimeCorrection.truncateDigits(System.currentTimeMillis(), 9);
    }

    @Test
    public void generateCodeRejectsNineDigitsAndPadsToTheDigitCount() throws Exception {
        try {
            // Nine digits is expected to be refused with code -2.
            totp.generateCode("seed".getBytes(), "1".getBytes(), 9);
            fail();
        } catch (TwilioException e) {
            assertEquals(-2, e.getCode());
        }
        boolean padded = false;
        // The seed and counters are fixed, so the result is the same on every run, and among 200
        // six-digit codes at least one must start with 0 to show the padding.
        for (int counter = 0; counter < 200; counter++) {
            String code = totp.generateCode("seed".getBytes(), Integer.toString(counter).getBytes(), 6);
            assertEquals(6, code.length());
            padded |= code.startsWith("0");
        }
        assertTrue(padded);
    }

    @Test
    public void generateCodesGivesTheCodesOfConsecutiveCounters() throws Exception {
        List<String> codes;
        List<String> expected = new ArrayList<>();
        int counter;
        do {
            expected.clear();
            counter = Integer.parseInt(totp.getTimeCounter());
            codes = totp.generateCodes("seed", 3, 7);
            for (int i = 0; i < 3; i++) {
                // The expected codes use the counters counter, counter+1 and counter+2 as decimal
                // text, the same form generateCodes is compared against.
                expected.add(totp.generateCode("seed".getBytes(), Integer.toString(counter + i).getBytes(), 7));
            }
        } while (counter != Integer.parseInt(totp.getTimeCounter()));

        assertEquals(expected, codes);
    }

    @Test
    public void aNullSeedThrowsInGenerateAndGivesNoCodes() {
        try {
            totp.generate(null, 7);
            fail();
        } catch (TwilioException e) {
            assertEquals(-2, e.getCode());
        }
        // A null seed makes generate throw, but generateCodes is expected to return an empty list
        // instead.
        assertTrue(totp.generateCodes(null, 3, 7).isEmpty());
    }

    @Test
    public void timeCorrectionKeepsNineDigitsAndAppliesTheStoredCorrection() {
        assertEquals(170000001L, TimeCorrection.truncateDigits(1700000012345L, 9));

        long local;
        long corrected;
        do {
            local = localCounter();
            // A reference five steps ahead of local is expected to store +5, which
            // getCorrectedTime then adds to the local counter.
            TimeCorrection.isCorrectionNeeded(local + 5);
            corrected = TimeCorrection.getCorrectedTime();
        } while (local != localCounter());

        assertEquals(local + 5, corrected);
    }

    @Test
    public void aCorrectionIsNeededOnlyPastTheDriftOf18() {
        // A drift of up to 18 steps either way needs no correction, and 19 does. Each call also
        // stores its offset, which @After resets.
        assertFalse(correctionNeeded(18));
        assertFalse(correctionNeeded(-18));
        assertTrue(correctionNeeded(19));
        assertTrue(correctionNeeded(-19));
    }

    private static boolean correctionNeeded(int offset) {
        long local;
        boolean needed;
        do {
            local = localCounter();
            needed = TimeCorrection.isCorrectionNeeded(local + offset);
        } while (local != localCounter());
        return needed;
    }
}
