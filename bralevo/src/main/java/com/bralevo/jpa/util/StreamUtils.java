/*
 * Static helpers that copy streams through an 8192-byte buffer, with variants that read everything
 * into a byte array or write an array, closing the stream in a finally block.
 */
package com.bralevo.jpa.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    private static final int BUFFER_SIZE = 8192;

    private StreamUtils() {

    }

    public static byte[] readFullyAndClose(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyFully(in, out);
            return out.toByteArray();
        } finally {
            // Closed even when reading fails; on success the bytes are already collected.
            in.close();
        }
    }

    /**
     * Copies until the end of the input. Neither stream is closed.
     */
    public static void copyFully(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        // read returns -1 only at end of stream; each pass writes only the count actually read, so
        // a short last read adds no stale buffer bytes.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static void writeFullyAndClose(OutputStream out, byte[] bytes) throws IOException {
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
