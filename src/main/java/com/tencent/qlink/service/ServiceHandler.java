package com.tencent.qlink.service;

/**
 * Target for ServiceCmd-annotated public methods. With none declared, the dispatcher registers no
 * commands.
 */
public class ServiceHandler {
}
