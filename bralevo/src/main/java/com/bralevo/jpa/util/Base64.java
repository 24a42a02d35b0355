package com.bralevo.jpa.util;

import java.io.IOException;

/**
 * Base64 text form of byte arrays, as embedded in enhanced classes.
 */
public class Base64 {

    private Base64() {

    }

    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decode(String text) throws IOException {
        try {
            return java.util.Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 text", e);
        }
    }
}
