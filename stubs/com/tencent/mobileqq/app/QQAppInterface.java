/* Stand-in for the host app's class: where the host keeps a buddy's avatar. */
package com.tencent.mobileqq.app;

public class QQAppInterface {

    public static String getBuddyFaceFilePath(String uin) {
        return AppConstants.PATH_HEAD_HD + uin + ".png";
    }
}
