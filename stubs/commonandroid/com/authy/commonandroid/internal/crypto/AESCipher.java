// Replacement for the maker's common library, which no registry serves: only what this library calls.
package com.authy.commonandroid.internal.crypto;

import com.authy.commonandroid.external.TwilioException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM. The text form is the Base64 of a random 12-byte IV followed by the ciphertext. Any
 * failure, such as a wrong key or damaged text, throws TwilioException with code -8.
 */
public class AESCipher {
    private static final int IV_LENGTH = 12;
    private static final SecureRandom random = new SecureRandom();

    public String encrypt(Key key, String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new TwilioException(e, -8);
        }
    }

    public String decrypt(Key key, String encryptedText) {
        try {
            byte[] content = Base64.getDecoder().decode(encryptedText);
            byte[] iv = Arrays.copyOf(content, IV_LENGTH);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(content, IV_LENGTH, content.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new TwilioException(e, -8);
        }
    }

    private static Cipher cipher(int mode, Key key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }
}
