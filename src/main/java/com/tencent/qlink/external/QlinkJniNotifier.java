/*
 * Forwards each transport callback, arguments unchanged, to the processor method of the same name.
 * Every method but onWebServerStarted captures its final arguments in a Runnable and passes it to
 * post rather than calling the processor directly.
 */
package com.tencent.qlink.external;

import com.tencent.qlink.core.QlinkBaseProcessor;
import com.tencent.qlink.engine.QlinkLogicEngine;

/**
 * Hands the transport's events to the processor that started it. Each event is posted to the
 * engine thread, so processor state is only touched there; with no engine running it is
 * delivered on the transport's own thread.
 */
public class QlinkJniNotifier {

    /**
     * Final, so every event of this notifier goes to the same processor for its whole life.
     */
    private final QlinkBaseProcessor processor;

    public QlinkJniNotifier(QlinkBaseProcessor processor) {
        this.processor = processor;
    }

    private static void post(Runnable task) {
        // postTask returning false sends the task down the inline path, so an event is run either
        // way and never discarded here.
        if (!QlinkLogicEngine.postTask(task)) {
            task.run();
        }
    }

    /**
     * The web server is listening; file and avatar URLs carry this port.
     */
    public void onWebServerStarted(short webPort) {
        // Not posted: QlinkJniProxy.start calls this while still holding its lock, so setWebPort
        // runs on the starting thread before start returns.
        processor.setWebPort(webPort);
    }

    /**
     * A command datagram arrived, with the sender's address and cookie.
     */
    public void onRecvCmdData(final int fromIp, final short fromPort, final int cmd, final byte[] data,
        final long cookie) {
        post(new Runnable() {
            @Override
            public void run() {
                // data is the body array the proxy allocates for this datagram alone, so it is
                // still intact when the task runs later.
                processor.onRecvCmdData(fromIp, fromPort, cmd, data, cookie);
            }
        });
    }

    public void onSendData(final boolean success, final long seq) {
        post(new Runnable() {
            @Override
            public void run() {
                // success is false when the proxy could not send the datagram; seq is the value
                // the caller gave sendData.
                processor.onSendData(success, seq);
            }
        });
    }

    /**
     * A peer asked the web server for a URL ("/?..."); it waits for acceptFile or refuseFile.
     */
    public void onFileRequest(final int fromIp, final int fromPort, final String url, final long requestId) {
        post(new Runnable() {
            @Override
            public void run() {
                // requestId keys the proxy's waiting connection; an answer given after the proxy's
                // one-minute wait, or a second answer, finds no entry and returns false.
                processor.onFileRequest(fromIp, fromPort, url, requestId);
            }
        });
    }

    public void onRecvStart(final String url, final long total, final long speed, final long taskId) {
        post(new Runnable() {
            @Override
            public void run() {
                // Coming from QlinkJniProxy, total is -1 when the peer sent no length, and speed
                // is always 0.
                processor.onRecvStart(url, total, speed, taskId);
            }
        });
    }

    public void onRecvProgress(final String url, final long transferred, final long total, final int count,
        final long has, final int speed, final int extra, final long taskId) {
        post(new Runnable() {
            @Override
            public void run() {
                // Coming from QlinkJniProxy, count, has and extra are always 0, and these events
                // come only when the total is known.
                processor.onRecvProgress(url, transferred, total, count, has, speed, extra, taskId);
            }
        });
    }

    /**
     * A fetch ended; error 4 means the disk is full.
     */
    public void onRecvDone(final boolean success, final int error, final String url, final String path,
        final int speed, final int extra, final long taskId) {
        post(new Runnable() {
            @Override
            public void run() {
                processor.onRecvDone(success, error, url, path, speed, extra, taskId);
            }
        });
    }

    public void onSendProgress(final String path, final long transferred, final long total, final int count,
        final long has, final int speed, final int extra, final long taskId) {
        post(new Runnable() {
            @Override
            public void run() {
                processor.onSendProgress(path, transferred, total, count, has, speed, extra, taskId);
            }
        });
    }

    public void onSendDone(final boolean success, final int error, final String path, final int speed,
        final int extra, final long taskId) {
        post(new Runnable() {
            @Override
            public void run() {
                processor.onSendDone(success, error, path, speed, extra, taskId);
            }
        });
    }
}
