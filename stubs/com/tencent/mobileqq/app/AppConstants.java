/* Stand-in for the host app's class: the host's folders, here under the application's files folder. */
package com.tencent.mobileqq.app;

import com.tencent.qphone.base.util.BaseApplication;

public class AppConstants {

    public static final String PATH_HEAD_HD = BaseApplication.getContext().getFilesDir() + "/head/_hd/";

    public static final String PATH_SSO_HEAD_HD = BaseApplication.getContext().getFilesDir() + "/head/_sso_hd/";
}
