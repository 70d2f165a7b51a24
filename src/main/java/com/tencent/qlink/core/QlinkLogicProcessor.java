/*
 * Declares one contract that mixes three kinds of calls: lifecycle and user commands, callbacks
 * for received packets and transfer events, and getters for state. The create-AP send processor in
 * this package overrides methods with these signatures and drives its state machine from the
 * packet callbacks.
 */
package com.tencent.qlink.core;

import android.os.Bundle;

import cooperation.qlink.QlAndQQInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In packet callbacks, fromIp is the sender's IPv4 address packed in an int and fromPort is a
 * short. pairKey and session echo values taken from the packet.
 */
public interface QlinkLogicProcessor {

    void setAuthState(short authState);

    void setWebPort(short webPort);

    void onRecvProgress(String url, long transferred, long total, int count,
                        long has, int speed, int extra, long taskId);

    String getPeerNickByUin(long uin);

    void onPeersAdded(Set<Long> uins);

    /**
     * In the create-AP processor this enters state 2 and keeps resending until a response arrives
     * or the retry limit passes.
     */
    void connectPeer(long uin);

    /**
     * The create-AP processor sets 1 when the peer exits, 3 when the access point closes, 4 when
     * hotspot creation fails, and the given reason on a disconnect.
     */
    int getLastError();

    short getPort();

    void setPairKey(int pairKey);

    void restart();

    void onRecvCmdData(int fromIp, short fromPort, int cmd, byte[] data, long cookie);

    void stopForNext(long nextUin);

    void onCloseMobileData(boolean bSuccess);

    void onPeersLeft(Set<Long> uins);

    void onRecvDone(boolean bSuccess, int errCode, String url, String path,
                    int speed, int extra, long taskId);

    void onFileRequest(int fromIp, int fromPort, String url, long requestId);

    void onTimeout();

    void onSendData(boolean bSuccess, long seq);

    void onNoSpace(Bundle bundle);

    void sendFile(QlAndQQInterface.SendFileInfos fileInfos);

    String getPeerHeadPath(long uin);

    int getAveSpeed();

    void setSsid(String ssid);

    void onRecvStart(String url, long total, long speed, long taskId);

    int getPendingCount();

    long getTransferredSize();

    void onRecvDisposeUserCmdRsp(int fromIp, short fromPort, long peerUin,
                                 String nick, int pairKey, long session);

    int getLoopProgress();

    void onRecvFileSync(int fromIp, short fromPort, long peerUin, long sessionId,
                        int status, int errCode);

    void onRecvAutoDiscoverInfoRsp(int fromIp, short fromPort, long peerUin, int mode,
                                   String nick, int pairKey, long session);

    void onRecvExitCmd(int fromIp, short fromPort, long peerUin, int type);

    /**
     * In the create-AP processor, discoverMode 0 adds or refreshes the sender, 4 removes it, and
     * any other value refreshes its keep-alive count.
     */
    void onRecvAutoDiscoverInfo(int fromIp, short fromPort, long peerUin,
                                String nick, int pairKey, int discoverMode, int appType, long session);

    void onRecvDisposeUserCmd(int fromIp, short fromPort, long peerUin,
                               String nick, int pairKey, int event, int newPairKey, long session);

    void onConnectSuccess(int peerIp);

    /**
     * States set by the create-AP processor are 1 for discovering, 2 for connecting, 5 for
     * connected, and 8 after a disconnect or a failed connect.
     */
    int getState();

    void onRecvScanContactInfoRsp(int fromIp, short fromPort, long peerUin, int mode,
                         String nick, short webPort, int pairKey, long session);

    void onWifiApClosed(String ssid, int errCode);

    boolean isSend();

    void onRecvConnectContactInfoRsp(int fromIp, short fromPort, long peerUin,
                                     int mode, String nick, short port, int pairKey, long session);

    void onCreateResult(boolean bSuccess, String ssid, int errCode);

    void onRecvConnectContactInfo(int fromIp, short fromPort, long peerUin, int mode,
                           String nick, short webPort, int pairKey, long session);

    void onRecvFileList(int fromIp, short fromPort,
                        long peerUin, ArrayList<QlinkMessage.NBFileSendInfo> fileList, long session);

    void onConnectFailed(int errCode);

    void onRecvScanContactInfo(int fromIp, short fromPort, long peerUin, int mode,
                            String nick, short port, int pairKey, int appType, long session);

    void onFilesListed(boolean bSuccess, ArrayList<QlinkMessage> msgList);

    List<QlinkMessage> getMessages();

    void onSendDone(boolean bSuccess, int errCode, String path,
                      int speed, int extra, long taskId);

    /**
     * Takes the uin as a decimal string. The create-AP processor returns 0 when the string does
     * not parse or the uin is not listed.
     */
    int getPeerAppType(String fromUin);

    void start();

    void stop();

    /**
     * sendKey is forwarded unchanged in the dispose command sent to the chosen peer.
     */
    void startSendFiles(long uin, String sendKey);

    void onSsidChanged(String apSsid);

    int getCompletedCount();

    void onSendProgress(String path, long transferred, long total, int count,
                        long has, int speed, int extra, long taskId);

    void onPeerNames(Map<Long, String> uinNames);

    int getAppType();

    long getLocalUin();
}
