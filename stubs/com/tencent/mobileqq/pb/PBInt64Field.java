// Stands in for the host app's protobuf-micro runtime: an int64 field.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;

/**
 * Holds one int64 varint, reused by PBUInt64Field; a set zero is still written.
 */
public class PBInt64Field extends PBField {

    private long value;

    public long get() {
        return value;
    }

    public void set(long value) {
        this.value = value;
        hasFlag = true;
    }

    @Override
    int wireType() {
        return WireFormat.WIRETYPE_VARINT;
    }

    @Override
    void writeTo(CodedOutputStream out, int fieldNumber) throws IOException {
        out.writeInt64(fieldNumber, value);
    }

    @Override
    void readFrom(CodedInputStream in) throws IOException {
        set(in.readInt64());
    }

    @Override
    void clear() {
        value = 0L;
        hasFlag = false;
    }
}
