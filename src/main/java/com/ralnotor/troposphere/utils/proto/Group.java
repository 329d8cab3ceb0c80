/*
 * Holds a message made of two repeated integer lists: drugs (field 1) and ixns (field 2). It is
 * filled through its Builder and decoded from protocol buffer data by the javame library. Each
 * parse entry point wraps its input in an InputReader carrying the class-wide unknown-tag handler.
 * parseFields then feeds every field number to populateBuilderWithField until the reader stops
 * returning positive numbers. No field is required, so build succeeds even when both lists are
 * empty.
 */
package com.ralnotor.troposphere.utils.proto;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

public final class Group extends AbstractOutputWriter {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private ArrayList<Integer> drugs;
        private boolean hasDrugs;
        private ArrayList<Integer> ixns;
        private boolean hasIxns;

        /**
         * Both lists start empty, so parsing can append without calling a setter first.
         */
        private Builder() {
            this.drugs = new ArrayList<Integer>();
            this.hasDrugs = false;
            this.ixns = new ArrayList<Integer>();
            this.hasIxns = false;
        }

        /**
         * Keeps the caller's list reference, so later addElementDrugs calls append into it, and a
         * null list makes them throw NullPointerException. setIxns behaves the same way for ixns.
         */
        public Builder setDrugs(ArrayList<Integer> drugs) {
            if(!this.hasDrugs) {
                this.hasDrugs = true;
            }
            this.drugs = drugs;
            return this;
        }

        /**
         * Parsing calls this once per field 1 entry; entries 4, 4 and 12 give [4, 4, 12], keeping
         * the duplicate and the input order.
         */
        public Builder addElementDrugs(int element) {
            if(!this.hasDrugs) {
                this.hasDrugs = true;
            }
            this.drugs.add(element);
            return this;
        }

        public Builder setIxns(ArrayList<Integer> ixns) {
            if(!this.hasIxns) {
                this.hasIxns = true;
            }
            this.ixns = ixns;
            return this;
        }

        public Builder addElementIxns(int element) {
            if(!this.hasIxns) {
                this.hasIxns = true;
            }
            this.ixns.add(element);
            return this;
        }

        public Group build() {
            return new Group(this);
        }
    }

    private static final int fieldNumberDrugs = 1;
    private final ArrayList<Integer> drugs;
    private static final int fieldNumberIxns = 2;
    private final ArrayList<Integer> ixns;

    /**
     * Performs no checks. Both lists are shared by reference with the builder and with anyone
     * holding a getter's result.
     */
    private Group(Builder builder) {
        this.drugs = builder.drugs;
        this.ixns = builder.ixns;
    }

    public ArrayList<Integer> getDrugs() {
        return this.drugs;
    }

    public ArrayList<Integer> getIxns() {
        return this.ixns;
    }

    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "drugs = " + this.drugs + "   ";
        retValue += "ixns = " + this.ixns + "   ";
        retValue += ")";
        return retValue;
    }

    public int computeSize() {
        int totalSize = 0;
        totalSize += computeNestedMessageSize();
        return totalSize;
    }

    private int computeNestedMessageSize() {
        int totalSize = 0;
        return totalSize;
    }

    public void writeFields(OutputWriter output) throws IOException {
    }

    /**
     * Loops while the reader returns positive field numbers. Numbers the switch does not handle
     * have their content read by getPreviousTagDataTypeAndReadContent, so the next number comes
     * from the following field.
     */
    static Group parseFields(InputReader input) throws IOException {
        int fieldNumber = getNextFieldNumber(input);
        Builder builder = Group.newBuilder();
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
     * Returns false without reading anything when the number is neither 1 nor 2.
     */
    static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
        boolean found = true;
        switch(fieldNumber) {
            case fieldNumberDrugs: 
                builder.addElementDrugs(input.readInt(fieldNumber));
                break;
            case fieldNumberIxns: 
                builder.addElementIxns(input.readInt(fieldNumber));
                break;
            default: 
                found = false;
                break;
        }
        return found;
    }
    /**
     * Static, so a handler set through setUnknownTagHandler applies to every Group parse that
     * starts afterward.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        Group.unknownTagHandler = unknownTagHandler;
    }
    public static Group parseFrom(byte[] data) throws IOException {
        InputReader reader = new InputReader(data, unknownTagHandler);
        return parseFields(reader);
    }
    public static Group parseFrom(InputStream inputStream) throws IOException {
        InputReader reader = new InputReader(inputStream, unknownTagHandler);
        return parseFields(reader);
    }
    /**
     * Reads a length prefix and limits parsing to that many bytes, leaving any bytes after them in
     * the stream.
     */
    public static Group parseDelimitedFrom(InputStream inputStream) throws IOException {
        int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream input = new DelimitedInputStream(inputStream, size);
        InputReader reader = new InputReader(input, unknownTagHandler);
        return parseFields(reader);
    }
}
