// Stands in for the host app's protobuf-micro runtime: an immutable string of bytes.
package com.tencent.mobileqq.pb;

import java.nio.charset.StandardCharsets;

public final class ByteStringMicro {

    public static final ByteStringMicro EMPTY = new ByteStringMicro(new byte[0]);

    private final byte[] bytes;

    private ByteStringMicro(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteStringMicro copyFrom(byte[] bytes) {
        return new ByteStringMicro(bytes.clone());
    }

    public String toStringUtf8() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }
}
