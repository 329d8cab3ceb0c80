// Replacement for protobuf-javame (not served), written from its callers: the protobuf wire format
// as the generated messages in cache/ and utils/proto/ use it.
package net.jarlehansen.protobuf.javame.input;

import java.io.IOException;
import java.io.InputStream;

public class DelimitedInputStream extends InputStream {
    private final InputStream in;
    private int remaining;

    public DelimitedInputStream(InputStream in, int limit) {
        this.in = in;
        this.remaining = limit;
    }

    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int n = in.read(buffer, offset, Math.min(length, remaining));
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }

    public long skip(long n) throws IOException {
        long skipped = in.skip(Math.min(n, remaining));
        if (skipped > 0) {
            remaining -= skipped;
        }
        return skipped;
    }

    public int available() throws IOException {
        return Math.min(in.available(), remaining);
    }
}
