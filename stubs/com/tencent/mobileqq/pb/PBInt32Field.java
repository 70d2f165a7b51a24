// Stands in for the host app's protobuf-micro runtime: an int32 field.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;

/**
 * Holds one int32 varint; once set, even a zero value is written.
 */
public final class PBInt32Field extends PBField {

    private int value;

    public int get() {
        return value;
    }

    public void set(int value) {
        this.value = value;
        hasFlag = true;
    }

    @Override
    int wireType() {
        return WireFormat.WIRETYPE_VARINT;
    }

    @Override
    void writeTo(CodedOutputStream out, int fieldNumber) throws IOException {
        out.writeInt32(fieldNumber, value);
    }

    @Override
    void readFrom(CodedInputStream in) throws IOException {
        set(in.readInt32());
    }

    @Override
    void clear() {
        value = 0;
        hasFlag = false;
    }
}
