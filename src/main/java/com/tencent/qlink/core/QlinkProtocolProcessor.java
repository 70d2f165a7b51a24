/*
 * Sits between the logic processor and a nearby command channel built over the native proxy. Each
 * send method forwards to the channel and adds the local uin read from the logic processor.
 * Incoming data enters through onC2cData, is decoded by the channel, and comes back through
 * receiveCallback, which relays every command to the logic processor. start creates the channel
 * and registers the callback, and stop only unregisters it: onC2cData then drops data, while sends
 * still reach the existing channel. Request cookies come from one static counter shared by all
 * instances.
 */
package com.tencent.qlink.core;

import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qphone.base.util.QLog;

import java.util.ArrayList;

public class QlinkProtocolProcessor {

    /**
     * C2C通道命令回调接口
     */
    public interface IOnReceiveCallback {
        /**
         * Addresses arrive as int and ports as short, the same types the send methods take. A
         * short holds ports only up to 32767, so higher port numbers show up negative.
         */
        void onRecvAutoDiscoverInfo(int fromIP, short fromPort, long uin, String nick, int pairKey, int mode, int appType, long cookie);

        void onRecvDisposeUserCmd(int fromIP, short fromPort, long uin, String nick, int pairKey, int event, int newPairKey, long cookie);

        void onRecvConnectContactInfo(int fromIP, short fromPort, long uin, int mode, String nick, short webPort, int pairKey, long cookie);

        void onRecvConnectContactInfoRsp(int fromIP, short fromPort, long uin, int mode, String nick, short webPort, int pairKey, long cookie);

        void onRecvScanContactInfoRsp(int fromIP, short fromPort, long uin, int mode, String nick, short webPort, int pairKey, long cookie);

        void onRecvScanContactInfo(int fromIP, short fromPort, long uin, int mode, String nick, short webPort, int pairKey, int appType, long cookie);

        void onRecvAutoDiscoverInfoRsp(int fromIP, short fromPort, long uin, int mode, String nick, int pairKey, long cookie);

        void onRecvDisposeUserCmdRsp(int fromIP, short fromPort, long uin, String nick, int pairKey, long cookie);

        void onRecvExitCmd(int fromIP, short fromPort, long uin, int reason);

        void onRecvNBFileSend(int fromIP, short fromPort, long uin, ArrayList<QlinkMessage.NBFileSendInfo> fileInfos, long cookie);

        void onRecvFileSync(int fromIP, short fromPort, long uin, long sessionId, int opType, int resultCode);
    }

    public interface ISendedCallback {
    }

    /**
     * Gives every callback an empty body, so a subclass overrides only what it needs.
     * receiveCallback overrides all eleven.
     */
    public static class DefaultOnReceiveCallback implements IOnReceiveCallback {

        @Override
        public void onRecvAutoDiscoverInfo(int fromIP, short fromPort, long uin, String nick, int pairKey, int mode, int appType, long cookie) {

        }

        @Override
        public void onRecvDisposeUserCmd(int fromIP, short fromPort, long uin, String nick, int pairKey, int event, int newPairKey, long cookie) {

        }

        @Override
        public void onRecvConnectContactInfo(int fromIP, short fromPort, long uin, int mode, String nick, short webPort, int pairKey, long cookie) {

        }

        @Override
        public void onRecvConnectContactInfoRsp(int fromIP, short fromPort, long uin, int mode, String nick, short webPort, int pairKey, long cookie) {

        }

        @Override
        public void onRecvScanContactInfoRsp(int fromIP, short fromPort, long uin, int mode, String nick, short webPort, int pairKey, long cookie) {

        }

        @Override
        public void onRecvScanContactInfo(int fromIP, short fromPort, long uin, int mode, String nick, short webPort, int pairKey, int appType, long cookie) {

        }

        @Override
        public void onRecvAutoDiscoverInfoRsp(int fromIP, short fromPort, long uin, int mode, String nick, int pairKey, long cookie) {

        }

        @Override
        public void onRecvDisposeUserCmdRsp(int fromIP, short fromPort, long uin, String nick, int pairKey, long cookie) {

        }

        @Override
        public void onRecvExitCmd(int fromIP, short fromPort, long uin, int reason) {

        }

        @Override
        public void onRecvNBFileSend(int fromIP, short fromPort, long uin, ArrayList<QlinkMessage.NBFileSendInfo> fileInfos, long cookie) {

        }

        @Override
        public void onRecvFileSync(int fromIP, short fromPort, long uin, long sessionId, int opType, int resultCode) {

        }
    }

    /**
     * One counter, static and therefore shared by every instance, starting at 1.
     */
    private static int cookieSeq = 1;

    /**
     * True between start and stop. It gates only incoming data in onC2cData, not the send methods.
     */
    private boolean started = false;
    /**
     * Null until the first start. Every send method checks it, and stop does not clear it.
     */
    private QlinkNearbyCmdChannel cmdChannel;
    private QlinkLogicProcessor logicProcessor;
    private QlinkJniProxy jniProxy;

    public QlinkProtocolProcessor(QlinkLogicProcessor logicProcessor, QlinkJniProxy jniProxy) {
        this.logicProcessor = logicProcessor;
        this.jniProxy = jniProxy;
    }

    /**
     * Returns the current value and then advances. After Integer.MAX_VALUE the counter wraps to
     * negative values and climbs back. For example, from -1 it returns -1, steps to 0, and moves
     * on to 1, so 0 is never handed out.
     */
    public static int nextCookie() {
        int next = cookieSeq;
        cookieSeq++;
        // 0 is skipped
        if (cookieSeq == 0) {
            cookieSeq++;
        }
        return next;
    }

    /**
     * While stopped, incoming data is logged and dropped. Otherwise the channel parses cmd and
     * content and calls the matching receiveCallback method.
     */
    public void onC2cData(int fromIP, short fromPort, int cmd, byte[] content, long cookie) {

        QlinkAppUtil.Log.debug("QlinkProtocolProcessor", QlinkAppUtil.Log.levelVerbose,
                "onC2cData fromIP[" + QlinkNetworkUtil.intToIp(fromIP) + "], fromPort[" + fromPort + "], cmd[" + cmd + "], cookie[" + cookie + "]");

        if (false == started) {
            QlinkAppUtil.Log.warn("QlinkProtocolProcessor", QlinkAppUtil.Log.levelVerbose,
                    "onC2cData: but not started");
            return;
        }

        cmdChannel.onCmdReceived(fromIP, fromPort, cmd, content, cookie);
    }

    /**
     * Like every send method here, this one returns without sending when start has never run, and
     * logs that only at develop level. The local uin is read from the logic processor on each call
     * rather than cached.
     */
    public void sendAutoDiscoverInfo(int toIP, short toPort, long uin, String nick, int pairKey, int mode, long cookie) {
        if (null == cmdChannel) {
            if (QLog.isDevelopLevel()) {
                QlinkAppUtil.Log.warn("QlinkProtocolProcessor", QlinkAppUtil.Log.levelDetail,
                        "sendAutoDiscoverInfo: but mNearbyCmdChannel is null");
            }
            return;
        }
        cmdChannel.sendAutoDiscoverInfoCmd(toIP, toPort, uin, logicProcessor.getLocalUin(), nick, pairKey, mode, cookie);
    }

    /**
     * The response carries mode before pairKey, the reverse of sendAutoDiscoverInfo's order, and
     * the channel call keeps that order.
     */
    public void sendAutoDiscoverInfoRsp(int toIP, short toPort, long uin, String nick, int mode, int pairKey, long cookie) {
        if (null == cmdChannel) {
            if (QLog.isDevelopLevel()) {
                QlinkAppUtil.Log.warn("QlinkProtocolProcessor", QlinkAppUtil.Log.levelDetail,
                        "sendAutoDiscoverInfoRsp: but mNearbyCmdChannel is null");
            }
            return;
        }
        cmdChannel.sendAutoDiscoverInfoRspCmd(toIP, toPort, uin, logicProcessor.getLocalUin(), nick, mode, pairKey, cookie);
    }

    /**
     * QlinkNormalSendProcessor calls this on each validate tick with mode 1, and the peer's reply
     * returns through onRecvConnectContactInfoRsp.
     */
    public void sendConnectContactInfo(int toIP, short toPort, long uin, String nick, int mode, short webPort, int pairKey, long cookie) {
        if (null == cmdChannel) {
            if (QLog.isDevelopLevel()) {
                QlinkAppUtil.Log.warn("QlinkProtocolProcessor", QlinkAppUtil.Log.levelDetail,
                        "sendConnectContactInfo: but mNearbyCmdChannel is null");
            }
            return;
        }
        cmdChannel.sendConnectContactInfoCmd(toIP, toPort, uin, logicProcessor.getLocalUin(), nick, mode, webPort, pairKey, cookie);
    }

    /**
     * Replies to a connect request with the same set of fields, to the given address and port.
     */
    public void sendConnectContactInfoRsp(int toIP, short toPort, long uin, String nick, int mode, short webPort, int pairKey, long cookie) {
        if (null == cmdChannel) {
            if (QLog.isDevelopLevel()) {
                QlinkAppUtil.Log.warn("QlinkProtocolProcessor", QlinkAppUtil.Log.levelDetail,
                        "sendConnectContactInfoRsp: but mNearbyCmdChannel is null");
            }
            return;
        }
        cmdChannel.sendConnectContactInfoRspCmd(toIP, toPort, uin, logicProcessor.getLocalUin(), nick, mode, webPort, pairKey, cookie);
    }

    /**
     * Goes out through the channel's scan-data command and carries the scanData string instead of
     * a nick or pair key.
     */
    public void sendDisposeUserCmd(int toIP, short toPort, long uin, String scanData, long cookie) {
        if (null == cmdChannel) {
            if (QLog.isDevelopLevel()) {
                QlinkAppUtil.Log.warn("QlinkProtocolProcessor", QlinkAppUtil.Log.levelDetail,
                        "sendDisposeUserCmd: but mNearbyCmdChannel is null");
            }
            return;
        }
        cmdChannel.sendScanDataCmd(toIP, toPort, uin, logicProcessor.getLocalUin(), scanData, cookie);
    }

    /**
     * Sends only the nick and pairKey, matching the fields onRecvDisposeUserCmdRsp receives.
     */
    public void sendDisposeUserCmdRsp(int toIP, short toPort, long uin, String nick, int pairKey, long cookie) {
        if (null == cmdChannel) {
            if (QLog.isDevelopLevel()) {
                QlinkAppUtil.Log.warn("QlinkProtocolProcessor", QlinkAppUtil.Log.levelDetail,
                        "sendDisposeUserCmdRsp: but mNearbyCmdChannel is null");
            }
            return;
        }
        cmdChannel.sendDisposeUserRspCmd(toIP, toPort, uin, logicProcessor.getLocalUin(), nick, pairKey, cookie);
    }

    /**
     * Takes no target uin, so the channel gets only the address, the local uin, the reason and the
     * cookie. restart in QlinkNormalSendProcessor calls this with reason 1 and cookie 0.
     */
    public void sendExitCmd(int toIP, short toPort, int reason, long cookie) {
        if (null == cmdChannel) {
            if (QLog.isDevelopLevel()) {
                QlinkAppUtil.Log.warn("QlinkProtocolProcessor", QlinkAppUtil.Log.levelDetail,
                        "sendExitCmd: but mNearbyCmdChannel is null");
            }
            return;
        }
        cmdChannel.sendExitCmd(toIP, toPort, logicProcessor.getLocalUin(), reason, cookie);
    }

    /**
     * The file list goes to the channel's file command with cookie 0L.
     */
    public void sendNBFileSend(int toIP, short toPort, long uin, ArrayList<QlinkMessage.NBFileSendInfo> fileInfos, Object object) {
        if (null == cmdChannel) {
            if (QLog.isDevelopLevel()) {
                QlinkAppUtil.Log.warn("QlinkProtocolProcessor", QlinkAppUtil.Log.levelDetail,
                        "sendNearbyInfoRespSecretly: but mNearbyCmdChannel is null");
            }
            return;
        }
        cmdChannel.sendFileCmd(toIP, toPort, uin, logicProcessor.getLocalUin(), fileInfos, 0L);
    }

    /**
     * sessionId, opType and resultCode go to the channel together with the local uin and the
     * cookie.
     */
    public void sendFileSyncCmd(int toIP, short toPort, long uin, long sessionId, int opType, int resultCode, long cookie) {
        if (null == cmdChannel) {
            if (QLog.isDevelopLevel()) {
                QlinkAppUtil.Log.warn("QlinkProtocolProcessor", QlinkAppUtil.Log.levelDetail,
                        "sendFileSyncCmd: but mNearbyCmdChannel is null");
            }
            return;
        }
        cmdChannel.sendFileSyncCmd(toIP, toPort, logicProcessor.getLocalUin(), sessionId, opType, resultCode, cookie);
    }

    /**
     * Has the same parameter layout as sendConnectContactInfo but goes out as the scan variant of
     * the command.
     */
    public void sendScanContactInfo(int toIP, short toPort, long uin, String nick, int mode, short webPort, int pairKey, long cookie) {
        if (null == cmdChannel) {
            if (QLog.isDevelopLevel()) {
                QlinkAppUtil.Log.warn("QlinkProtocolProcessor", QlinkAppUtil.Log.levelDetail,
                        "sendScanContactInfo: but mNearbyCmdChannel is null");
            }
            return;
        }
        cmdChannel.sendScanContactInfoCmd(toIP, toPort, uin, logicProcessor.getLocalUin(), nick, mode, webPort, pairKey, cookie);
    }

    /**
     * Replies to a scan request using the same field layout as the connect response.
     */
    public void sendScanContactInfoRsp(int toIP, short toPort, long uin, String nick, int mode, short webPort, int pairKey, long cookie) {
        if (null == cmdChannel) {
            if (QLog.isDevelopLevel()) {
                QlinkAppUtil.Log.warn("QlinkProtocolProcessor", QlinkAppUtil.Log.levelDetail,
                        "sendScanContactInfoRsp: but mNearbyCmdChannel is null");
            }
            return;
        }
        cmdChannel.sendScanContactInfoRspCmd(toIP, toPort, uin, logicProcessor.getLocalUin(), nick, mode, webPort, pairKey, cookie);
    }

    /**
     * Repeated calls do nothing while started. A start after stop builds a new channel over the
     * same native proxy and registers the callback on it, replacing the old channel reference.
     */
    public void start() {
        if (started) {
            return;
        }

        cmdChannel = new QlinkNearbyCmdChannel(jniProxy);
        cmdChannel.addReceiveCallback(receiveCallback);

        started = true;
    }

    /**
     * Unregisters from the current channel and clears started, but keeps cmdChannel, so the send
     * methods stay usable.
     */
    public void stop() {
        if (false == started) {
            return;
        }
        cmdChannel.removeReceiveCallback(receiveCallback);
        started = false;
    }

    /**
     * Forwards each decoded command unchanged to the logic processor. NBFileSend is delivered as
     * onRecvFileList, and every other callback keeps its name.
     */
    IOnReceiveCallback receiveCallback = new DefaultOnReceiveCallback() {

        @Override
        public void onRecvAutoDiscoverInfo(int fromIP, short fromPort, long uin, String nick, int pairKey, int mode, int appType, long cookie) {
            logicProcessor.onRecvAutoDiscoverInfo(fromIP, fromPort, uin, nick, pairKey, mode, appType, cookie);
        }

        @Override
        public void onRecvDisposeUserCmd(int fromIP, short fromPort, long uin, String nick, int pairKey, int event, int newPairKey, long cookie) {
            logicProcessor.onRecvDisposeUserCmd(fromIP, fromPort, uin, nick, pairKey, event, newPairKey, cookie);
        }

        @Override
        public void onRecvConnectContactInfo(int fromIP, short fromPort, long uin, int mode, String nick, short webPort, int pairKey, long cookie) {
            logicProcessor.onRecvConnectContactInfo(fromIP, fromPort, uin, mode, nick, webPort, pairKey, cookie);
        }

        @Override
        public void onRecvConnectContactInfoRsp(int fromIP, short fromPort, long uin, int mode, String nick, short webPort, int pairKey, long cookie) {
            logicProcessor.onRecvConnectContactInfoRsp(fromIP, fromPort, uin, mode, nick, webPort, pairKey, cookie);
        }

        @Override
        public void onRecvScanContactInfoRsp(int fromIP, short fromPort, long uin, int mode, String nick, short webPort, int pairKey, long cookie) {
            logicProcessor.onRecvScanContactInfoRsp(fromIP, fromPort, uin, mode, nick, webPort, pairKey, cookie);
        }

        @Override
        public void onRecvScanContactInfo(int fromIP, short fromPort, long uin, int mode, String nick, short webPort, int pairKey, int appType, long cookie) {
            logicProcessor.onRecvScanContactInfo(fromIP, fromPort, uin, mode, nick, webPort, pairKey, appType, cookie);
        }

        @Override
        public void onRecvAutoDiscoverInfoRsp(int fromIP, short fromPort, long uin, int mode, String nick, int pairKey,
                                              long cookie) {
            logicProcessor.onRecvAutoDiscoverInfoRsp(fromIP, fromPort, uin, mode, nick, pairKey, cookie);
        }

        @Override
        public void onRecvDisposeUserCmdRsp(int fromIP, short fromPort, long uin, String nick, int pairKey, long cookie) {
            logicProcessor.onRecvDisposeUserCmdRsp(fromIP, fromPort, uin, nick, pairKey, cookie);
        }

        @Override
        public void onRecvExitCmd(int fromIP, short fromPort, long uin, int reason) {
            logicProcessor.onRecvExitCmd(fromIP, fromPort, uin, reason);
        }

        @Override
        public void onRecvNBFileSend(int fromIP, short fromPort, long uin, ArrayList<QlinkMessage.NBFileSendInfo> fileInfos, long cookie) {
            logicProcessor.onRecvFileList(fromIP, fromPort, uin, fileInfos, cookie);
        }

        @Override
        public void onRecvFileSync(int fromIP, short fromPort, long uin, long sessionId,
                                   int opType, int resultCode) {

            logicProcessor.onRecvFileSync(fromIP, fromPort, uin, sessionId, opType, resultCode);
        }

    };
}
