/* Stand-in for the host app's class: hands the plug-in the host's interface, and the host's commands to the plug-in's QlinkService. */
package com.tencent.mobileqq.pluginsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.tencent.qphone.base.util.BaseApplication;
import com.tencent.qphone.base.util.QLog;

import cooperation.qlink.IQlinkService;
import cooperation.qlink.QlAndQQInterface;
import cooperation.qlink.QlinkAgentActivity;
import cooperation.qlink.SendMsg;
import mqq.app.Constants;

public class PluginInterfaceHelper {

    private static final String TAG = "PluginInterfaceHelper";

    public interface OnPluginInterfaceLoadedListener {
        void onPluginInterfaceLoaded(PluginInterface iface);
    }

    /** Delivers the host's interface to the listener on the main thread. */
    public static void getPluginInterface(Context context, final OnPluginInterfaceLoadedListener listener) {
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPluginInterfaceLoaded(new HostInterface(appContext));
            }
        });
    }

    /**
     * Binds the plug-in's QlinkService, hands it the command through its binder, and unbinds.
     */
    public static void sendMsgToPlugin(final Context context, final SendMsg msg) {
        Intent intent = new Intent().setClassName(context, "com.tencent.qlink.service.QlinkService");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IQlinkService service = IQlinkService.Stub.asInterface(binder);
                if (service == null) {
                    QLog.w(TAG, 1, "no QlinkService binder for " + msg.getServiceCmd());
                } else {
                    try {
                        service.sendMsg(msg);
                    } catch (RemoteException e) {
                        QLog.e(TAG, 1, "sendMsg " + msg.getServiceCmd() + " failed: " + e);
                    }
                }
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            QLog.w(TAG, 1, "cannot bind QlinkService for " + msg.getServiceCmd());
        }
    }

    /**
     * Logs the plug-in's events, keeps the files it reports as sent or received (event 15) for
     * QlinkAgentActivity, and answers its user-info request (event 17) for a uin whose nick the
     * host keeps; for another uin it sends no answer.
     */
    private static class HostInterface implements PluginInterface {

        private final Context context;

        HostInterface(Context context) {
            this.context = context;
        }

        @Override
        public Bundle transfer(String cmd, Bundle data) {
            int event = data.getInt("Event");
            QLog.i(TAG, 1, "transfer " + cmd + " event " + event + " " + data);
            if (event == 15) {
                QlAndQQInterface.InsertFMFileInfo file = (QlAndQQInterface.InsertFMFileInfo) data.getSerializable(QlAndQQInterface.DATA_KEY);
                QlinkAgentActivity.FILES.put(file.sessionId, file.filePath);
            }
            if (event == 17) {
                QlAndQQInterface.UserInfo info = new QlAndQQInterface.UserInfo();
                info.uin = data.getString(QlAndQQInterface.DATA_KEY);
                info.nick = BaseApplication.getContext().getProperty(Constants.PropertiesKey.nickName.toString() + info.uin);
                if (info.nick == null) {
                    return null;
                }
                SendMsg msg = new SendMsg("qlink.userinfo");
                msg.extraData.putSerializable(QlAndQQInterface.DATA_KEY, info);
                sendMsgToPlugin(context, msg);
            }
            return null;
        }
    }
}
