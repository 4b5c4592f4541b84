/*
 * Contract for writing the Base64 form of length bytes of data, starting at offset, to a stream,
 * returning an int.
 */
package com.twilio.auth.internal.token.common.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

public interface Base64Encoder {
    int encode(byte[] data, int offset, int length, OutputStream out) throws IOException;
}
