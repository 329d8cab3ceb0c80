/*
 * Holds one drug record, filled through its Builder and decoded from protocol buffer data by the
 * javame library. Each parse entry point wraps its input in an InputReader that carries the
 * class-wide unknown-tag handler. parseFields then passes each field number to
 * populateBuilderWithField, which sets the name or appends to one of four integer lists, and
 * finally calls build. Only the name is required; the lists grow by one element each time their
 * field appears in the input.
 */
package com.ralnotor.troposphere.utils.proto;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

public final class Drug extends AbstractOutputWriter {

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Collects values before construction; build passes them to the private Drug constructor,
     * which checks that a name was set.
     */
    public static class Builder {
        private boolean hasName;
        private String name;
        private ArrayList<Integer> groups;
        private boolean hasGroups;
        private ArrayList<Integer> trade;
        private boolean hasTrade;
        private ArrayList<Integer> canada;
        private boolean hasCanada;
        private ArrayList<Integer> compos;
        private boolean hasCompos;

        private Builder() {
            this.hasName = false;
            // Each list starts empty rather than null, so addElement calls work before any set
            // call, and an unset list reads back as empty.
            this.groups = new ArrayList<Integer>();
            this.hasGroups = false;
            this.trade = new ArrayList<Integer>();
            this.hasTrade = false;
            this.canada = new ArrayList<Integer>();
            this.hasCanada = false;
            this.compos = new ArrayList<Integer>();
            this.hasCompos = false;
        }

        /**
         * Marks the name as present even when the argument is null, so a null name still passes
         * the required-field check.
         */
        public Builder setName(String name) {
            this.hasName = true;
            this.name = name;
            return this;
        }

        /**
         * Stores the caller's list itself rather than a copy, so later addElementGroups calls
         * append into that list and the caller sees them. Passing null makes the next
         * addElementGroups throw NullPointerException. setTrade, setCanada and setCompos follow
         * the same rules.
         */
        public Builder setGroups(ArrayList<Integer> groups) {
            if(!this.hasGroups) {
                this.hasGroups = true;
            }
            this.groups = groups;
            return this;
        }

        /**
         * Parsing calls this once per field 2 in the input; two field 2 entries holding 7 and then
         * 9 give groups [7, 9], in input order, with duplicates kept.
         */
        public Builder addElementGroups(int element) {
            if(!this.hasGroups) {
                this.hasGroups = true;
            }
            this.groups.add(element);
            return this;
        }

        public Builder setTrade(ArrayList<Integer> trade) {
            if(!this.hasTrade) {
                this.hasTrade = true;
            }
            this.trade = trade;
            return this;
        }

        public Builder addElementTrade(int element) {
            if(!this.hasTrade) {
                this.hasTrade = true;
            }
            this.trade.add(element);
            return this;
        }

        public Builder setCanada(ArrayList<Integer> canada) {
            if(!this.hasCanada) {
                this.hasCanada = true;
            }
            this.canada = canada;
            return this;
        }

        public Builder addElementCanada(int element) {
            if(!this.hasCanada) {
                this.hasCanada = true;
            }
            this.canada.add(element);
            return this;
        }

        public Builder setCompos(ArrayList<Integer> compos) {
            if(!this.hasCompos) {
                this.hasCompos = true;
            }
            this.compos = compos;
            return this;
        }

        public Builder addElementCompos(int element) {
            if(!this.hasCompos) {
                this.hasCompos = true;
            }
            this.compos.add(element);
            return this;
        }

        /**
         * Throws UninitializedMessageException, from the constructor, if setName was never called.
         * Every Drug built from one builder shares that builder's lists.
         */
        public Drug build() {
            return new Drug(this);
        }
    }

    /**
     * These field numbers are what populateBuilderWithField matches on, so changing one changes
     * which input field fills which value.
     */
    private static final int fieldNumberName = 1;
    private final String name;
    private static final int fieldNumberGroups = 2;
    private final ArrayList<Integer> groups;
    private static final int fieldNumberTrade = 3;
    private final ArrayList<Integer> trade;
    private static final int fieldNumberCanada = 4;
    private final ArrayList<Integer> canada;
    private static final int fieldNumberCompos = 5;
    private final ArrayList<Integer> compos;

    /**
     * Copies list references only, so the message, its builder and anyone who called a getter all
     * share the same ArrayList objects.
     */
    private Drug(Builder builder) {
        // Example: input holding only field 3 entries leaves hasName false, so this throws instead
        // of returning a Drug.
        if(!builder.hasName) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), "
                    + " name:" + builder.hasName);
        }
        this.name = builder.name;
        this.groups = builder.groups;
        this.trade = builder.trade;
        this.canada = builder.canada;
        this.compos = builder.compos;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns the internal list; changing it changes this message.
     */
    public ArrayList<Integer> getGroups() {
        return this.groups;
    }

    public ArrayList<Integer> getTrade() {
        return this.trade;
    }

    public ArrayList<Integer> getCanada() {
        return this.canada;
    }

    public ArrayList<Integer> getCompos() {
        return this.compos;
    }

    public String toString() {
        String retValue = "";
        retValue += this.getClass().getName() + "(";
        retValue += "name = " + this.name + "   ";
        retValue += "groups = " + this.groups + "   ";
        retValue += "trade = " + this.trade + "   ";
        retValue += "canada = " + this.canada + "   ";
        retValue += "compos = " + this.compos + "   ";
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
     * Keeps reading field numbers until the reader returns one that is zero or negative, then
     * builds from everything gathered up to that point.
     */
    static Drug parseFields(InputReader input) throws IOException {
        int fieldNumber = getNextFieldNumber(input);
        Builder builder = Drug.newBuilder();
        while(fieldNumber > 0) {
            // For a field number the switch does not handle, this reads the content of the tag
            // just seen, so the reader moves past that field before the next number.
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
     * Returns true after reading a value for field numbers 1 to 5. For any other number it returns
     * false without reading anything.
     */
    static boolean populateBuilderWithField(InputReader input, Builder builder, int fieldNumber) throws IOException {
        boolean found = true;
        switch(fieldNumber) {
            case fieldNumberName: 
                // If field 1 appears more than once, the last string read wins, because setName
                // overwrites.
                builder.setName(input.readString(fieldNumber));
                break;
            case fieldNumberGroups: 
                builder.addElementGroups(input.readInt(fieldNumber));
                break;
            case fieldNumberTrade: 
                builder.addElementTrade(input.readInt(fieldNumber));
                break;
            case fieldNumberCanada: 
                builder.addElementCanada(input.readInt(fieldNumber));
                break;
            case fieldNumberCompos: 
                builder.addElementCompos(input.readInt(fieldNumber));
                break;
            default: 
                found = false;
                break;
        }
        return found;
    }
    /**
     * Static, so every Drug parse uses it. Each parse builds a new InputReader with whatever
     * handler is set at that moment.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        Drug.unknownTagHandler = unknownTagHandler;
    }
    public static Drug parseFrom(byte[] data) throws IOException {
        InputReader reader = new InputReader(data, unknownTagHandler);
        return parseFields(reader);
    }
    public static Drug parseFrom(InputStream inputStream) throws IOException {
        InputReader reader = new InputReader(inputStream, unknownTagHandler);
        return parseFields(reader);
    }
    /**
     * Reads a length prefix first and limits the reader to that many bytes, so one message can be
     * taken from a stream that holds several in a row.
     */
    public static Drug parseDelimitedFrom(InputStream inputStream) throws IOException {
        int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
        DelimitedInputStream input = new DelimitedInputStream(inputStream, size);
        InputReader reader = new InputReader(input, unknownTagHandler);
        return parseFields(reader);
    }    private int id;
    public String tradeName;

    public void setId(int id) {
    	this.id = id;
    }

    public int getId() {
		return this.id;
    }
}
