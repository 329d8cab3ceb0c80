// Replacement for protobuf-javame (not served), written from its callers: the protobuf wire format
// as the generated messages in cache/ and utils/proto/ use it.
package net.jarlehansen.protobuf.javame;

import java.io.IOException;

import net.jarlehansen.protobuf.javame.output.OutputWriter;

public abstract class AbstractOutputWriter {
    public abstract int computeSize();

    public abstract void writeFields(OutputWriter output) throws IOException;
}
