// Stands in for the host app's protobuf-micro runtime: a uint64 field (a varint, written as int64 is).
package com.tencent.mobileqq.pb;

public final class PBUInt64Field extends PBInt64Field {
}
