/*
 * Produces the string that BaseApi hands to ApiKeyInterceptor. It turns a hex literal into
 * characters, encodes them as UTF-8 and XORs the bytes with a short repeating key.
 */
package com.twilio.auth.internal.authy.api;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class StringDecoder {

    /**
     * Changes v1 in place and returns it, XOR-ing byte i with v2[i % v2.length], so with a 3-byte
     * v2, bytes 0, 3 and 6 share v2[0].
     */
    static byte[] xorBytes(byte[] v1, byte[] v2) {
        int j = 0;
        for(int i = 0; i < v1.length; i++) {
            j = i % v2.length;
            v1[i] ^= v2[j];
        }
        return v1;
    }

    static String hexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        // Each pair of hex digits becomes one char, and a trailing odd digit is ignored.
        for( int i=0; i<hex.length()-1; i+=2 ){
            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char)decimal);
        }

        return sb.toString();
    }

    String decodeString() {
        try{
            byte[] v1 = hexToString("1372151224454a224018231c1e70414d78404a751c1978401a70451e71471376").getBytes("UTF-8");
            byte[] v2 = "+@$".getBytes("UTF-8");
            byte[] xorvalue = xorBytes(v1, v2);
            String decodedString = new String(xorvalue, Charset.forName("UTF-8"));
            return decodedString;
        }catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
