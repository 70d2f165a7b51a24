/*
 * Keeps the list of file-transfer messages for one session and the counters and timing built from
 * them, and tells the logic processor whenever the list changes. addMessages loads messages,
 * indexes them by session id and adds the ones not yet finished to the pending count and to the
 * current loop's total size. Progress, end and bulk status events then find messages by session id
 * and update them. The first move of a message into an end state lowers pendingCount and may close
 * the loop. onTransferStarted and onTransferStopped bracket transfer time, which feeds the average
 * speed and elapsed seconds.
 */
package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;

import cooperation.qlink.QlAndQQInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class QlinkMessageStore {
    /*
     * 本地消息队列
     */
    private List<QlinkMessage> messages = new LinkedList<QlinkMessage>();

    /*
     * 本地消息映射表，方便快速查询
     */
    private Map<Long, QlinkMessage> messageMap = new HashMap<Long, QlinkMessage>();

    /*
     * 待发送总数
     */
    private int pendingCount = 0;

    /*
     * 已经发送完毕总数
     */
    private int completedCount = 0;

    /*
     * 所有文件总大小
     */
    private long sumSize = 0;

    /**
     * Value supplied through setAveSpeed; getAveSpeed returns it only while at least one transfer
     * is running.
     */
    private int aveSpeed = 0;
    /**
     * Number of transfers started and not yet stopped; time is counted only while this is above
     * zero.
     */
    int transferCount = 0;
    long transferStartTime = 0;
    /**
     * Milliseconds summed over every period in which transferCount stayed above zero; getAveSpeed
     * and getSumSeconds derive from it.
     */
    long transferTotalTime = 0;

    private QlinkLogicProcessor logicProcessor = null;

    QlinkMessageStore(QlinkLogicProcessor logicProcessor) {
        this.logicProcessor = logicProcessor;
    }

    /**
     * Builds a file record from the message's peer uin as a string, session id, send and thumbnail
     * paths and time, then hands it to the proxy singleton; isSend is passed through unchanged.
     */
    public static void insertFmFileInfo(QlinkMessage msg, boolean isSend) {
        QlAndQQInterface.InsertFMFileInfo fileInfo = new QlAndQQInterface.InsertFMFileInfo(
                String.valueOf(msg.getPeerUin()),
                isSend,
                msg.getSessionId(),
                msg.getFileInfo().getSendPath(),
                msg.getFileInfo().getThumbPath(),
                msg.getTime()
        );
        QlinkProxyForQQ.getInstance().insertFMFile(fileInfo);
    }

    /**
     * Runs after each pending decrement. At zero, loopTotalSize goes to 0 so getLoopProgress
     * reports 100, and loopTransferedSize keeps the current sumSize so the next loop measures
     * progress from there.
     */
    private void checkLoopEnd() {
        QlinkAppUtil.Log.debug("QlinkMessageStore", QlinkAppUtil.Log.levelVerbose, "checkLoopEnd : mLoopTransferedSize[" + transferCount
                + "], mSumSize[" + sumSize + "]");
        if (pendingCount == 0) {
            /*
             * 待传送为0 则本轮结束
             */
            loopTotalSize = 0;
            loopTransferedSize = sumSize;
        }
    }

    /**
     * Messages already in an end state are listed but add nothing to pendingCount or
     * loopTotalSize. The listener gets true and the batch once, after every message is stored.
     */
    public void addMessages(ArrayList<QlinkMessage> msgs) {
        for (QlinkMessage msg : msgs) {
            messages.add(msg);
            // The session id is the lookup key. A later message with the same session id is still
            // added to the list, but it replaces the earlier one in the map, so only the later one
            // gets progress and end events.
            messageMap.put(msg.getSessionId(), msg);
            if (!isEndStatus(msg.getState())) {
                pendingCount++;
                loopTotalSize += msg.getFileInfo().getSendSize();
            }
        }

        logicProcessor.onFilesListed(true, msgs);
    }

    public List<QlinkMessage> getMessages() {
        return messages;
    }

    /**
     * While transfers run, the stored value is returned; otherwise the speed is sumSize per second
     * of counted time, e.g. sumSize 5000000 over 2000 ms gives 2500000, and no counted time gives
     * 0.
     */
    public int getAveSpeed() {
        QlinkAppUtil.Log.debug("QlinkMessageStore", QlinkAppUtil.Log.levelVerbose, "getAveSpeed : mTransferCount["
                + transferCount + "], mAveSpeed[" + aveSpeed + "]");
        if (transferCount != 0) {
            return aveSpeed;
        }
        if (0 == transferTotalTime) {
            return 0;
        }
        return (int) (sumSize * 1000 / transferTotalTime);
    }

    /**
     * Sum of send sizes of the messages added in a non-end state since the last loop end.
     */
    private long loopTotalSize = 0;
    /**
     * Value of sumSize when the previous loop ended; sumSize minus this is the amount moved in the
     * current loop.
     */
    private long loopTransferedSize = 0;

    /**
     * Example: snapshot 0, loop total 1000, sumSize 250 gives (250 - 0) * 100 / 1000 = 25. A zero
     * loop total, before any pending message or after a loop ends, gives 100.
     */
    public int getLoopProgress() {
        QlinkAppUtil.Log.debug("QlinkMessageStore", QlinkAppUtil.Log.levelVerbose, "getLoopProgress : mLoopTotalSize["
                + loopTotalSize + "], mSumSize[" + sumSize + "], mLoopTransferedSize[" + loopTransferedSize
                + "], mLoopTotalSize[" + loopTotalSize + "]");
        if (loopTotalSize == 0) {
            return 100;
        }
        return (int) ((sumSize - loopTransferedSize) * 100 / loopTotalSize);
    }

    /**
     * Returns null for a session id never added.
     */
    public QlinkMessage getMessage(long sessionId) {
        return messageMap.get(sessionId);
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public long getSumSize() {
        return sumSize;
    }

    /**
     * Integer division truncates, so 2999 ms gives 2.
     */
    public int getSumSeconds() {
        return (int)(transferTotalTime / 1000);
    }

    /**
     * Only messages in the end states other than 103 get the result code; their state is left as
     * it is and the listener is not called.
     */
    public void updateTransferStatus(int resultCode) {
        if (messages.size() == 0) {
            return;
        }

        for (QlinkMessage msg : messages) {
            if (116 == msg.getState()
                    || 122 == msg.getState()
                    || 123 == msg.getState()) {
                msg.setResultCode(resultCode);
            }
        }
    }

    /**
     * Only messages in the five listed states change. None of those is an end state, so each one
     * that moves to an end status lowers pendingCount and may close the loop, and a move to 103
     * also raises completedCount. The listener is called even when nothing matched.
     */
    public void updateAllStatus(int status) {
        if (messages.size() == 0) {
            return;
        }

        for (QlinkMessage msg : messages) {
            if (112 == msg.getState()
                    || 111 == msg.getState()
                    || 104 == msg.getState()
                    || 101 == msg.getState()
                    || 105 == msg.getState()) {
                // 状态由非结束变为结束时，更新计数
                if (isEndStatus(status) && !isEndStatus(msg.getState())) {
                    pendingCount--;
                    checkLoopEnd();
                    if (103 == status) {
                        completedCount++;
                    }
                }

                msg.setState(status);
            }
        }

        logicProcessor.onFilesListed(false, null);
    }

    public void setAveSpeed(int speed) {
        QlinkAppUtil.Log.debug("QlinkMessageStore", QlinkAppUtil.Log.levelVerbose, "setAveSpeed : speed[" + speed + "]");
        aveSpeed = speed;
    }

    /**
     * An unknown session id is logged and ignored; otherwise the progress value is stored without
     * checks and the listener refreshed.
     */
    public void onSendProgress(long sessionId, int progress) {
        QlinkMessage msg = getMessage(sessionId);

        if (msg == null) {
            QlinkAppUtil.Log.error("QlinkMessageStore", QlinkAppUtil.Log.levelVerbose, "[" + sessionId + "] onSendProgress. can not find msg");
            return;
        }

        msg.setProgress(progress);
        logicProcessor.onFilesListed(false, null);
    }

    /**
     * Reports a finished transfer to the engine exactly once per message: a message already in an
     * end state ignores the event, so a repeated end event cannot lower pendingCount twice.
     */
    public void onTransferEnd(long sessionId, int endStatus) {
        QlinkMessage msg = getMessage(sessionId);

        if (msg == null) {
            QlinkAppUtil.Log.error("QlinkMessageStore", QlinkAppUtil.Log.levelVerbose, "[" + sessionId + "] onSendProgress. can not find msg");
            return;
        }

        // 如果已经为结束状态，则 不再处理
        if (isEndStatus(msg.getState())) {
            return;
        }

        // cur state is not end status
        if (isEndStatus(endStatus)) {
            QlinkAppUtil.Log.debug("QlinkMessageStore", QlinkAppUtil.Log.levelVerbose, "reportFileTransfer, selfUin["
                    + logicProcessor.getLocalUin()
                    + ", peerUin["
                    + msg.getPeerUin() + "], isSend[" + logicProcessor.isSend() + "]," + " endStatus[" + endStatus + "], filename["
                    + msg.getFileInfo().getSendName() + "], filesize[" + msg.getFileInfo().getSendSize() + "], md5["
                    + msg.getFileInfo().getSendMd5() + "]");

            QlinkLogicEngine.reportFileTransfer(
                    String.valueOf(logicProcessor.getLocalUin()),
                    String.valueOf(msg.getPeerUin()),
                    logicProcessor.getAppType(),
                    logicProcessor.isSend(),
                    endStatus,
                    msg.getFileInfo().getSendName(),
                    msg.getFileInfo().getSendSize(),
                    msg.getFileInfo().getSendMd5()
            );

            pendingCount--;
            checkLoopEnd();

            if (103 == endStatus) {
                completedCount++;
            }
        }

        // A non-end endStatus is stored as well, with no report and no change to the counters.
        msg.setState(endStatus);
        logicProcessor.onFilesListed(false, null);
    }

    public void setSumSize(long sumSize) {
        this.sumSize = sumSize;
    }

    /**
     * Calls may nest: only the first start records the start time, e.g. start at 1000 ms, start
     * again, stop, stop at 4000 ms adds 3000 ms once.
     */
    public void onTransferStarted() {
        QlinkAppUtil.Log.debug("QlinkMessageStore", QlinkAppUtil.Log.levelVerbose, "transferStarted : mTransferCount["
                + transferCount + "]");
        if (transferCount == 0) {
            transferStartTime = System.currentTimeMillis();
        }
        transferCount++;
    }

    /**
     * An extra stop with no start running is ignored, so the count cannot go negative; time is
     * added only when the last running transfer stops.
     */
    public void onTransferStopped() {
        QlinkAppUtil.Log.debug("QlinkMessageStore", QlinkAppUtil.Log.levelVerbose, "transferStoped : mTransferCount["
                + transferCount + "]");
        if (transferCount == 0) {
            return;
        }
        transferCount--;

        if (transferCount == 0) {
            transferTotalTime += System.currentTimeMillis() - transferStartTime;
        }
    }

    // 结束状态：传输成功(103)或各类失败
    private boolean isEndStatus(int status) {
        // This set decides every pending and completed count change in the store, and also which
        // messages get a result code in updateTransferStatus.
        return 116 == status
                || 122 == status
                || 123 == status
                || 103 == status;
    }
}
