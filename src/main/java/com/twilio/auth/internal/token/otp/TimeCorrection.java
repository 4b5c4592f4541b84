package com.twilio.auth.internal.token.otp;

import android.util.Log;

public class TimeCorrection {
    /**
     * Largest tolerated gap, in truncated-time units, between the network and local counters.
     */
    private static int maxDrift = 18;
    private static int timeCorrection = 0;

    /**
     * Return true if device time is off more than the maxDrift
     * @param networkMovingFactor expected moving factor
     * @return true if time correction is required
     */
    public static boolean isCorrectionNeeded(long networkMovingFactor) {
        long movingFactor =  getTruncatedTime(System.currentTimeMillis());
        long networkFactor = Math.abs(networkMovingFactor);

        // Stored as a side effect, so getCorrectedTime applies this offset afterwards even when
        // this method returns false.
        timeCorrection = computeCorrection(networkFactor, movingFactor);
        Log.d(TimeCorrection.class.getSimpleName(),
             "Time Correction: "   + timeCorrection +
             " NetworkMovingFactor: " + networkFactor +
             " LocalMovingFactor: "   + movingFactor);

        return Math.abs(timeCorrection) > maxDrift;
    }

    /**
     * return the current adjusted time
     * @return the corrected time counter (leading digits of the current time in milliseconds)
     */
    public static long getCorrectedTime() {
        long truncatedTime = getTruncatedTime(System.currentTimeMillis());

        return applyCorrection(truncatedTime);
    }

    private static long applyCorrection(Long movingfactor) {
        // intValue is lossless, since a nine-digit counter fits in an int.
        return movingfactor.intValue() + timeCorrection;
    }

    private static int computeCorrection(long networkMovingFactor,long movingFactor) {
        return (int) (networkMovingFactor - movingFactor);
    }

    /**
     * Keeps the first nDigits decimal digits. A value with fewer digits throws
     * StringIndexOutOfBoundsException.
     */
    static long truncateDigits(long time, int nDigits) {
        String str = Long.toString(time);

        str = str.substring(0, nDigits);

        return Long.parseLong(str);
    }

    private static long getTruncatedTime(long time) {
        // Nine leading digits of a 13-digit millisecond time drop the last four, so one unit is
        // 10,000 ms, e.g. 1700000012345 becomes 170000001.
        return truncateDigits(time, 9);
    }
}
