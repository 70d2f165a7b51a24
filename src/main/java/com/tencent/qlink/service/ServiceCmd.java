/*
 * Runtime-retained method annotation holding one command string, so the tag can be read by
 * reflection while the program runs.
 */
package com.tencent.qlink.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the host command that a ServiceHandler method serves; read by ServiceCmdDispatcher.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ServiceCmd {
    String value();
}
