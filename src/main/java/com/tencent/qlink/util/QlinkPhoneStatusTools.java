/*
 * Declares a class with no members.
 */
package com.tencent.qlink.util;

public class QlinkPhoneStatusTools {
}
