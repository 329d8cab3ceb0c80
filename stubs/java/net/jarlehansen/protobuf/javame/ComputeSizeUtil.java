// Replacement for protobuf-javame (not served), written from its callers: the protobuf wire format
// as the generated messages in cache/ and utils/proto/ use it.
package net.jarlehansen.protobuf.javame;

import java.nio.charset.StandardCharsets;

public final class ComputeSizeUtil {
    private ComputeSizeUtil() {
    }

    public static int computeIntSize(int field, int value) {
        return varintSize(field << 3) + (value < 0 ? 10 : varintSize(value));
    }

    public static int computeStringSize(int field, String value) {
        int length = value.getBytes(StandardCharsets.UTF_8).length;
        return varintSize(field << 3) + varintSize(length) + length;
    }

    private static int varintSize(int value) {
        int size = 1;
        while ((value & ~0x7F) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }
}
