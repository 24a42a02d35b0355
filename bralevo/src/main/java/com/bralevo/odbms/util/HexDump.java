/*
 * Turns a byte array into lowercase hex text, each line holding up to 16 bytes after an
 * eight-digit hex offset and a colon; null input gives the text null.
 */
package com.bralevo.odbms.util;

/**
 * Formats bytes for debug logs: 16 bytes a line, each line led by its offset.
 */
public final class HexDump {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3 + bytes.length / 16 * 10);
        for (int i = 0; i < bytes.length; i++) {
            if (i % 16 == 0) {
                if (i > 0) {
                    sb.append('\n');
                }
                sb.append(String.format("%08x:", i));
            }
            sb.append(' ');
            // Masking after the shift drops sign extension, so a byte of -1 yields digits f and f.
            sb.append(DIGITS[(bytes[i] >> 4) & 0xF]);
            sb.append(DIGITS[bytes[i] & 0xF]);
        }
        return sb.toString();
    }

    // Inhibits instantiation
    private HexDump() {}
}
