/*
 * Exercises the protobuf record classes Interaction, Drug, Group and WebCacheMetadata against
 * bytes written with the javame OutputWriter. It covers encoded sizes, repeated and out-of-order
 * fields, and skipping unknown fields of four wire types. It also covers a missing required field,
 * empty and truncated input, and length-prefixed messages read one after another.
 */
package com.ralnotor.troposphere.utils.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnotor.troposphere.cache.WebCacheMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

import org.junit.Test;

public class ProtoRecordsTest {

    /**
     * writer writes into bytes, so a test can mix raw byte writes and writer calls on one stream.
     * Both are fresh for each test.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final OutputWriter writer = new OutputWriter(bytes);

    @Test
    public void interactionRoundTripsWithNegativeValue() throws IOException {
        Interaction written = Interaction.newBuilder().setClass_(-3).setIxn_id(300).setGroup1(0).setGroup2(127).build();
        written.writeFields(writer);

        // -3 is sign-extended to a ten-byte varint, 300 takes two bytes.
        assertEquals(written.computeSize(), bytes.size());
        // Each field is a one-byte tag plus its varint: class_ 1+10, ixn_id 1+2, and group1 1+1,
        // since zero is still written. group2 takes 1+1, since 127 fits one byte. The total is 18.
        assertEquals(11 + 3 + 2 + 2, bytes.size());
        Interaction read = Interaction.parseFrom(bytes.toByteArray());
        assertEquals(-3, read.getClass_());
        assertEquals(300, read.getIxn_id());
        assertEquals(0, read.getGroup1());
        assertEquals(127, read.getGroup2());
    }

    @Test
    public void drugCollectsRepeatedFieldsInWireOrder() throws IOException {
        writer.writeInt(2, 10);
        writer.writeString(1, "Warfarin \u00e9");
        writer.writeInt(5, 7);
        writer.writeInt(2, 11);
        writer.writeInt(3, 4);

        // Field 2 comes before and after the name, so parsing cannot depend on field order. Each
        // repeat is appended to its list.
        Drug drug = Drug.parseFrom(bytes.toByteArray());
        assertEquals("Warfarin \u00e9", drug.getName());
        assertEquals(Arrays.asList(10, 11), drug.getGroups());
        assertEquals(Arrays.asList(4), drug.getTrade());
        // canada is never written and parses as an empty list, not null.
        assertTrue(drug.getCanada().isEmpty());
        assertEquals(Arrays.asList(7), drug.getCompos());
    }

    @Test
    public void webCacheMetadataSkipsUnknownFields() throws IOException {
        WebCacheMetadata written = WebCacheMetadata.newBuilder().setStatusCode(200).setDate(1400000000).setFlags(3)
                .setHeaders("Content-Type: text/html").setFreshnessLifetime(3600).build();
        writer.writeString(9, "from a newer writer");
        writer.writeInt(10, 5);
        written.writeFields(writer);
        // field 11 as fixed32 (wire type 5) and field 12 as fixed64 (wire type 1)
        bytes.write(new byte[] {(11 << 3) | 5, 1, 2, 3, 4, (12 << 3) | 1, 1, 2, 3, 4, 5, 6, 7, 8});

        // Tag bytes are field<<3 | wire type: 93 for field 11 fixed32 and 97 for field 12 fixed64.
        // The parser must skip 4 and 8 payload bytes there, plus the string field 9 and varint
        // field 10 written ahead of the known fields.
        WebCacheMetadata read = WebCacheMetadata.parseFrom(bytes.toByteArray());
        assertEquals(200, read.getStatusCode());
        assertEquals(1400000000, read.getDate());
        assertTrue(read.isDataInFile() && read.isStrictRevalidate());
        assertEquals("Content-Type: text/html", read.getHeaders());
        assertEquals(3600, read.getFreshnessLifetime());
    }

    @Test(expected = UninitializedMessageException.class)
    public void drugWithoutNameIsRejected() throws IOException {
        writer.writeInt(2, 10);
        // Only repeated field 2 is present, and a missing name makes parsing throw.
        Drug.parseFrom(bytes.toByteArray());
    }

    @Test
    public void emptyGroupParsesAsEmptyLists() throws IOException {
        // Zero bytes is a valid message; both repeated lists come back empty.
        Group group = Group.parseFrom(new byte[0]);
        assertTrue(group.getDrugs().isEmpty() && group.getIxns().isEmpty());
    }

    @Test(expected = IOException.class)
    public void truncatedInputFails() throws IOException {
        writer.writeString(1, "Aspirin");
        byte[] data = bytes.toByteArray();
        // Aspirin encodes as a tag, the length 7 and seven bytes. Cutting two bytes leaves the
        // length promising more than remains, so parsing fails.
        Drug.parseFrom(Arrays.copyOf(data, data.length - 2));
    }

    @Test
    public void delimitedMessagesAreReadBackToBack() throws IOException {
        Interaction first = Interaction.newBuilder().setClass_(1).setIxn_id(2).setGroup1(3).setGroup2(4).build();
        Interaction second = Interaction.newBuilder().setClass_(5).setIxn_id(6).setGroup1(7).setGroup2(8).build();
        for (Interaction ixn : new Interaction[] {first, second}) {
            // bytes.write(int) writes one byte, which equals the varint length prefix only below
            // 128. Each message here is four fields of tag plus one value byte, 8 bytes in all.
            bytes.write(ixn.computeSize());
            ixn.writeFields(writer);
        }

        ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
        assertEquals(2, Interaction.parseDelimitedFrom(in).getIxn_id());
        assertEquals(6, Interaction.parseDelimitedFrom(in).getIxn_id());
        // Each parseDelimitedFrom consumes exactly its prefix and message, leaving nothing over.
        assertEquals(-1, in.read());
    }
}
