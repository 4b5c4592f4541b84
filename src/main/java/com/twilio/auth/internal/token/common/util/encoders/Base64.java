/*
 * Encodes bytes to Base64 through one encoder shared by every call, and returns the encoded
 * characters as ASCII bytes rather than a String.
 */
package com.twilio.auth.internal.token.common.util.encoders;

import java.io.ByteArrayOutputStream;

/**
 * Base64 encoding functions.
 */
public class Base64
{
    /**
     * A StandardBase64Encoder, which has no fields, created once in the static block.
     */
    private static final Base64Encoder encoder;

    static {
        encoder = new StandardBase64Encoder();
    }

    public static byte[] encode(byte[] data) {

        // Encodes the whole array; data must not be null, since data.length is read first.
        return encode(data, 0, data.length);
    }

    /**
     * Encode the passed data as a byte array.
     *
     * @param data the data to encode
     * @param off the offset within the data to start encoding from
     * @param length the number of bytes to encode
     *
     * @return the encoded original data.
     */
    public static byte[] encode(byte[] data, int off, int length) {
        // Sized to the exact padded output: each started group of 3 input bytes becomes 4
        // characters, e.g. length 10 gives ((10 + 2) / 3) * 4 = 16.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream(((length + 2) / 3) * 4);

        try {
            encoder.encode(data, off, length, bOut);
        } catch (Exception e) {
            // Any encoder failure surfaces as the unchecked Base64Exception, with the original
            // exception kept as its cause.
            throw new Base64Exception("exception encoding base64 string: " + e.getMessage(), e);
        }

        return bOut.toByteArray();
    }

}
