/*
 * Maps command strings to reflected handler methods. registerHandlers scans a class's public
 * methods for the ServiceCmd annotation and stores the target and method under the annotation
 * value. dispatch then looks up a command and invokes that method with a single argument.
 */
package com.tencent.qlink.service;

import android.os.Message;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;

public class ServiceCmdDispatcher {
    class CommandEntry {
        public Object target;
        public Method method;
    }

    private HashMap<String, CommandEntry> handlers = new HashMap<String, CommandEntry>();

    /**
     * A null param, an unknown command and an exception thrown by the handler all end silently;
     * every path returns null.
     */
    public Message dispatch(String cmd, Object param) {
        if (param == null) {
            return null;
        }

        CommandEntry entry = handlers.get(cmd);

        if (entry != null) {
            Method method = entry.method;
            if (method != null) {
                try {
                    method.invoke(entry.target, param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }


    // Registers every @ServiceCmd-annotated public method of handlerClass under its command name
    public void registerHandlers(Object target, Class<?> handlerClass) {

        Method[] methods = handlerClass.getMethods();

        for (Method method : methods) {
            if (method.isAnnotationPresent(ServiceCmd.class)) {
                method.setAccessible(true);
                ServiceCmd command = method.getAnnotation(ServiceCmd.class);

                CommandEntry entry = new CommandEntry();
                entry.target = target;
                entry.method = method;

                // Entries with an empty name are skipped, and a repeated name replaces the earlier
                // entry.
                if (command != null && !TextUtils.isEmpty(command.value())) {
                    handlers.put(command.value(), entry);
                }

            }
        }

    }
}
