/*
 * Fixed-layout record vector over a byte array: header words are big-endian 32-bit ints counted
 * from offset, and from the fourth word a table of count+1 record offsets is turned into one Range
 * per record. Entries are returned as fresh copies or as strings.
 */
package com.ralnotor.troposphere.models;

import com.ralnotor.troposphere.cache.CacheResponse;

public class FastVector extends AbstractFastVector<byte[]> {

    public FastVector(CacheResponse response, int recordsOffset) {
        super(response.getData(), recordsOffset);
        // count, ranges & preloaded are defined in abstract class
    }

    public FastVector(byte[] data, int recordsOffset) {
        super(data, recordsOffset);
        // count, ranges & preloaded are defined in abstract class
    }

    @Override
    public String getString(int n){
        Range range = ranges[n];
        return new String(data, range.offset, range.length);
    }

    @Override
    public byte[] getEntry(int n){
        final Range range = ranges[n];
        // Returns a copy, so changing the result leaves data untouched.
        byte[] tmp = new byte[range.length];
        System.arraycopy(data, range.offset, tmp, 0, range.length);
        return tmp;
    }

    @Override
    protected int readInt(int n) {
        // Word n starts at byte offset + 4n and is read big-endian; e.g. bytes 00 00 01 02 give
        // 258.
        int i = offset + (n << 2);
        int value = 0;
        for (int end = i + 4; i < end; ++i) {
            value = (value << 8) | (data[i] & 0xff);
        }
        return value;
    }
    
    @Override
    protected byte getByte(int i) {
        return data[i];
    }
    
    @Override
    protected void preloadRecord(int n) {
        Range range = ranges[n];
        // The preload buffer is reused and grows only when too small, so it may be longer than the
        // record; only the first range.length bytes are valid.
        if (preloaded == null || preloaded.length < range.length)
            preloaded = new byte[range.length];
        System.arraycopy(data, range.offset, preloaded, 0, range.length);
    }

    @Override
    protected void readRanges() {
        // Read the record offsets
        int[] offsets = new int[count + 1];
        ranges = new Range[count];
        // The offset table starts at word 3, and each entry is relative to offset.
        for (int i = 0, iOffset = 3; i < offsets.length; ++i, ++iOffset) {
            offsets[i] = readInt(iOffset) + offset;
        }
        // Convert the offsets to ranges
        for (int i = 0; i < count; ++i) {
            final int rangeOffset = offsets[i];
            // Each length is the next offset minus this one; e.g. table values 0, 5, 12 give
            // ranges (offset, 5) and (offset+5, 7).
            final int rangeLength = offsets[i + 1] - rangeOffset;
            ranges[i] = new Range(rangeOffset, rangeLength);
        }
    }


}
