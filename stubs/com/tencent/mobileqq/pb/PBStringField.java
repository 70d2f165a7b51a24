// Stands in for the host app's protobuf-micro runtime: a string field (UTF-8 on the wire).
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;

/**
 * Holds one string, empty until set; null is written as an empty string.
 */
public final class PBStringField extends PBField {

    private String value = "";

    public String get() {
        return value;
    }

    public void set(String value) {
        this.value = value;
        hasFlag = true;
    }

    @Override
    int wireType() {
        return WireFormat.WIRETYPE_LENGTH_DELIMITED;
    }

    @Override
    void writeTo(CodedOutputStream out, int fieldNumber) throws IOException {
        out.writeString(fieldNumber, value == null ? "" : value);
    }

    @Override
    void readFrom(CodedInputStream in) throws IOException {
        set(in.readString());
    }

    @Override
    void clear() {
        value = "";
        hasFlag = false;
    }
}
