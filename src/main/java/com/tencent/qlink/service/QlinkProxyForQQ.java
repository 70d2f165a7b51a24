/*
 * Forwards Qlink events to the QQ host. Each Ql2QQ method packs its arguments into a Bundle with
 * an integer event code and notifies the singleton's own observer. That observer moves to the main
 * thread and sends the event through the plugin interface as "qlink.notify", with the code under
 * "Event". Until the plugin interface has loaded, events are queued and the first one starts the
 * load. When the load listener gets an interface, a background thread drains the queue; a null
 * interface discards it. Loading passes whatever context setContext stored.
 */
package com.tencent.qlink.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mobileqq.pluginsdk.PluginInterface;
import com.tencent.mobileqq.pluginsdk.PluginInterfaceHelper;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.util.QlinkAppUtil;

import cooperation.qlink.QlAndQQInterface;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class QlinkProxyForQQ extends Observable implements QlAndQQInterface.Ql2QQ {
    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static QlinkProxyForQQ instance;

    private Context context;

    private PluginInterface pluginInterface = null;

    /**
     * True from startQQService until the load listener fires, so events arriving meanwhile only
     * queue instead of requesting a second load.
     */
    private boolean serviceStarting = false;

    /**
     * Holds the two-element event arrays built by notifyCall until the interface is available; it
     * is concurrent because the flush thread drains it while the main thread may still add to it.
     */
    private ConcurrentLinkedQueue<Object> pendingCalls = new ConcurrentLinkedQueue<>();

    private PluginInterfaceHelper.OnPluginInterfaceLoadedListener loadListener
            = new PluginInterfaceHelper.OnPluginInterfaceLoadedListener() {
        @Override
        public void onPluginInterfaceLoaded(PluginInterface iface) {
            // Reset before the result is checked, so after a failed load the next event can start
            // a fresh one.
            serviceStarting = false;
            if (iface != null) {
                pluginInterface = iface;
                QlinkAppUtil.Log.debug("QlinkProxyForQQ", QlinkAppUtil.Log.levelVerbose, "onPluginInterfaceLoaded called, QQService connected");
                flushPendingCalls();
            } else {
                QlinkAppUtil.Log.warn("QlinkProxyForQQ", QlinkAppUtil.Log.levelVerbose, "onPluginInterfaceLoaded called, but Interface is null");
                // Queued events are dropped, not retried, when no interface arrives.
                pendingCalls.clear();
            }
        }
    };

    private QqCallObserver observer = new QqCallObserver();

    private QlinkProxyForQQ() {
        // Registering the inner observer is what routes every notifyCall into dispatchCall.
        addObserver(observer);
    }

    private void enqueue(Object execItems) {
        pendingCalls.add(execItems);
    }

    public static synchronized QlinkProxyForQQ getInstance() {
        if (instance == null) {
            instance = new QlinkProxyForQQ();
        }
        return instance;
    }

    private void flushPendingCalls() {
        // Draining runs on a new thread and calls dispatchCall directly, so queued events are
        // transferred off the main thread, in queue order.
        Thread flushThread = new Thread() {
            @Override
            public void run() {
                while (!pendingCalls.isEmpty()) {
                    // poll can still return null if the queue emptied after the isEmpty check,
                    // hence the null test.
                    Object execItems = pendingCalls.poll();
                    if (execItems != null) {
                        observer.dispatchCall(execItems);
                    }
                }

            }
        };

        flushThread.setName("QlinkQQCacheCallThread");
        flushThread.start();
    }

    private void notifyCall(int method, Bundle data) {
        // Observable.notifyObservers does nothing unless the changed flag is set, and it clears
        // the flag afterwards, so this must precede every notify.
        setChanged();
        // The payload is positional: the boxed event code first, then the Bundle or null, which
        // dispatchCall unpacks in that order.
        notifyObservers(new Object[] {method, data});
    }

    private void startQQService() {
        QlinkAppUtil.Log.debug("QlinkProxyForQQ", QlinkAppUtil.Log.levelVerbose, "startQQService...");
        // Set before the request so that events arriving during the load only enqueue.
        serviceStarting = true;
        PluginInterfaceHelper.getPluginInterface(context, loadListener);
    }

    public void getUserInfo(String puin) {
        QlinkAppUtil.Log.info("QlinkProxyForQQ", QlinkAppUtil.Log.levelVerbose, "UI_LOG: getUserInfo of " + puin);
        // Sends the puin under DATA_KEY with event code 17.
        Bundle data = new Bundle();
        data.putString(QlAndQQInterface.DATA_KEY, puin);
        notifyCall(17, data);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void insertFMFile(QlAndQQInterface.InsertFMFileInfo insertFMFileInfo) {
        // The loyal observer is updated synchronously, before QQ is notified.
        QlinkAppInterface.instance.getLoyalObs().handleFileTransferSuccess(insertFMFileInfo);
        Bundle data = new Bundle();
        data.putSerializable(QlAndQQInterface.DATA_KEY, insertFMFileInfo);
        notifyCall(15, data);
    }

    @Override
    public void notifyQlinkStart() {
        QlinkAppUtil.Log.info("QlinkProxyForQQ", QlinkAppUtil.Log.levelVerbose, "nofityQlinkStart ");
        notifyCall(22, null);
    }

    @Override
    public void notifyStatusCode(int statusCode) {
        Bundle data = new Bundle();
        data.putInt(QlAndQQInterface.DATA_KEY, statusCode);
        notifyCall(16, data);
    }

    @Override
    public void notifyPeerState(int state) {
        Bundle data = new Bundle();
        data.putInt(QlAndQQInterface.DATA_KEY, state);
        notifyCall(25, data);
    }

    @Override
    public void reportAction(String actionName, int result) {
        Bundle data = new Bundle();
        data.putString("action_name", actionName);
        data.putInt(QlAndQQInterface.DATA_KEY, result);
        notifyCall(18, data);
    }

    @Override
    public void reportPerformance(String moduleName, String operationName, boolean isSuccess, long costTime, long size, HashMap<String, String> reportTable) {
        // The performance fields are wrapped in a ReportInfo and sent serialized under DATA_KEY
        // with code 19.
        QlAndQQInterface.ReportPerformanceInfo reportPerformanceInfo = new QlAndQQInterface.ReportPerformanceInfo(moduleName, operationName, isSuccess, costTime, size, reportTable);
        QlAndQQInterface.ReportInfo reportInfo = new QlAndQQInterface.ReportInfo();
        reportInfo.data = reportPerformanceInfo;
        Bundle data = new Bundle();
        data.putSerializable(QlAndQQInterface.DATA_KEY, reportInfo);
        notifyCall(19, data);
    }

    @Override
    public void notifyQlinkStop() {
        notifyCall(20, null);
    }

    @Override
    public void notifyQlinkPause() {
        notifyCall(21, null);
    }

    @Override
    public void sendBundleEvent(Bundle data) {
        Bundle body = new Bundle();
        // The caller's bundle is nested under DATA_KEY rather than merged, so its keys cannot
        // clash with "Event".
        body.putBundle(QlAndQQInterface.DATA_KEY, data);
        notifyCall(23, body);
    }

    /**
     * Sole observer of the proxy; it turns notifications into plugin transfers or queue entries.
     */
    class QqCallObserver implements Observer {

        public final void dispatchCall(Object execItems) {
            // Calls made before the QQ plugin interface is available are queued until it loads
            if (pluginInterface == null) {
                // Only the first event while unloaded triggers a load request.
                if (!serviceStarting) {
                    startQQService();
                }
                enqueue(execItems);
                return;
            }

            if (execItems == null)
                return;

            Object[] args = (Object[])execItems;
            int method = (Integer)args[0];
            Bundle data = (Bundle)args[1];

            if (QlinkAppUtil.Log.isDevelopLevel()) {
                QlinkAppUtil.Log.info("QlinkProxyForQQ", QlinkAppUtil.Log.levelVerbose, "call QQ method:" + method);
            }

            if (pluginInterface != null) {
                // For example, notifyStatusCode(5) sends Event=16 plus DATA_KEY=5, because the
                // event's bundle keys are copied in beside the code.
                Bundle callData = new Bundle();
                callData.putInt("Event", method);
                if (data != null) {
                    callData.putAll(data);
                }

                try {
                    // Exceptions from the transfer are printed and swallowed, and the event is not
                    // requeued.
                    pluginInterface.transfer("qlink.notify", callData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                QlinkAppUtil.Log.error("QlinkProxyForQQ", QlinkAppUtil.Log.levelVerbose, "dispatchCall: but mPluginInterface is null event:" + method);
            }
        }

        @Override
        public final void update(Observable observable, final Object arg) {
            Looper mainLooper = Looper.getMainLooper();
            // Called off the main thread, the dispatch is posted to the main looper; on the main
            // thread it runs inline.
            if ((Thread.currentThread() != mainLooper.getThread())) {
                Handler mainHandleer = new Handler(mainLooper);
                mainHandleer.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchCall(arg);
                    }
                });
            } else {
                dispatchCall(arg);
            }
        }
    }
}
