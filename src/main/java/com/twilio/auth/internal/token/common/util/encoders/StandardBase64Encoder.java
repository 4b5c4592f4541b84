/*
 * Implements Base64Encoder on java.util.Base64, encoding only the slice from offset up to offset +
 * length.
 */
package com.twilio.auth.internal.token.common.util.encoders;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The standard alphabet with "=" padding.
 */
public class StandardBase64Encoder implements Base64Encoder {

    @Override
    public int encode(byte[] data, int offset, int length, OutputStream out) throws IOException {
        byte[] encoded = java.util.Base64.getEncoder().encode(Arrays.copyOfRange(data, offset, offset + length));
        out.write(encoded);
        // Returns the number of characters written, not the number of bytes read.
        return encoded.length;
    }
}
