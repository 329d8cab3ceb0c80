// Replacement for protobuf-javame (not served), written from its callers: the protobuf wire format
// as the generated messages in cache/ and utils/proto/ use it.
package net.jarlehansen.protobuf.javame.input;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;

/**
 * Reads tags and values in order; the field numbers passed to the read methods are not checked
 * against the tag.
 */
public class InputReader {
    private final DataInputStream in;
    private final UnknownTagHandler unknownTagHandler;
    private int previousTag;

    public InputReader(byte[] data, UnknownTagHandler unknownTagHandler) {
        this(new ByteArrayInputStream(data), unknownTagHandler);
    }

    public InputReader(InputStream in, UnknownTagHandler unknownTagHandler) {
        this.in = new DataInputStream(in);
        this.unknownTagHandler = unknownTagHandler;
    }

    /**
     * Returns 0 at the end of input, otherwise the field number of the tag just read.
     */
    public int getNextFieldNumber() throws IOException {
        int first = in.read();
        if (first < 0) {
            return 0;
        }
        int tag = (int) readVarint(first);
        if (tag == 0) {
            throw new IOException("Invalid tag 0");
        }
        previousTag = tag;
        return tag >>> 3;
    }

    /**
     * Returns the low 32 bits of the varint, so negative int32 values written as ten bytes come
     * back as they were.
     */
    public int readInt(int field) throws IOException {
        return (int) readVarint(in.readUnsignedByte());
    }

    public String readString(int field) throws IOException {
        return new String(readBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Skips the value of the tag last read, by its wire type, and reports it to the handler.
     */
    public void getPreviousTagDataTypeAndReadContent() throws IOException {
        int wireType = previousTag & 7;
        switch (wireType) {
            case 0:
                readVarint(in.readUnsignedByte());
                break;
            case 1:
                in.readFully(new byte[8]);
                break;
            case 2:
                readBytes();
                break;
            case 5:
                in.readFully(new byte[4]);
                break;
            default:
                throw new IOException("Unsupported wire type " + wireType);
        }
        unknownTagHandler.unknownTag("Unknown field " + (previousTag >>> 3) + " of wire type " + wireType + " skipped");
    }

    private byte[] readBytes() throws IOException {
        int length = (int) readVarint(in.readUnsignedByte());
        if (length < 0) {
            throw new IOException("Negative length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private long readVarint(int first) throws IOException {
        long result = first & 0x7F;
        int b = first;
        for (int shift = 7; (b & 0x80) != 0; shift += 7) {
            if (shift >= 70) {
                throw new IOException("Malformed varint");
            }
            b = in.readUnsignedByte();
            result |= (long) (b & 0x7F) << shift;
        }
        return result;
    }
}
