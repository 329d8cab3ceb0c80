// Replacement for protobuf-javame (not served), written from its callers: the protobuf wire format
// as the generated messages in cache/ and utils/proto/ use it.
package net.jarlehansen.protobuf.javame.input;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class DelimitedSizeUtil {
    private DelimitedSizeUtil() {
    }

    /**
     * Reads the varint length prefix one byte at a time, so nothing after it is consumed.
     */
    public static int readDelimitedSize(InputStream in) throws IOException {
        int result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("End of input inside a length prefix");
            }
            if (shift < 32) {
                result |= (b & 0x7F) << shift;
            }
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new IOException("Malformed varint");
    }
}
