package unnamed;

import com.google.protobuf.ByteString;

/**
 * An immutable string value as written into a report: the UTF-8 bytes of a Java string. Public
 * because the CodedOutputStream that writes it lives in another package.
 */
public final class ProtoString {
    public final ByteString bytes;

    private ProtoString(ByteString bytes) {
        this.bytes = bytes;
    }

    public static ProtoString fromString(String value) {
        return new ProtoString(ByteString.copyFromUtf8(value));
    }
}
