// Stands in for the host app's protobuf-micro runtime: a bytes field.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;

/**
 * Holds one bytes value, empty until set; a null value is written as zero bytes.
 */
public final class PBBytesField extends PBField {

    private ByteStringMicro value = ByteStringMicro.EMPTY;

    public ByteStringMicro get() {
        return value;
    }

    public void set(ByteStringMicro value) {
        this.value = value;
        hasFlag = true;
    }

    @Override
    int wireType() {
        return WireFormat.WIRETYPE_LENGTH_DELIMITED;
    }

    @Override
    void writeTo(CodedOutputStream out, int fieldNumber) throws IOException {
        out.writeByteArray(fieldNumber, value == null ? new byte[0] : value.toByteArray());
    }

    @Override
    void readFrom(CodedInputStream in) throws IOException {
        set(ByteStringMicro.copyFrom(in.readByteArray()));
    }

    @Override
    void clear() {
        value = ByteStringMicro.EMPTY;
        hasFlag = false;
    }
}
