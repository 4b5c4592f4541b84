/*
 * Text encoding helpers: toBase64 Base64-encodes a string's UTF-8 bytes, and toPem writes a public
 * key's encoded bytes as an armored block labelled PUBLIC KEY.
 */
package com.twilio.auth.internal.support;

import com.authy.commonandroid.internal.util.CryptoUtils;
import com.twilio.auth.internal.token.armor.ArmorContent;
import com.twilio.auth.internal.token.armor.ArmorWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;

public class PemEncoder {
    public static String toBase64(String value) {
        try {
            byte[] content =  value.getBytes("UTF-8");
            return CryptoUtils.toBase64(content);
        } catch (UnsupportedEncodingException e) {
            // every implementation of the Java platform is required to support UTF-8
            throw new RuntimeException("UTF-8 not supported");
        }
    }

    public static String toPem(PublicKey publicKey) {
        try {
            StringWriter sw = new StringWriter();
            ArmorWriter pw = new ArmorWriter(sw);
            ArmorContent content = new ArmorContent("PUBLIC KEY", publicKey.getEncoded());
            pw.writeArmored(content);
            // Flushing and closing before reading sw makes sure all armored text has reached the
            // StringWriter.
            pw.flush();
            pw.close();
            return sw.toString();

        } catch (IOException e) {
            // Write failures are not thrown; callers receive an empty string instead of a PEM
            // block.
            return "";
        }
    }
}
