/*
 * Keeps the process alive while any keep lock is held and schedules its exit otherwise. start()
 * and the release of the last held lock arm a one-shot 60-second timer that calls exitProcess on
 * the app interface, and the first acquire of a lock not yet listed cancels it. Each lock keeps
 * its own count and stays listed in keepLocks from its first acquire until that count drops back
 * to zero. The proxy gets a stop notification whenever the timer is armed and a pause notification
 * when a pending timer is cancelled.
 */
package com.tencent.qlink.app;

import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class QlinkLiveManager {
    private Timer releaseTimer = null;
    private List<KeepLock> keepLocks = new ArrayList<KeepLock>();
    private QlinkAppInterface appInterface;

    public QlinkLiveManager(QlinkAppInterface appInterface) {
        this.appInterface = appInterface;
    }

    //如果有锁，就是要活下去。否则，就要退出
    private void addLock(KeepLock keepLock) {
        // Listing uses object identity, since KeepLock does not override equals, so two locks made
        // with the same name are separate entries; re-acquiring a listed lock leaves the timer
        // alone.
        if (!keepLocks.contains(keepLock)) {
            keepLocks.add(keepLock);
            stopReleaseTimer();
        }
    }

    private void removeLock(KeepLock keepLock) {
        // A lock that is still held stays listed. For example, after two acquires and one release
        // its count is 1; the second release drops it to 0, removes it, and arms the timer if no
        // other lock remains.
        if (!keepLock.isHeld()) {
            keepLocks.remove(keepLock);
            if (keepLocks.isEmpty()) {
                startReleaseTimer();
            }
        }
    }

    private void startReleaseTimer() {
        // Cancelling any earlier timer first keeps at most one exit pending, and re-arming
        // restarts the full 60 s.
        if (releaseTimer != null) {
            releaseTimer.cancel();
        }
        QlinkAppUtil.Log.debug("QlinkLiveManager", QlinkAppUtil.Log.levelVerbose, "startReleaseTimer, will exit process after 60 seconds");
        QlinkProxyForQQ.getInstance().notifyQlinkStop();
        releaseTimer = new Timer();
        TimerTask releaseTask = new TimerTask() {
            @Override
            public void run() {
                QlinkAppUtil.Log.debug("QlinkLiveManager", QlinkAppUtil.Log.levelVerbose, "exit process");
                appInterface.exitProcess();
            }
        };
        releaseTimer.schedule(releaseTask, 60000);
    }

    private void stopReleaseTimer() {
        if (releaseTimer != null) {
            releaseTimer.cancel();
            QlinkProxyForQQ.getInstance().notifyQlinkPause();
        }
        releaseTimer = null;
        QlinkAppUtil.Log.debug("QlinkLiveManager", QlinkAppUtil.Log.levelVerbose, "stopReleaseTimer, is keep lived");
    }

    public KeepLock createLock(String name) {
        return new KeepLock(name);
    }

    public class KeepLock {
        private String name;

        //默认为引用计数
        private boolean refCounted = true;
        private int keepCount = 0;

        private KeepLock(String name) {
            this.name = name;
            QlinkAppUtil.Log.debug("QlinkLiveManager", QlinkAppUtil.Log.levelVerbose, "lock[" + name + "] is created");
        }

        public void acquire() {
            // In the default counted mode each acquire adds one. In uncounted mode acquire sets
            // the count to 1, so one release frees the lock however many acquires came before.
            if (refCounted) {
                keepCount++;
            } else {
                keepCount = 1;
            }
            QlinkAppUtil.Log.debug("QlinkLiveManager", QlinkAppUtil.Log.levelVerbose, "lock[" + name + "] is acquire, KeepCount[" + keepCount + "]");
            QlinkLiveManager.this.addLock(KeepLock.this);
        }

        public boolean isHeld() {
            return keepCount != 0;
        }

        public void release() {
            // Releasing an unheld lock does nothing, so extra releases cannot arm the timer or
            // push the count below zero.
            if (keepCount == 0) {
                QlinkAppUtil.Log.debug("QlinkLiveManager", QlinkAppUtil.Log.levelVerbose, "lock[" + name + "] is unacquired, can not release");
                return;
            }

            if (refCounted) {
                keepCount--;
            } else {
                keepCount = 0;
            }

            QlinkAppUtil.Log.debug("QlinkLiveManager", QlinkAppUtil.Log.levelVerbose, "lock[" + name + "] is released, KeepCount[" + keepCount + "]");
            QlinkLiveManager.this.removeLock(KeepLock.this);
        }

        /**
         * Switching mode on a held lock keeps the current count: a counted lock at 3 switched to
         * uncounted is freed by a single release.
         */
        public void setRefCounted(boolean counted) {
            refCounted = counted;
            QlinkAppUtil.Log.debug("QlinkLiveManager", QlinkAppUtil.Log.levelVerbose, "lock[" + name + "] is RefCounted[" + refCounted + "]");
        }
    }

    public void start() {
        startReleaseTimer();
    }

}
