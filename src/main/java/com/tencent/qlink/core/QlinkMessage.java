/*
 * Holds the data for one file transfer entry and the file descriptor it carries. NBFileSendInfo
 * pairs two NBFileInfo halves, one for the sender's copy and one for the receiver's, and builds
 * both in its constructor, so its getters never dereference a null half. It also keeps the url and
 * thumbnail fields. QlinkMessage ties one descriptor to a session id and two uins and stamps its
 * creation time.
 */
package com.tencent.qlink.core;

/**
 * One message about a file between selfUin and peerUin. Progress starts at 0 and state at 104, and
 * result code, progress and state change only through setters.
 */
public class QlinkMessage {
    private long sessionId = 0;
    private long peerUin = 0;
    private long selfUin = 0;
    private int progress = 0;
    private int resultCode = 0;
    private int state = 0;
    private int msgType = 0;
    private NBFileSendInfo fileInfo = null;
    /**
     * Creation time in millis, set by the field initializer before the constructor body runs. It
     * has no setter.
     */
    private long time = System.currentTimeMillis();

    /**
     * The fields are package-private, so code in this package can set them directly without going
     * through the NBFileSendInfo setters.
     */
    public static class NBFileInfo {
        String path;
        long size;
        String name;
        String md5;
        String type;
    }

    /**
     * Only the send half has setters for name and size. The receive half exposes path, md5 and
     * type.
     */
    public static class NBFileSendInfo {
        long fileId;
        NBFileInfo sendInfo;
        NBFileInfo recvInfo;
        String url;
        String thumbMd5;
        String thumbUrl;

        public NBFileSendInfo() {
            sendInfo = new NBFileInfo();
            recvInfo = new NBFileInfo();
        }

        public String getSendPath() {
            return sendInfo.path;
        }

        public String getSendName() {
            return sendInfo.name;
        }

        public String getSendMd5() {
            return sendInfo.md5;
        }

        public long getSendSize() {
            return sendInfo.size;
        }

        public String getSendType() {
            return sendInfo.type;
        }

        public long getFileId() {
            return fileId;
        }

        public String getRecvPath() {
            return recvInfo.path;
        }

        public String getRecvMd5() {
            return recvInfo.md5;
        }

        public String getRecvType() {
            return recvInfo.type;
        }

        public void setSendPath(String sendPath) {
            sendInfo.path = sendPath;
        }

        public void setSendName(String sendName) {
            sendInfo.name = sendName;
        }

        public void setSendMd5(String sendMd5) {
            sendInfo.md5 = sendMd5;
        }

        public void setSendSize(long sendSize) {
            sendInfo.size = sendSize;
        }

        public void setSendType(String sendType) {
            sendInfo.type = sendType;
        }

        public void setFileId(long fileId) {
            this.fileId = fileId;
        }

        public void setRecvPath(String recvPath) {
            recvInfo.path = recvPath;
        }

        public void setRecvMd5(String recvMd5) {
            recvInfo.md5 = recvMd5;
        }

        public void setRecvType(String recvType) {
            recvInfo.type = recvType;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /** The thumbnail's path is kept in the receiver half's md5, where the file list reads it. */
        public String getThumbPath() {
            return recvInfo.md5;
        }

        /**
         * Writes the same field as setRecvMd5, so the thumb path and the receive md5 can never
         * hold different values.
         */
        public void setThumbPath(String thumbPath) {
            recvInfo.md5 = thumbPath;
        }

        public String getThumbMd5() {
            return thumbMd5;
        }

        public void setThumbMd5(String thumbMd5) {
            this.thumbMd5 = thumbMd5;
        }

        public String getThumbUrl() {
            return thumbUrl;
        }

        public void setThumbUrl(String thumbUrl) {
            this.thumbUrl = thumbUrl;
        }

    }

    public static class Status {
    }

    public static class ErrCode {
    }


    /**
     * fileInfo is stored as given, even if null. msgType has no setter and stays 0, and resultCode
     * starts at 0.
     */
    public QlinkMessage(long sessionId, long peerUin, NBFileSendInfo fileInfo, long selfUin) {
        this.peerUin = peerUin;
        this.selfUin = selfUin;
        this.fileInfo = fileInfo;
        this.progress = 0;
        this.state = 104;
        this.sessionId = sessionId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getTime() {
        return time;
    }

    public int getResultCode() {
        return resultCode;
    }

    public long getSelfUin() {
        return selfUin;
    }

    public int getProgress() {
        return progress;
    }

    public NBFileSendInfo getFileInfo() {
        return fileInfo;
    }

    public long getPeerUin() {
        return peerUin;
    }

    public int getState() {
        return state;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Stored as given, with no bounds check.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Replaces the initial 104 with any value, without checking its range.
     */
    public void setState(int state) {
        this.state = state;
    }
}
