/*
 * Holds one interaction record of four required integers: class_, ixn_id, group1 and group2,
 * stored as field numbers 1 to 4. It encodes and decodes this record as protocol buffer data
 * through the javame library. Builder setters record presence flags, and the private constructor
 * checks them, so build and every parse entry point throw UninitializedMessageException unless all
 * four values were supplied. computeSize and writeFields both cover the same four fields, so a
 * field added to one must be added to the other. Decoding loops over field numbers and passes each
 * one to populateBuilderWithField.
 */
package com.ralnotor.troposphere.utils.proto;

import java.io.IOException;
import java.io.InputStream;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

public final class Interaction extends AbstractOutputWriter {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The presence flags tell an unset value apart from a value deliberately set to 0, since
         * the int fields default to 0.
         */
        private boolean hasClass_;
        private int class_;
        private boolean hasIxn_id;
        private int ixn_id;
        private boolean hasGroup1;
        private int group1;
        private boolean hasGroup2;
        private int group2;

        private Builder() {
            this.hasClass_ = false;
            this.hasIxn_id = false;
            this.hasGroup1 = false;
            this.hasGroup2 = false;
        }

        /**
         * A later call overwrites an earlier one, so when parsing meets field 1 twice, the last
         * value read is kept. The other three setters work the same way.
         */
        public Builder setClass_(int class_) {
            this.hasClass_ = true;
            this.class_ = class_;
            return this;
        }

        public Builder setIxn_id(int ixn_id) {
            this.hasIxn_id = true;
            this.ixn_id = ixn_id;
            return this;
        }

        public Builder setGroup1(int group1) {
            this.hasGroup1 = true;
            this.group1 = group1;
            return this;
        }

        public Builder setGroup2(int group2) {
            this.hasGroup2 = true;
            this.group2 = group2;
            return this;
        }

        /**
         * Can throw UninitializedMessageException; see the constructor's check.
         */
        public Interaction build() {
            return new Interaction(this);
        }
    }

    private static final int fieldNumberClass_ = 1;
    private final int class_;
    private static final int fieldNumberIxn_id = 2;
    private final int ixn_id;
    private static final int fieldNumberGroup1 = 3;
    private final int group1;
    private static final int fieldNumberGroup2 = 4;
    private final int group2;

    private Interaction(Builder builder) {
        // Example: a builder given setClass_(2), setIxn_id(5) and setGroup1(3) but no group2
        // throws, and the message reports class_:true, ixn_id:true, group1:true, group2:false.
        if(!builder.hasClass_ || !builder.hasIxn_id || !builder.hasGroup1 || !builder.hasGroup2) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
                    + " class_:" + builder.hasClass_
                    + " ixn_id:" + builder.hasIxn_id
                    + " group1:" + builder.hasGroup1
                    + " group2:" + builder.hasGroup2);
        }
        this.class_ = builder.class_;
        this.ixn_id = builder.ixn_id;
        this.group1 = builder.group1;
        this.group2 = builder.group2;
    }

    public int getClass_() {
        return this.class_;
    }

    public int getIxn_id() {
        return this.ixn_id;
    }

    public int getGroup1() {
        return this.group1;
    }

    public int getGroup2() {
        return this.group2;
    }

    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "class_ = " + this.class_ + "   ";
        retValue += "ixn_id = " + this.ixn_id + "   ";
        retValue += "group1 = " + this.group1 + "   ";
        retValue += "group2 = " + this.group2 + "   ";
        retValue += ")";
        return retValue;
    }

    /**
     * Adds ComputeSizeUtil's size for each field's number and value. The nested-message part adds
     * 0, because this message has no nested fields.
     */
    public int computeSize() {
        int totalSize = 0;
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberClass_, this.class_);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberIxn_id, this.ixn_id);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGroup1, this.group1);
        totalSize += ComputeSizeUtil.computeIntSize(fieldNumberGroup2, this.group2);
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int totalSize = 0;
        return totalSize;
    }

    /**
     * Writes all four fields on every call, zeros included, in field-number order 1 to 4.
     */
    public void writeFields(OutputWriter output) throws IOException {
        output.writeInt(fieldNumberClass_,this.class_);
        output.writeInt(fieldNumberIxn_id,this.ixn_id);
        output.writeInt(fieldNumberGroup1,this.group1);
        output.writeInt(fieldNumberGroup2,this.group2);
    }

    /**
     * Reads field numbers until the reader returns one that is not positive. It skips the content
     * of any field the switch does not handle, then calls build, which enforces the four required
     * fields.
     */
    static Interaction parseFields(InputReader input) throws IOException {
        int fieldNumber = getNextFieldNumber(input);
        Builder builder = Interaction.newBuilder();
        while(fieldNumber > 0) {
            if (!populateBuilderWithField(input, builder, fieldNumber)) {
                input.getPreviousTagDataTypeAndReadContent();
            }
            fieldNumber = getNextFieldNumber(input);
        }
        return builder.build();
    }

    static int getNextFieldNumber(InputReader input) throws IOException {
        return input.getNextFieldNumber();
    }

    /**
     * Returns true after reading an int into the builder for field numbers 1 to 4. For any other
     * number it returns false without reading.
     */
    static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
        boolean found = true;
        switch(fieldNumber) {
            case fieldNumberClass_: 
                builder.setClass_(input.readInt(fieldNumber));
                break;
            case fieldNumberIxn_id: 
                builder.setIxn_id(input.readInt(fieldNumber));
                break;
            case fieldNumberGroup1: 
                builder.setGroup1(input.readInt(fieldNumber));
                break;
            case fieldNumberGroup2: 
                builder.setGroup2(input.readInt(fieldNumber));
                break;
            default: 
                found = false;
                break;
        }
        return found;
    }
    /**
     * Static, so a handler set with setUnknownTagHandler applies to every later parse; each parse
     * passes the current handler to its new InputReader.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        Interaction.unknownTagHandler = unknownTagHandler;
    }
    public static Interaction parseFrom(byte[] data) throws IOException {
        InputReader reader = new InputReader(data, unknownTagHandler);
        return parseFields(reader);
    }
    public static Interaction parseFrom(InputStream inputStream) throws IOException {
        InputReader reader = new InputReader(inputStream, unknownTagHandler);
        return parseFields(reader);
    }
    /**
     * Reads the length prefix first, then lets the reader see only that many bytes, so one message
     * can be taken from a stream that holds several.
     */
    public static Interaction parseDelimitedFrom(InputStream inputStream) throws IOException {
        int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream input = new DelimitedInputStream(inputStream, size);
        InputReader reader = new InputReader(input, unknownTagHandler);
        return parseFields(reader);
    }
}
