/*
 * Test double for QlinkLogicProcessor built with a dynamic proxy. The core tests share it to
 * assert which callbacks a component made, with which arguments and in what order.
 */
package com.tencent.qlink.core;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A QlinkLogicProcessor for account localUin that records each call of an on… callback as its
 * name followed by its arguments, and answers every other call with its type's default.
 */
final class QlinkProcessorRecorder {

    static QlinkLogicProcessor record(final Collection<List<Object>> calls, final long localUin) {
        return (QlinkLogicProcessor) Proxy.newProxyInstance(QlinkLogicProcessor.class.getClassLoader(),
                new Class<?>[] {QlinkLogicProcessor.class}, (proxy, method, args) -> {
                    // getLocalUin answers localUin, so the component under test knows its own
                    // account.
                    if (method.getName().equals("getLocalUin")) {
                        return localUin;
                    }
                    // Each recorded call is the method name followed by its arguments in order,
                    // matching the List.of(name, args…) shapes the tests compare against.
                    if (method.getName().startsWith("on")) {
                        List<Object> call = new ArrayList<>();
                        call.add(method.getName());
                        call.addAll(Arrays.asList(args));
                        // calls can be a plain list or a blocking queue, so tests whose callbacks
                        // come from other threads can wait with take or poll.
                        calls.add(call);
                    }
                    Class<?> type = method.getReturnType();
                    // A one-element array of a primitive type starts at that type's zero. This
                    // returns 0, false or '\0' boxed for primitives, and null for objects and
                    // void.
                    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
    }
}
