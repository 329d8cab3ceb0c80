// Replacement for protobuf-javame (not served), written from its callers: the protobuf wire format
// as the generated messages in cache/ and utils/proto/ use it.
package net.jarlehansen.protobuf.javame.input.taghandler;

public final class DefaultUnknownTagHandlerImpl implements UnknownTagHandler {
    private DefaultUnknownTagHandlerImpl() {
    }

    public static DefaultUnknownTagHandlerImpl newInstance() {
        return new DefaultUnknownTagHandlerImpl();
    }

    public void unknownTag(String description) {
    }
}
