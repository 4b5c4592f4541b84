// Replacement for the maker's common library, which no registry serves: only what this library calls.
package com.authy.commonandroid.internal.util;

import java.util.Base64;

public class CryptoUtils {

    /**
     * Standard Base64 on one line.
     */
    public static String toBase64(byte[] content) {
        return Base64.getEncoder().encodeToString(content);
    }
}
