package com.twilio.auth.internal.token.otp;

import com.authy.commonandroid.external.TwilioException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Totp
{
    // -------------------------------------------------------------------------------------------
    // - Construct own instance
    // -------------------------------------------------------------------------------------------

    protected Totp() {}

    private static Totp instance = null;

    public static Totp getInstance() {
        if(instance == null) {
            instance = new Totp();
        }

        return instance;
    }


    // -------------------------------------------------------------------------------------------
    // - Calculate OTP
    // -------------------------------------------------------------------------------------------

    // These are used to calculate the check-sum digits.
    // 0 1  2   3    4     5      6        7         8
    private static final int[] POWERS_OF_TEN = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

    /**
     * Converts a byte array to a hexadecimal string using a StringBuffer
     *
     * @param bytes the bytes to convert to a hexadecimal string
     */
    public String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            String hexstring = Integer.toHexString(0xFF & bytes[i]);
            // Left-pads each byte to two hex characters, e.g. 0x0A gives "0a", so character
            // positions map to fixed nibbles.
            for (int z = 0; z < 2 - hexstring.length(); z++) {
                sb.append('0');
            }
            sb.append(hexstring);
        }
        return sb.toString();
    }

    /**
     * Calculates the HMAC SHA-1 given the key to
     * be applied to the data
     *
     * @param key  the key to use
     * @param data the data to authenticate
     */
    private byte[] hmacSha1(byte[] key, byte[] data) throws java.security.NoSuchAlgorithmException,
            java.security.InvalidKeyException, java.security.NoSuchProviderException {
        Mac mac = null;
        try {
            // Falls back to the alternative algorithm name when the provider doesn't register
            // "HmacSHA1".
            mac = Mac.getInstance("HmacSHA1");
        } catch (NoSuchAlgorithmException e) {
           mac = Mac.getInstance("HMAC-SHA-1");
        }

        SecretKeySpec sk = new SecretKeySpec(key, "RAW");
        mac.init(sk);

        return mac.doFinal(data);
    }

    /**
     * Given the key and time counter, generate the One Time Password
     *
     * @param key         the secret code
     * @param timeCounter the time counter
     * @param digits the number of digits to generate
     */
    public String generateCode(byte[] key, byte[] timeCounter, int digits) throws java.security.NoSuchAlgorithmException,
            java.security.InvalidKeyException,
            java.security.NoSuchProviderException {
        // digits indexes POWERS_OF_TEN, so values of 9 or more are rejected before hashing.
        if (digits >= POWERS_OF_TEN.length) throw new TwilioException("Invalid digits param", -2);

        String result = "";

        byte[] hash = hmacSha1(key, timeCounter);
        // The low nibble of the last hash byte picks an offset of 0..15 into the hex string, not
        // into the bytes. A 20-byte SHA-1 hash gives 40 hex characters, so offset + 8 always fits.
        int offset = hash[hash.length - 1] & 0xf;
        // Parses digits hex characters as base 16 and keeps the value modulo 10^digits. For
        // example, 7 characters give at most 0xFFFFFFF = 268435455, which mod 10^7 is 8435455.
        long truncatedHash = (Long.parseLong(toHex(hash).substring(offset, offset + digits), 16)) % (POWERS_OF_TEN[digits]);
        result = Long.toString(truncatedHash);

        // Left-pads with zeros so the code always has exactly digits characters.
        while (result.length() < digits) {
            result = "0" + result;
        }

        return result;
    }

    public String getTimeCounter() {
        // The decimal text of the corrected counter; its bytes are the HMAC message.
        return Long.toString(TimeCorrection.getCorrectedTime());
    }

    /**
     * Generate the One Time Password
     *
     * @param secretSeed    the secret seed
     * @param digits the number of digits to generate
     */
    public String generate(String secretSeed, int digits) {
        if(secretSeed == null) throw new TwilioException("Invalid secretSeed", -2);
        String code = "";
        String timeCounter = getTimeCounter();
        try {
            // The seed's bytes in the platform default charset form the HMAC key.
            code = generateCode(secretSeed.getBytes(), timeCounter.getBytes(), digits);
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException e) {
            throw new TwilioException(e, -10);
        }

        return code;
    }

    /**
     * Generate a list of OTP codes for consecutive time counters, starting with the current one
     */
    public ArrayList<String> generateCodes(String secretSeed, int nbCodes, int digits) {
        ArrayList<String> array = new ArrayList<>();
        // A null seed yields an empty list here, whereas generate throws.
        if(secretSeed == null) return array;

        int timeCounter = Integer.parseInt(getTimeCounter());

        String code = "";
        try {
            for (int i = 0; i < nbCodes; i++) {
                // Counters run from the current one upward, one per 10-second unit, e.g. nbCodes 3
                // covers the current unit and the next two.
                String timeToTest = Integer.toString(timeCounter + i);
                code = generateCode(secretSeed.getBytes(), timeToTest.getBytes(), digits);
                array.add(code);
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException e) {
            throw new TwilioException(e, -12);
        }

        return array;
    }

}
