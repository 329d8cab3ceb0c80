// Replacement for protobuf-javame (not served), written from its callers: the protobuf wire format
// as the generated messages in cache/ and utils/proto/ use it.
package net.jarlehansen.protobuf.javame;

public class UninitializedMessageException extends RuntimeException {
    public UninitializedMessageException(String message) {
        super(message);
    }
}
