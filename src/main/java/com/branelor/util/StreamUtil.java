/*
 * Drains an input stream into memory and decodes it as text in a single step.
 */
package com.branelor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String readString(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int count; (count = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            // close runs in finally, so the stream is closed even when a read throws.
            stream.close();
        }
        // Decoding only after all bytes are in keeps a multi-byte character that is split across
        // two 8192-byte reads intact.
        return bytes.toString("UTF-8");
    }
}
