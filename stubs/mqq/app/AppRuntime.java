/* Stand-in for the host app's class: the runtime of a plug-in process, carrying its application and account. */
package mqq.app;

import android.os.Bundle;

import com.tencent.mobileqq.app.QQAppInterface;
import com.tencent.qphone.base.util.BaseApplication;

public abstract class AppRuntime {

    protected BaseApplication app;

    public boolean isBackground_Pause;

    public boolean isBackground_Stop;

    private String account;

    /**
     * Attaches the application and the account (uin and its nick, its avatar in the head cache)
     * and makes this the application's running runtime. The host calls it once, before onCreate.
     */
    public void init(BaseApplication app, String account, String nick) {
        this.app = app;
        this.account = account;
        app.setProperty(Constants.PropertiesKey.nickName.toString() + account, nick);
        QQAppInterface.keepOwnHead(account);
        app.setRuntime(this);
    }

    public String getAccount() {
        return account;
    }

    public long getLongAccountUin() {
        return Long.parseLong(account);
    }

    public BaseApplication getApplication() {
        return app;
    }

    protected void onCreate(Bundle bundle) {
    }

    protected void onDestroy() {
    }

    protected void onRunningBackground() {
    }

    protected void onRunningForeground() {
    }
}
