// Stands in for the host app's protobuf-micro runtime: bytes that are not a valid message.
package com.tencent.mobileqq.pb;

import java.io.IOException;

public class InvalidProtocolBufferMicroException extends IOException {

    public InvalidProtocolBufferMicroException(String message, Throwable cause) {
        super(message, cause);
    }
}
