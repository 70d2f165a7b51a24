// Stands in for the host app's protobuf-micro runtime: the base of every message.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The wire format is protobuf's own, written and read by protobuf-java's CodedOutputStream /
 * CodedInputStream.
 * <p>
 * A message declares its fields as public members ({@code PBInt32Field}, {@code PBStringField}, ...,
 * a nested message, {@code PBRepeatMessageField}) and, once per class, their field numbers:
 * <pre>
 * static final MessageMicro.FieldMap __fieldMap__ = MessageMicro.initFieldMap(
 *         new int[] {1, 2}, new String[] {"int32_type", "str_nick"}, Foo.class);
 * </pre>
 * A message used as a field of another one is itself the field: {@code has()}, {@code get()},
 * {@code set(msg)}.
 */
public abstract class MessageMicro<T extends MessageMicro<T>> extends PBField {

    private static final Map<Class<?>, FieldMap> FIELD_MAPS = new ConcurrentHashMap<Class<?>, FieldMap>();

    /** The field numbers of a message class and the members that hold them. */
    public static final class FieldMap {
        final int[] fieldNumbers;
        final Field[] fields;

        FieldMap(int[] fieldNumbers, Field[] fields) {
            this.fieldNumbers = fieldNumbers;
            this.fields = fields;
        }
    }

    /**
     * Declares the fields of {@code messageClass}: {@code names[i]} is the member that holds the
     * field with protobuf field number {@code fieldNumbers[i]} (1, 2, 3..., not the wire tag).
     */
    public static FieldMap initFieldMap(int[] fieldNumbers, String[] names, Class<?> messageClass) {
        if (fieldNumbers.length != names.length) {
            throw new IllegalArgumentException("initFieldMap: " + fieldNumbers.length + " numbers for "
                    + names.length + " names");
        }
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            try {
                fields[i] = messageClass.getDeclaredField(names[i]);
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException("initFieldMap: no field " + names[i] + " in "
                        + messageClass.getName(), e);
            }
            fields[i].setAccessible(true);
        }
        FieldMap map = new FieldMap(fieldNumbers.clone(), fields);
        FIELD_MAPS.put(messageClass, map);
        return map;
    }

    private FieldMap fieldMap() {
        FieldMap map = FIELD_MAPS.get(getClass());
        if (map == null) {
            throw new IllegalStateException(getClass().getName() + " declares no MessageMicro.initFieldMap");
        }
        return map;
    }

    private PBField fieldAt(FieldMap map, int i) {
        try {
            return (PBField) map.fields[i].get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public T get() {
        return (T) this;
    }

    /** Makes this message a copy of {@code value} and marks it present. */
    public void set(T value) {
        byte[] data = value.toByteArray();
        clear();
        try {
            mergeFrom(CodedInputStream.newInstance(data));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        hasFlag = true;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        try {
            writeFields(out);
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    public T mergeFrom(byte[] data) throws InvalidProtocolBufferMicroException {
        try {
            mergeFrom(CodedInputStream.newInstance(data));
        } catch (IOException e) {
            throw new InvalidProtocolBufferMicroException(e.getMessage(), e);
        }
        hasFlag = true;
        return (T) this;
    }

    private void writeFields(CodedOutputStream out) throws IOException {
        FieldMap map = fieldMap();
        for (int i = 0; i < map.fields.length; i++) {
            PBField field = fieldAt(map, i);
            if (field != null && field.has()) {
                field.writeTo(out, map.fieldNumbers[i]);
            }
        }
    }

    private void mergeFrom(CodedInputStream in) throws IOException {
        FieldMap map = fieldMap();
        int tag;
        while ((tag = in.readTag()) != 0) {
            int number = WireFormat.getTagFieldNumber(tag);
            PBField field = null;
            for (int i = 0; i < map.fields.length; i++) {
                if (map.fieldNumbers[i] == number) {
                    field = fieldAt(map, i);
                    break;
                }
            }
            if (field != null && field.wireType() == WireFormat.getTagWireType(tag)) {
                field.readFrom(in);
            } else if (!in.skipField(tag)) {
                break;
            }
        }
    }

    @Override
    int wireType() {
        return WireFormat.WIRETYPE_LENGTH_DELIMITED;
    }

    @Override
    void writeTo(CodedOutputStream out, int fieldNumber) throws IOException {
        out.writeByteArray(fieldNumber, toByteArray());
    }

    @Override
    void readFrom(CodedInputStream in) throws IOException {
        mergeFrom(CodedInputStream.newInstance(in.readByteArray()));
        hasFlag = true;
    }

    @Override
    void clear() {
        FieldMap map = fieldMap();
        for (int i = 0; i < map.fields.length; i++) {
            PBField field = fieldAt(map, i);
            if (field != null) {
                field.clear();
            }
        }
        hasFlag = false;
    }
}
