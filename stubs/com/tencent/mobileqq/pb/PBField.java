// Stands in for the host app's protobuf-micro runtime: the base of every field of a message.
package com.tencent.mobileqq.pb;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public abstract class PBField {

    boolean hasFlag;

    public boolean has() {
        return hasFlag;
    }

    public void setHasFlag(boolean hasFlag) {
        this.hasFlag = hasFlag;
    }

    /** The protobuf wire type one value of this field is written with. */
    abstract int wireType();

    /** Writes the value (only called when {@link #has()}) under the given field number. */
    abstract void writeTo(CodedOutputStream out, int fieldNumber) throws IOException;

    /** Reads one value; the tag has been read already. */
    abstract void readFrom(CodedInputStream in) throws IOException;

    /** Back to the unset state. */
    abstract void clear();
}
