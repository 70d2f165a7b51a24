// Stands in for the host app's protobuf-micro runtime: a repeated message field.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps nested messages in a list: each read builds one through its no-argument constructor and
 * appends it, writing emits one entry per element, and has() means non-empty.
 */
public final class PBRepeatMessageField<T extends MessageMicro<T>> extends PBField {

    private final Class<T> messageClass;
    private final List<T> values = new ArrayList<T>();

    public PBRepeatMessageField(Class<T> messageClass) {
        this.messageClass = messageClass;
    }

    public void add(T value) {
        values.add(value);
    }

    public T get(int index) {
        return values.get(index);
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean has() {
        return !values.isEmpty();
    }

    @Override
    int wireType() {
        return WireFormat.WIRETYPE_LENGTH_DELIMITED;
    }

    @Override
    void writeTo(CodedOutputStream out, int fieldNumber) throws IOException {
        for (T value : values) {
            out.writeByteArray(fieldNumber, value.toByteArray());
        }
    }

    @Override
    void readFrom(CodedInputStream in) throws IOException {
        T value;
        try {
            value = messageClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot create " + messageClass.getName(), e);
        }
        value.readFrom(in);
        values.add(value);
    }

    @Override
    void clear() {
        values.clear();
    }
}
