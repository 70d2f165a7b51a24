/*
 * Runs one swappable transfer processor at a time on a dedicated handler thread and relays its
 * events to observers. The start methods replace the processor field on the caller thread and post
 * its start to the work handler. Most other calls are posted too and read the field again when
 * they run, since a stop on the caller thread may have cleared it in between. Events go out as
 * {code, argument array} pairs, and addObserver keeps delivery in registration order. The class
 * also saves and restores the Wi-Fi and mobile-data state around a session, runs a once-per-second
 * pre-scan timer, and builds the parameter maps for performance reports.
 */
package com.tencent.qlink.engine;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.app.QlinkLiveManager;
import com.tencent.qlink.core.QlinkAutoDiscoverProcessor;
import com.tencent.qlink.core.QlinkCreateAPSendProcessor;
import com.tencent.qlink.core.QlinkLogicProcessor;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.core.QlinkNetworkMgr;
import com.tencent.qlink.core.QlinkRecvFromAndroidProcessor;
import com.tencent.qlink.core.QlinkRecvFromIosProcessor;
import com.tencent.qlink.core.QlinkWifiSupplicant;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qphone.base.util.BaseApplication;

import cooperation.qlink.QlAndQQInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class QlinkLogicEngine extends Observable {

    private static final String TAG = "QlinkLogicEngine";
    /**是否是移动数据*/
    private boolean mobileDataEnabled = false;
    /**WIFI是否打开*/
    private boolean wifiEnabled = false;
    /**
     * SSID saved by storeCurNetworkInfo; restoreNetworkInfo and the restore timer use it to rejoin
     * that network.
     */
    private String wifiSsid;

    /**
     * Created and cancelled only through the synchronized startRestoreTimer and
     * cancelRestoreTimer, which are also reached from the timer's own thread.
     */
    private Timer restoreTimer;

    public static int CONNECT_TIMEOUT = 5000;
    public static int MAX_RETRY = 2;
    public static int RETRY_INTERVAL = 1000;

    public static int VALIDATE_TRY = 15;
    public static int SCAN_INTERVAL = 1000;

    public static int MAX_SCAN_COUNT = 15;
    public static int CONN_KEEP_PERIOD = 2000;
    public static int CONN_KEEP_MAX_COUNT = 2;
    public static int WIFI_CONNECT_TIMEOUT_SEC = 50;

    /**
     * Set by restoreNetworkInfo and cleared by the restore timer about 8 s later. While it is
     * true, storeCurNetworkInfo keeps the saved state, so the state being restored cannot
     * overwrite it.
     */
    private boolean restoring = false;
    /**
     * Once enableWifi returns true, the restore timer stops retrying for the rest of its run.
     */
    private boolean wifiEnableSucceeded = false;

    private HandlerThread engineThread;
    /**
     * Static, so each new engine's constructor replaces it for every instance and for postTask,
     * removeTask and getHandler.
     */
    private static Handler workHandler;

    private QlinkAppInterface appInterface;

    /**
     * Written on the caller thread and read by posted runnables, which check it for null again
     * because stopProcessor may clear it before they run.
     */
    private QlinkLogicProcessor processor;
    /**
     * Only touched inside runnables on the work thread, so startPreScan and stopPreScan run in the
     * order they were called.
     */
    private Timer preScanTimer;

    /**
     * Returns null until the first engine has been constructed.
     */
    public static Handler getHandler() {
        return workHandler;
    }

    /** The observers, newest first; see addObserver. */
    private final ArrayList<Observer> observers = new ArrayList<Observer>();

    /**
     * Observable calls the newest observer first. Re-adding all of them newest first makes each
     * event reach the observers in the order they were added, so QlinkLoyalObs (added with the
     * runtime) has set the work state before the pages' listeners read it, e.g. 33 on a disconnect.
     */
    @Override
    public synchronized void addObserver(Observer observer) {
        // Adding an observer that is already registered does nothing, so it never gets a second
        // slot.
        if (!observers.contains(observer)) {
            observers.add(0, observer);
            // Observable ignores an observer it already holds, so existing entries would keep
            // their slots without this clear. For example, adding A gives [A]; adding B rebuilds
            // as [B, A], and notifyObservers walks from the end, so A is notified before B.
            deleteObservers();
            for (Observer added : observers) {
                super.addObserver(added);
            }
        }
    }

    @Override
    public synchronized void deleteObserver(Observer observer) {
        // Removes the observer from the local list too, so a later addObserver rebuild does not
        // register it again.
        observers.remove(observer);
        super.deleteObserver(observer);
    }

    /**
     * Starts the work thread and binds the shared handler to its looper before any posting method
     * can be used.
     */
    public QlinkLogicEngine(QlinkAppInterface appInterface) {
        this.appInterface = appInterface;
        engineThread = new HandlerThread("QlinEngineThread");
        engineThread.start();
        workHandler = new Handler(engineThread.getLooper());
    }

    /**
     * The lock held for the current processor; startProcessor replaces it and stopProcessor
     * releases it.
     */
    private QlinkLiveManager.KeepLock keepLock;

    /**
     * Acquires the keep lock on the caller thread before queueing the start; stopProcessor
     * releases it. A lock still held over a stopForPeer hand-off is released once the new one holds.
     */
    private void startProcessor(final int pairKey, final String ssid, final String apCliperKey) {
        // The new lock is acquired before the old one is released, so the hand-off never leaves a
        // gap with no lock held.
        final QlinkLiveManager.KeepLock lastLock = keepLock;
        keepLock = appInterface.getLiveManager().createLock(QlinkLogicEngine.class.getSimpleName());
        keepLock.acquire();
        if (null != lastLock) {
            lastLock.release();
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "start...." +
						" pairKey=" + pairKey +
						" ssid=" + ssid +
						" apCliperKey=" + apCliperKey);
                // Reads the field when the runnable runs, so it starts whichever processor is
                // current at that moment, or logs if a stop has cleared it.
                if (null != processor) {
                    processor.setPairKey(pairKey);
                    processor.setSsid(ssid);
                    // Every caller in this class passes null for apCliperKey.
                    processor.onSsidChanged(apCliperKey);
                    processor.start();

                } else {
                    QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "start but mQlinkLogicProcessor is null, maybe stop");
                }
            }
        });
    }

    private synchronized void startRestoreTimer() {
        // restoring timer
        cancelRestoreTimer();
        restoreTimer = new Timer();
        // The task first runs after 2 s and then every 2 s.
        restoreTimer.schedule(new TimerTask() {

            int runCount = 0;
            @Override
            public void run() {
                QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose,
                        "RestoringTimer: WifiEnabled[" + wifiEnabled + "]" +
                        ", WifiSsid[" + wifiSsid + "]" +
                        ", enableWifiSuc[" + wifiEnableSucceeded + "]" +
                        " runCount[" + runCount + "]");
                // runCount goes 0→1, 1→2 and 2→3 on the runs at 2, 4 and 6 s; the run at 8 s sees
                // 3 > 2, cancels the timer and clears restoring. That allows at most three
                // re-enable attempts.
                if (runCount > 2) {
                    cancelRestoreTimer();
                    QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "storeCurNetworkInfo: mRestoring end");
                    restoring = false;

                    return;
                }
                runCount++;

                if ( !wifiEnableSucceeded) {

                    // Retries only if Wi-Fi was on when the state was saved and an SSID was known.
                    if ( wifiEnabled && wifiSsid != null) {
                        if ( QlinkWifiSupplicant.enableWifi(wifiSsid)) {
                            wifiEnableSucceeded = true;
                        }
                    }
                }
            }
        }, 2000L, 2000L);
    }

    private synchronized void cancelRestoreTimer() {
        if ( null != restoreTimer) {
            restoreTimer.cancel();
            restoreTimer = null;
        }
    }

    /**
     * With no processor, this falls back to a fresh create-AP processor with a new keep lock.
     * Otherwise it posts a restart of the current processor with the new key and SSID, and the
     * keep lock is left as it is.
     */
    public void startEngine(final int pairKey, final String ssid) {
        if (null == processor) {
            startForCreateAp(pairKey, ssid);
            return;
        }

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "start...." +
                        " pairKey=" + pairKey +
                        " ssid=" + ssid );
                if (null != processor) {
                    processor.setPairKey(pairKey);
                    processor.setSsid(ssid);
                    processor.restart();

                } else {
                    QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "start but mQlinkLogicProcessor is null, maybe stop");
                }
            }
        });
    }

    public void recordUserNetworkInfo() {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "recordUserCurNetworkInfo");

        // The snapshot is taken on the work thread, after any work already queued there.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                storeCurNetworkInfo();
            }
        });
    }

    /**
     * 恢复WIFI信息
     */
    public void restoreNetworkInfo() {
        // Mobile data is only switched back on here, never off. Wi-Fi is rejoined to the saved
        // SSID, or turned off if it was off when saved.
        if (this.mobileDataEnabled) {
            QlinkNetworkMgr.setMobileDataEnabled(BaseApplication.getContext(), true);
        }
        if (wifiEnabled) {
            if (QlinkWifiSupplicant.enableWifi(this.wifiSsid)) {
                wifiEnableSucceeded = true;
            } else {
                wifiEnableSucceeded = false;
            }
        } else {
            QlinkWifiSupplicant.disableWifi();
        }
        // Set after the immediate attempt, so storeCurNetworkInfo ignores the changes this method
        // causes until the timer clears the flag.
        restoring = true;
        startRestoreTimer();
        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose,
                "restoreCurNetworkInfo: WifiEnabled[" + wifiEnabled + "]" +
                        ", WifiSsid[" + wifiSsid + "]" +
                        ", mbMobileDataEnabled[" + mobileDataEnabled + "]");
    }

    public void pauseProcessor() {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "recordUserCurNetworkInfo");
        // Captured now rather than read in the runnable, so onTimeout reaches this processor even
        // if a stop clears the field first.
        final QlinkLogicProcessor current = this.processor;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != current) {
                    current.onTimeout();
                }
            }
        });
    }

    /**
     * Returns false when there is no processor; otherwise returns Handler.post's result, which
     * says whether the task was queued, not whether the send worked.
     */
    public boolean sendFiles(final QlAndQQInterface.SendFileInfos sendInfos) {
        if (null == processor) {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "sendFiles: mQlinkLogicProcessor is null");
            return false;
        }

        return workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != processor) {
                    processor.sendFile(sendInfos);

                } else {
                    QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "sendFiles but mQlinkLogicProcessor is null, maybe stop");
                }
            }
        });
    }

    /**
     * Unlike the other start methods, this one takes no keep lock and sets no pair key or SSID; it
     * only posts start.
     */
    public void startForAutoDiscover() {
        if (null != processor) {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "startForAutoDiscover mQlinkLogicProcessor is not null, did not stop last?");
            // The old processor's stop is posted before the new processor's start, and both go
            // through the same queue, so the stop runs first.
            stopProcessor();
        }

        processor = new QlinkAutoDiscoverProcessor(this);

        workHandler.post(new Runnable() {

            @Override
            public void run() {
                if (null == processor) {
                    QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "startForAutoDiscover failed null value");
                    return;
                }
                processor.start();
            }
        });
    }

    public void startForRecvFromAndroid(int pairkey, String ssid) {
        if (null != processor) {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "startForRecvFromAndroid mQlinkLogicProcessor is not null, did not stop last?");
            stopProcessor();
        }

        // The field is replaced on the caller thread, so calls made right after this already see
        // the new processor.
        processor = new QlinkRecvFromAndroidProcessor(this);

        startProcessor(pairkey, ssid, null);
    }

    public void notifyMobileDataClosed(boolean success) {
        // Observable.notifyObservers delivers nothing unless setChanged was called first; it
        // clears the flag itself. Delivery happens synchronously on the caller's thread.
        setChanged();
        notifyObservers(new Object[] {13, new Object[] {success}});
    }

    public void notifyConnectedFailed(int errorCode) {
        setChanged();
		notifyObservers(new Object[] { 9, new Object[] { errorCode } });
	}

    /**
     * Returns false when there is no processor, or the result of Handler.post otherwise.
     */
    public boolean connect(final long peerUin) {
        if (null == processor) {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "connect: mQlinkLogicProcessor is null");
            return false;
        }

        return workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != processor) {
                    processor.connectPeer(peerUin);

                } else {
                    QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "connect but mQlinkLogicProcessor is null, maybe stop");
                }
            }
        });
    }

    public void startForRecvFromIos(int pairKey, String ssid) {
        if (null != processor) {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "startForRecvFromIos mQlinkLogicProcessor is not null, did not stop last?");
            stopProcessor();
        }

        processor = new QlinkRecvFromIosProcessor(this);

        startProcessor(pairKey, ssid, null);
    }

    public void notifyConnectAccepted(long peerUin) {
		setChanged();
		notifyObservers(new Object[] { 6, new Object[] { peerUin } });
	}

    public void startForCreateAp(int pairKey, String ssid) {
        if (null != processor) {
            stopProcessor();
        }

        processor = new QlinkCreateAPSendProcessor(this);

        startProcessor(pairKey, ssid, null);
    }

    /**
     * On success, sends code 3 with the SSID; on failure, sends code 4 with the error code.
     */
    public void notifyCreateApResult(boolean success, String ssid, int errorcode) {
		setChanged();
		if (success) {
			notifyObservers(new Object[] { 3, new Object[] { ssid } });
		} else {
			notifyObservers(new Object[] { 4, new Object[] { errorcode } });
		}
	}

    public void startPreScan() {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "startPreScan");
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // Once the timer exists, repeated calls do nothing until stopPreScan clears it.
                if (null != preScanTimer) {
                    return;
                }
                QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "setPreScanTimer");

                // Wi-Fi is switched on first. The timer then runs at once and every 1000 ms after,
                // and each run skips the scan while Wi-Fi is not yet enabled.
                QlinkWifiSupplicant.setWifiEnabled(true);

                preScanTimer = new Timer();
                preScanTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if(QlinkWifiSupplicant.isWifiEnabled()) {
                            QlinkWifiSupplicant.startScan(BaseApplication.getContext());
                        }
                    }
                }, 0, 1000);
            }
        });
    }

    public void notifyConnectionClosed(String ssid, int reason) {
		setChanged();
		notifyObservers(new Object[] { 5, new Object[] { ssid, reason } });
	}

    /**
     * Returns null when there is no processor.
     */
    public List<QlinkMessage> getMessages() {
        return null == processor ? null : processor.getMessages();
    }

    /**
     * Returns the processor's average speed, or 0 when there is no processor.
     */
    public long getAverageSpeed() {
        return null == processor ? 0 : processor.getAveSpeed();
    }

    /**
     * Unlike sendFiles and connect, this reports nothing back; with no processor it only logs.
     */
    public void startSendFiles(final long peerUin, final String peerAddress) {
        if (null == processor) {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "startSendFiles: mQlinkLogicProcessor is null");
            return;
        }

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != processor) {
                    processor.startSendFiles(peerUin, peerAddress);

                } else {
                    QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "connect but mQlinkLogicProcessor is null, maybe stop");
                }
            }
        });

    }

    public void notifyDisconnected(long peerUin) {
		setChanged();
		notifyObservers(new Object[] { 10, new Object[] { peerUin } });
	}

    public void notifyPeerLeave(long peerUin) {
		setChanged();
		notifyObservers(new Object[] { 21, new Object[] { peerUin } });
	}

    public void notifyDisposeUser(long peerUin, int errorCode, Bundle data) {
		setChanged();
		notifyObservers(new Object[] { 15, new Object[] { peerUin, errorCode, data } });
	}

    public void stopProcessor() {
        // Captured so the posted stop reaches this processor even after a following start has
        // replaced the field.
        final QlinkLogicProcessor current = processor;
        if (null != current) {
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    current.stop();
                }
            });
        }

        if ( null != keepLock) {
            keepLock.release();
        }
        // Cleared at once on the caller thread, so getters return their fallback values, and
        // posting methods refuse or skip work, until a new processor is set.
        processor = null;
    }

    public int getProgress() {
        return null == processor ? 0 : processor.getLoopProgress();
    }

    public void notifyHeadPathChanged(long peerUin) {
		setChanged();
		notifyObservers(new Object[] { 12, new Object[] { peerUin } });
	}

    /**
     * Detaches the processor like stopProcessor, but hands it stopForNext instead of stop and
     * leaves the keep lock as it is.
     */
    public void stopForPeer(final long peerUin) {
        // The same capture as in stopProcessor, so stopForNext reaches the processor that was
        // current at this call.
        final QlinkLogicProcessor current = processor;
        if (null != current) {
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    current.stopForNext(peerUin);
                }
            });
        }

        processor = null;
    }

    public int getCompletedCount()	{
        return null == processor ? 0 : processor.getCompletedCount();
    }

    public void stopPreScan() {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "stopPreScan");
        // Posted, so it runs after any startPreScan already in the queue and cancels the timer
        // that call created.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != preScanTimer) {

                    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "cancelPreScanTimer");

                    preScanTimer.cancel();
                    preScanTimer = null;
                }
            }
        });
    }

    public void notifySessionError(int error) {
		setChanged();
		notifyObservers(new Object[] { 20, new Object[] { error } });

	}

    public String getPeerHeadPath(long peerUin) {
        return null == processor ? null : processor.getPeerHeadPath(peerUin);
    }

    public String getPeerNick(long peerUin) {
        return null == processor ? null : processor.getPeerNickByUin(peerUin);
    }

    public void notifyRecvStart() {
        setChanged();
        notifyObservers(new Object[] { 23, new Object[] {} });
    }

    /**
     * Runs on the calling thread; recordUserNetworkInfo is the path that runs it on the work
     * thread.
     */
    public void storeCurNetworkInfo() {
        if (restoring) {
            QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "storeCurNetworkInfo: mRestoring, so not store current network state"
                    + " WifiEnabled[" + wifiEnabled + "]"
                    + ", WifiSsid[" + wifiSsid + "]"
                    + ", mbMobileDataEnabled[" + mobileDataEnabled + "]");
            return;
        }

        // Overwrites all three saved values together, so a restore applies one consistent
        // snapshot.
        this.mobileDataEnabled = QlinkNetworkMgr.isMobileDataEnabled(BaseApplication.getContext());
        this.wifiEnabled = QlinkWifiSupplicant.isWifiEnabled();
        this.wifiSsid = QlinkWifiSupplicant.getCurrentSsid();

        QlinkAppUtil.Log.debug(TAG, QlinkAppUtil.Log.levelVerbose, "storeCurNetworkInfo: WifiEnabled[" + wifiEnabled + "]"
                + ", WifiSsid[" + wifiSsid + "]"
                + ", mbMobileDataEnabled[" + mobileDataEnabled + "]");
    }

    public void notifyConnected(long peerUin, String nick) {
		setChanged();
		notifyObservers(new Object[] { 22, new Object[] { peerUin, nick } });
	}

    /**
     * No null fallback here or in getPeerAppType: a processor must exist, or a
     * NullPointerException is thrown.
     */
    public int getAppType() {
        return processor.getAppType();
    }

    public int getPeerAppType(String peerUin) {
        return processor.getPeerAppType(peerUin);
    }

    /**
     * received and the message list travel together under code 11.
     */
    public void notifyMessages(boolean received, ArrayList<QlinkMessage> uiMessageList) {
		setChanged();
		notifyObservers(new Object[] { 11, new Object[] { received, uiMessageList } });
	}

    public int getPendingCount() {
        return null == processor ? 0 : processor.getPendingCount();
    }

    public void notifyBundle(Bundle data) {
		setChanged();
		notifyObservers(new Object[] { 14, new Object[] { data } });
	}

    public QlinkAppInterface getAppInterface() {
        return appInterface;
    }

    /**
     * Returns 0 when there is no processor, the same fallback as the other numeric getters.
     */
    public int getState() {
        return null == processor ? 0 : processor.getState();
    }

    public void notifyDiscovered(Set<Long> appeared) {
		setChanged();
		notifyObservers(new Object[] { 1, new Object[] { appeared } });
	}

    public long getTransferredBytes() {
        return null == processor ? 0 : processor.getTransferredSize();
    }

    public void notifyUserFound(long peerUin, String nick) {
		setChanged();
		notifyObservers(new Object[] { 17, new Object[] { peerUin, nick } });
	}

    public boolean isMobileDataEnabled() {
        return mobileDataEnabled;
    }

    public void notifyDisappeared(Set<Long> disappeared) {
		setChanged();
		notifyObservers(new Object[] { 2, new Object[] { disappeared } });
	}

    public void notifyUserLost(long peerUin, String nick) {
		setChanged();
		notifyObservers(new Object[] { 18, new Object[] { peerUin, nick } });
	}

    public void notifyConnectedSuccess() {
		setChanged();
		notifyObservers(new Object[] { 8, new Object[] {} });
	}

    public void notifyConnectedPeerBusy() {
		setChanged();
		notifyObservers(new Object[] { 7, new Object[] {} });
	}

    public void notifyWaitComeTimeout(String peerUin) {
		setChanged();
		notifyObservers(new Object[] { 19, new Object[] { peerUin } });
	}

    public boolean isWifiEnabled() {
        return wifiEnabled;
    }

    /**
     * Sends the peer IP under the param_peerUin key; every numeric and boolean value is stored as
     * a string.
     */
    public static void reportConnectWifi(String uin, String peerIP, boolean succeeded,
            int errCode, int costSeconds, boolean dataEnabled, boolean wifiEnabled) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("param_peerUin", peerIP);
        params.put("param_errcode", String.valueOf(errCode));
        params.put("param_timeused", String.valueOf(costSeconds));
        params.put("param_mdenabled", String.valueOf(dataEnabled));
        params.put("param_wifienabled", String.valueOf(wifiEnabled));
        QlinkProxyForQQ.getInstance().reportPerformance(uin, "actFileConnectWifi", succeeded, 0, 0, params);
    }

    /**
     * Same layout as reportConnectWifi, with the device id under param_peerUin and a different
     * event name.
     */
    public static void reportCreateAp(String uin, String deviceId, boolean succeeded,
            int errCode, int costSeconds, boolean dataEnabled, boolean wifiEnabled) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("param_peerUin", deviceId);
        params.put("param_errcode", String.valueOf(errCode));
        params.put("param_timeused", String.valueOf(costSeconds));
        params.put("param_mdenabled", String.valueOf(dataEnabled));
        params.put("param_wifienabled", String.valueOf(wifiEnabled));
        QlinkProxyForQQ.getInstance().reportPerformance(uin, "actFileCreateAP", succeeded, 0, 0, params);
    }

    public static void reportFileTransfer(String uin, String peerUin, int peerOs, boolean isSend, int statusCode, String fileName,
            long fileSize, String fileMd5) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("param_peerUin", peerUin);
        params.put("param_peer_os", String.valueOf(peerOs));
        params.put("param_issend", String.valueOf(isSend));
        params.put("param_status", String.valueOf(statusCode));
        params.put("param_filename", fileName);
        params.put("param_filesize", String.valueOf(fileSize));
        params.put("param_fmd5", fileMd5);
        // Counted as a success only when statusCode is 103; any other status is reported as a
        // failure.
        boolean success = (103 == statusCode);
        QlinkProxyForQQ.getInstance().reportPerformance(uin, "actFileQlinkFileTransfer", success, 0, 0, params);
    }

    public static void reportSessionEnd(String uin, String deviceId, boolean isSend, int statusCode, int errCode,
            long transferedBytes, int costSeconds, int avgSpeed) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("param_peerUin", deviceId);
        params.put("param_issend", String.valueOf(isSend));
        params.put("param_endstatus", String.valueOf(statusCode));
        params.put("param_statusreason", String.valueOf(errCode));
        params.put("param_transedsize", String.valueOf(transferedBytes));
        params.put("param_timeused", String.valueOf(costSeconds));
        params.put("param_avespeed", String.valueOf(avgSpeed));
        // A session counts as a success when its end status is 5, 6 or 7.
        boolean succeeded = (5 == statusCode ||
                7 == statusCode ||
                6 == statusCode);
        QlinkProxyForQQ.getInstance().reportPerformance(uin, "actFileQlinkSession", succeeded, 0, 0, params);
    }

    /**
     * The caller's hit flag is passed as the report's success value.
     */
    public static void reportPreConnectHit(String uin, String deviceId, boolean hit, String state, int candidatesCount) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("param_peerUin", deviceId);
        params.put("param_preConnect", state);
        params.put("param_candidatesnum", String.valueOf(candidatesCount));
        QlinkProxyForQQ.getInstance().reportPerformance(uin, "actFilePreConnectHit", hit, 0, 0, params);
    }

    /**
     * Returns false when no engine has been built yet or the task is null; otherwise returns
     * Handler.post's result.
     */
    public static boolean postTask(Runnable task) {
        return null != workHandler && null != task ? workHandler.post(task) : false;
    }

    /**
     * Removes only callbacks that are still queued; a task that is already running is not
     * affected.
     */
    public static void removeTask(Runnable task) {
        if (null != workHandler && null != task) {
            workHandler.removeCallbacks(task);
        }
    }

    public static class Event {
    }

    public static class StateReason {
    }

    public static class State {
    }

}
