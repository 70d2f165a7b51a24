/*
 * Base for Qlink logic processors: it implements the processor interface with shared, lazily built
 * collaborators and default handlers that subclasses can override, many of them with empty bodies.
 * Native transfer callbacks pass through here first: a session id held in avatarTaskIds marks an
 * avatar transfer and is kept away from the message receiver and sender, while all other callbacks
 * are forwarded to them. Incoming command data goes to the protocol processor, and the counters
 * reported to callers come from the shared message store. Avatars are exchanged over HTTP:
 * getPeerHeadPath fetches a peer's head image from its web port, and onFileRequest serves the
 * local user's own image to peers.
 */
package com.tencent.qlink.core;

import android.content.Context;
import android.os.Bundle;

import com.tencent.mobileqq.app.AppConstants;
import com.tencent.mobileqq.util.Utils;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.external.QlinkJniNotifier;
import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qphone.base.util.BaseApplication;
import com.tencent.qphone.base.util.MD5;

import cooperation.qlink.QlAndQQInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mqq.app.AppRuntime;

public abstract class QlinkBaseProcessor
    implements QlinkLogicProcessor {

    private short webPort = 0;
    /**
     * Returned as-is by getState; nothing in this class changes it after initialization.
     */
    protected int state;

    /**
     * Last value passed to setPairKey, 0 until then.
     */
    protected int pairKey = 0;
    protected int priority;

    /**
     * Returned by getLastError; starts at 0 and this class never changes it.
     */
    protected int lastError = 0;
    protected int sessionId;

    /**
     * Supplies the app interface for the local uin and nickname, and receives the file-list and
     * receive-start notifications.
     */
    protected QlinkLogicEngine engine;
    private QlinkNetworkMgr networkMgr;
    private QlinkJniProxy jniProxy;
    private QlinkJniNotifier jniNotifier;
    private QlinkContactMgr contactMgr;
    private QlinkMessageStore messageStore;
    private QlinkProtocolProcessor protocolProcessor;
    private QlinkMessageSender messageSender;
    private QlinkMessageReceiver messageReceiver;
    /**
     * Task ids of avatar transfers, which are the uins whose avatar is fetched or served. The start
     * and progress callbacks drop any id found here; the done callbacks consume it once.
     * getPeerHeadPath and onFileRequest add the uins.
     */
    protected Set<Long> avatarTaskIds = new HashSet<>();

    /**
     * No collaborator is created here; each getter below builds its own on first call.
     */
    protected QlinkBaseProcessor(QlinkLogicEngine engine) {
        this.engine = engine;
    }

    /**
     * Building it also creates the message store and JNI proxy if they are absent, so the receiver
     * shares the same instances as the sender.
     */
    protected QlinkMessageReceiver getMessageReceiver() {
        if (messageReceiver == null) {
            messageReceiver = new QlinkMessageReceiver(this, getMessageStore(), getJniProxy());
        }

        return messageReceiver;
    }

    protected QlinkJniNotifier getJniNotifier() {
        if (jniNotifier == null) {
            jniNotifier = new QlinkJniNotifier(this);
        }

        return jniNotifier;
    }

    protected QlinkNetworkMgr getNetworkMgr() {
        if (networkMgr == null) {
            networkMgr = new QlinkNetworkMgr(this);
        }

        return networkMgr;
    }

    protected QlinkProtocolProcessor getProtocolProcessor() {
        if (protocolProcessor == null) {
            protocolProcessor = new QlinkProtocolProcessor(this, getJniProxy());
        }

        return protocolProcessor;
    }

    protected QlinkContactMgr getContactMgr() {
        if (contactMgr == null) {
            contactMgr = new QlinkContactMgr(this);
        }

        return contactMgr;
    }

    protected QlinkMessageStore getMessageStore() {
        if (messageStore == null) {
            messageStore = new QlinkMessageStore(this);
        }

        return messageStore;
    }

    /**
     * Built on first call from the shared store, protocol processor and JNI proxy, each created
     * first if absent.
     */
    protected QlinkMessageSender getMessageSender() {
        if (messageSender == null) {
            messageSender = new QlinkMessageSender(this, getMessageStore(), getProtocolProcessor(),
                getJniProxy());
        }
        return messageSender;
    }

    /**
     * One JNI proxy per processor, built from BaseApplication's context and shared by the
     * receiver, sender and protocol processor.
     */
    protected QlinkJniProxy getJniProxy() {
        if (jniProxy == null) {
            jniProxy = new QlinkJniProxy(BaseApplication.getContext());
        }
        return jniProxy;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public int getLastError() {
        return lastError;
    }

    @Override
    public void setPairKey(int pairKey) {
        QlinkAppUtil.Log.info("QlinkBaseProcessor", QlinkAppUtil.Log.levelVerbose, "setPairKey: " + pairKey);
        this.pairKey = pairKey;
    }

    /**
     * Empty here, like the other bodiless handlers in this class, so calling it on the base has no
     * effect.
     */
    @Override
    public void restart() {
    }

    @Override
    public void onCloseMobileData(boolean bridgeOpened) {
    }

    @Override
    public void onNoSpace(Bundle data) {
    }

    @Override
    public void setAuthState(short authState) {
    }

    @Override
    public void setWebPort(short webPort) {
        this.webPort = webPort;
    }

    public void onConnectSuccess(int peerIp) {
    }

    @Override
    public void setSsid(String ssid) {
    }

    @Override
    public void sendFile(QlAndQQInterface.SendFileInfos info) {
    }

    /**
     * This getter and the size, pending, speed and progress getters below all delegate to the
     * shared message store.
     */
    @Override
    public int getCompletedCount() {
        return getMessageStore().getCompletedCount();
    }

    @Override
    public long getLocalUin() {
        // The app interface must also be an AppRuntime; otherwise the cast throws
        // ClassCastException.
        return ((AppRuntime)engine.getAppInterface()).getLongAccountUin();
    }

    public String getSelfNickName() {
        QlinkAppInterface appInterface = engine.getAppInterface();
        // Looks up the nickname for the account string of that same runtime.
        return appInterface.getAccountNickName(((AppRuntime) appInterface).getAccount());
    }

    @Override
    public long getTransferredSize() {
        return getMessageStore().getSumSize();
    }

    @Override
    public int getPendingCount() {
        return getMessageStore().getPendingCount();
    }

    @Override
    public int getAveSpeed() {
        return getMessageStore().getAveSpeed();
    }

    @Override
    public int getLoopProgress() {
        return getMessageStore().getLoopProgress();
    }

    @Override
    public short getPort() {
        // Returns the value last passed to setWebPort, which is 0 until it is first set.
        return webPort;
    }

    @Override
    public String getPeerNickByUin(long peerUin) {
        // Returns null when the uin is not in the contact list.
        return getContactMgr().getNick(peerUin);
    }

    @Override
    public int getPeerAppType(String deviceType) {
        // Every device type maps to 0 in the base class.
        return 0;
    }

    @Override
    public void connectPeer(long uinPeer) {
    }

    @Override
    public void onRecvProgress(String url, long transferred, long total, int count, long has,
        int speed, int extra, long sessionId) {
        // Avatar downloads share this callback with file transfers; ids in avatarTaskIds stop
        // here, so their progress never reaches the message receiver.
        if (avatarTaskIds.contains(sessionId)){
            return;
        }
        getMessageReceiver().onRecvProgress(url, transferred, total, count, has, speed, extra,
            sessionId);
    }

    @Override
    public void startSendFiles(long uin, String backupId) {
    }

    @Override
    public void onConnectFailed(int reason) {
    }

    @Override
    public void onCreateResult(boolean successed, String ssid, int inputType) {
    }

    @Override
    public void onFilesListed(boolean successed, ArrayList<QlinkMessage> files) {
        // Passes the success flag and the listed files to the engine unchanged.
        engine.notifyMessages(successed, files);
    }

    @Override
    public void onSendProgress(String path, long transferred, long total, int count, long has,
        int speed, int extra, long sessionid) {
        // Same filter as on the receive side: avatar sessions report no progress to the message
        // sender.
        if (avatarTaskIds.contains(sessionid)){
            return;
        }
        getMessageSender().onSendProgress(path,
            transferred, total, count, has, speed, extra, sessionid);
    }

    @Override
    public void onRecvAutoDiscoverInfo(int fromIp, short fromPort, long peerUin, String nick,
        int pairKey, int discoverMode, int appType, long sessionid) {
    }

    @Override
    public void onRecvConnectContactInfoRsp(int fromIp, short fromPort, long peerUin,
        int mode, String nick, short peerWebPort, int pairKey, long sessionid) {
    }

    @Override
    public void onRecvConnectContactInfo(int fromIp, short fromPort, long peerUin,
        int mode, String nick, short peerWebPort, int pairKey, long sessionid) {
    }

    @Override
    public void onRecvScanContactInfoRsp(int fromIp, short fromPort, long peerUin, int mode,
        String nick, short peerWebPort, int pairKey, long sessionid) {
    }

    @Override
    public void onRecvScanContactInfo(int fromIp, short fromPort, long peerUin, int mode,
        String nick, short peerWebPort, int pairKey, int peerAppType, long sessionid) {
    }

    @Override
    public void onRecvAutoDiscoverInfoRsp(int fromIp, short fromPort, long peerUin, int mode,
        String peerName, int pairKey, long sessionid) {
    }

    @Override
    public void onRecvDisposeUserCmd(int fromIp, short fromPort, long peerUin, String nick,
        int pairKey, int event, int newPairKey, long sessionid) {
    }

    @Override
    public void onRecvExitCmd(int fromIp, short fromPort, long peerUin, int type) {
    }

    public void onPairKey(int key) {
    }

    @Override
    public void onPeersLeft(Set<Long> leftPeers) {
    }

    @Override
    public void stopForNext(long nextUin) {
    }

    @Override
    public void onSsidChanged(String ssid) {
    }

    @Override
    public void onTimeout() {
        // The network manager's weakStop runs before the engine is notified through
        // notifyRecvStart.
        getNetworkMgr().weakStop();
        engine.notifyRecvStart();
    }

    @Override
    public void onWifiApClosed(String ssid, int errCode) {
    }

    public void onDisconnected(int reason) {
    }

    @Override
    public void onRecvFileList(int fromIp, short fromPort, long peerUin,
        ArrayList<QlinkMessage.NBFileSendInfo> files, long sessionid) {
    }

    @Override
    public void onRecvDone(boolean successed, int error, String url, String path, int speed, int extra, long sessionid) {
    }

    /**
     * Returns the cached head image path of a peer and asks the peer's web port for its avatar.
     */
    @Override
    public String getPeerHeadPath(long uinPeer) {
        // A path already stored on the contact wins, and no fetch is started in that case.
        String headPath = getContactMgr().getHeadPath(uinPeer);
        if (headPath != null) {
            return headPath;
        }

        // Otherwise the expected cache file is derived from the uin; if it already exists it is
        // stored on the contact (only when the uin is a known contact) and becomes the return
        // value, but a fresh copy is still requested below.
        String tmp = getHeadFilePath(BaseApplication.getContext(), String.valueOf(uinPeer));
        File imageFile = new File(tmp);
        if (imageFile.exists()) {
            getContactMgr().setHeadPath(uinPeer, tmp);
            headPath = tmp;
        }
        int peerIp = getContactMgr().getIp(uinPeer);
        // Without a known IP and web port there is nowhere to fetch from, so the method returns
        // before registering an avatar task; unknown contacts report 0 for both.
        if (0 == peerIp) {
            QlinkAppUtil.Log.warn("QlinkBaseProcessor", QlinkAppUtil.Log.levelVerbose, "getHeadPath but peerIp is 0");
            return headPath;
        }
        short peerWebPort = getContactMgr().getWebPort(uinPeer);
        if (0 == peerWebPort) {
            QlinkAppUtil.Log.warn("QlinkBaseProcessor", QlinkAppUtil.Log.levelVerbose, "getHeadPath but peerWebPort is 0");
            return headPath;
        }
        String url = "http://" + QlinkNetworkUtil.intToIp(peerIp) + ":" + peerWebPort + "/?t=avatar";

        // The uin is registered before the fetch so that start and progress callbacks for this
        // session are already filtered when they arrive.
        avatarTaskIds.add(uinPeer);
        // The MD5 of the current cache file goes with the request, and the uin is passed to
        // fetchPortrait as both of its id arguments.
        byte[] md5 = QlinkNetworkUtil.md5(tmp);
        // Returning here leaves the uin in avatarTaskIds.
        if (null == md5) {
            return headPath;
        }
        String sMd5 = QlinkUtil.bytesToHex(md5);
        // The result only drives the error log; the caller still gets headPath, which is null when
        // no cached file existed, so a newly fetched image can only be returned by a later call
        // once the file exists.
        boolean needFetch = getJniProxy().fetchPortrait(url, tmp, sMd5, uinPeer, uinPeer);
        if (!needFetch) {
            QlinkAppUtil.Log.error("QlinkBaseProcessor", QlinkAppUtil.Log.levelVerbose, "[" + uinPeer + "] getHeadPath failed.");
        }
        return headPath;
    }

    /**
     * Builds the cache path for a uin under qlinkhead/ in the storage root, creating the directory
     * when absent. The name is a chained MD5: h1 = MD5(uin), h2 = MD5(h1 + uin), name = MD5(h2 +
     * uin), then .png is appended; getCachedHeadPath uses the same naming.
     */
    public static String getHeadFilePath(Context context, String uin) {
        File headDir = new File(Utils.getStorageRootPath(context) + "qlinkhead/");
        if (!headDir.exists()) {
            headDir.mkdirs();
        }
        String tmp = MD5.toMD5(uin);
        String md5Name = MD5.toMD5(tmp + uin);
        String md5 = MD5.toMD5(md5Name + uin);
        return headDir.getAbsolutePath() + File.separator + md5 + ".png";
    }

    @Override
    public void onPeersAdded(Set<Long> peers) {
    }

    @Override
    public void onRecvStart(String url, long total, long speed, long sessionId) {
        // Avatar sessions produce no receive-start event for the message receiver.
        if (avatarTaskIds.contains(sessionId)){
            return;
        }
        getMessageReceiver().onRecvStart(url, total, speed, sessionId);
    }

    @Override
    public void onSendData(boolean successed, long id) {
        // Only failures are logged; a successful send needs no further handling here.
        if (!successed) {
            QlinkAppUtil.Log.warn("QlinkBaseProcessor", QlinkAppUtil.Log.levelVerbose, "onSendData seq[" + id + "] failed");
        }
    }

    @Override
    public void onPeerNames(Map<Long, String> peerNames) {
    }

    @Override
    public List<QlinkMessage> getMessages() {
        return getMessageStore().getMessages();
    }

    @Override
    public void onSendDone(boolean successed, int uErrCode, String path, int speed, int extra, long sessionId) {
        QlinkAppUtil.Log.debug("QlinkBaseProcessor", QlinkAppUtil.Log.levelVerbose,
            "onSendDone: successed[" + successed + "] uErrCode[" + uErrCode + "], path[" + path + "], sessionId [" + sessionId + "]");
        // Unlike the start and progress callbacks, this one removes the avatar id, so a later
        // transfer with the same id is forwarded normally; the success flag is not examined for
        // avatars.
        if (avatarTaskIds.contains(sessionId)){
            avatarTaskIds.remove(sessionId);
            return;
        }
        getMessageSender().onSendDone(successed, uErrCode, path, speed, extra, sessionId);
    }

    @Override
    public void onRecvCmdData(int fromIp, short fromPort, int cmd, byte[] data, long cookie) {
        // Every command packet goes to the protocol processor, with the cookie passed along
        // unchanged.
        getProtocolProcessor().onC2cData(fromIp, fromPort, cmd, data, cookie);
    }

    @Override
    public void onRecvDisposeUserCmdRsp(int fromIp, short fromPort, long peerUin, String nick, int pairKey, long sessionid) {
    }

    @Override
    public void onRecvFileSync(int fromIp, short fromPort, long peerUin, long sessionId, int status,
        int errCode) {
    }

    /**
     * Handles a peer's HTTP request; avatar requests are answered from the local head cache.
     */
    @Override
    public void onFileRequest(int fromIp, int fromPort, String url, long requestId) {
        QlinkAppUtil.Log.debug("QlinkBaseProcessor", QlinkAppUtil.Log.levelVerbose,
                "onFileRequest: fromIp[" + fromIp + "] fromPort[" + fromPort + "], url[" + url + "], requestId [" + requestId + "]");

        // A URL containing t=avatar anywhere in the string is answered with the local user's own
        // avatar, whichever uin the peer asked about.
        if (url.contains("t=avatar")) {
            long uin = getLocalUin();
            // The local uin is added as a task id so the send callbacks for this serve are
            // filtered, and it is passed twice to acceptFile.
            avatarTaskIds.add(uin);
            String path = getCachedHeadPath(String.valueOf(uin));
            if (path != null) {
                getJniProxy().acceptFile(requestId, uin, path, uin);
            } else {
                getJniProxy().refuseFile(requestId, uin, "no exist");
            }
            return;
        }

        // Any other request is a file transfer handled by the message sender.
        getMessageSender().onFileRequest(url, requestId);
    }

    /**
     * Looks for the HD head image under the same chained-MD5 name as getHeadFilePath, trying
     * PATH_HEAD_HD and then PATH_SSO_HEAD_HD; returns null when neither file exists.
     */
    private String getCachedHeadPath(String uin) {
        String tmp = MD5.toMD5(uin);
        String md5Name = MD5.toMD5(tmp + uin);
        String md5 = MD5.toMD5(md5Name + uin);
        String path = AppConstants.PATH_HEAD_HD + md5 + ".png";
        File imageFile = new File(path);
        if (imageFile.exists()) {
            return path;
        }
        path = AppConstants.PATH_SSO_HEAD_HD + md5 + ".png";
        imageFile = new File(path);
        if (imageFile.exists()) {
            return path;
        }
        return null;
    }
}
