/*
 * Checks that PemEncoder.toPem frames an RSA public key between PUBLIC KEY begin and end lines,
 * wraps the Base64 body at no more than 64 characters a line, and that the joined body decodes as
 * X.509 to a key equal to the original.
 */
package com.twilio.auth.internal.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class PemEncoderTest {

    @Test
    public void aPemPublicKeyHasItsFramingAndShortLinesAndReadsBack() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        PublicKey key = generator.generateKeyPair().getPublic();

        // \R matches any line break, so the split works whether toPem uses \n or \r\n.
        List<String> lines = Arrays.asList(PemEncoder.toPem(key).split("\\R"));

        assertEquals("-----BEGIN PUBLIC KEY-----", lines.get(0));
        assertEquals("-----END PUBLIC KEY-----", lines.get(lines.size() - 1));
        StringBuilder body = new StringBuilder();
        for (String line : lines.subList(1, lines.size() - 1)) {
            assertTrue(line.length() <= 64);
            body.append(line);
        }
        PublicKey read = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body.toString())));
        assertEquals(key, read);
    }
}
