/*
 * Encodes and decodes the nearby peer-to-peer command messages of the qlink layer as
 * NBNProtocol.MsgBody protobufs, and moves them through QlinkJniProxy. Each public send method
 * builds a body with one of the build helpers and hands it to sendCmd with a fixed command code.
 * It gets back a fresh sequence cookie, or 0 on failure. Incoming traffic enters through
 * onCmdReceived, which switches on the command code and routes to a notify handler that parses the
 * body, checks the required fields and drops the message at the first missing one. Handlers copy
 * the registered IOnReceiveCallback list under lock and call every listener outside it.
 */
package com.tencent.qlink.core;

import com.tencent.mobileqq.pb.ByteStringMicro;
import com.tencent.mobileqq.pb.InvalidProtocolBufferMicroException;
import com.tencent.qlink.core.QlinkMessage.NBFileSendInfo;
import com.tencent.qlink.core.QlinkProtocolProcessor.IOnReceiveCallback;
import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.protocol.c2c.NBNProtocol;
import com.tencent.qlink.util.QlinkAppUtil.Log;

import cooperation.qlink.QlinkHelper;
import cooperation.qlink.QlinkHelper.QRScanInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance wraps one QlinkJniProxy; apart from that proxy, the only state it keeps is the
 * callback list used on the receive side.
 */
public class QlinkNearbyCmdChannel {

    private static final String TAG = "QlinkNearbyCmdChannel";
    
    /**
     * Transport used by sendCmd; this class only calls sendData on it and never creates or
     * releases it.
     */
    private final QlinkJniProxy jniProxy;
    
    /**
     * Registered listeners; every add and remove goes through lock, and the notify handlers
     * iterate over a copy made under lock rather than over this list.
     */
    private List<IOnReceiveCallback> callbacks;
    
    /**
     * Monitor guarding callbacks only; no send path takes it, so sending is never blocked by a
     * listener registration.
     */
    private Object lock = new Object();
    
    /**
     * Fields parsed out of an advert-style body by parseAdvertInfo; each notify handler passes on
     * the subset its callback needs.
     */
    private static class AdvertInfo {
        long uin;
        int mode;
        String nick;
        short webPort;
        int pairKey;
        int sysApp;
        
        AdvertInfo(long uin, int mode, String nick, short webPort, int pairKey, int sysApp) {
            this.uin = uin;
            this.mode = mode;
            this.nick = nick;
            this.webPort = webPort;
            this.pairKey = pairKey;
            this.sysApp = sysApp;
        }
    }
    
    /**
     * The callback list starts empty, so commands that arrive before the first addReceiveCallback
     * are logged and parsed, then delivered to nobody.
     */
    public QlinkNearbyCmdChannel(QlinkJniProxy jniProxy) {
        this.jniProxy = jniProxy;
        callbacks = new ArrayList<IOnReceiveCallback>();
    }
    
    /**
     * The parameters are in the order pairKey then mode, while sendAutoDiscoverInfoRspCmd takes mode
     * then pairKey. Both send webPort 0.
     */
    public int sendAutoDiscoverInfoCmd(int toIp, short toPort, long toUin, long fromUin, String nick, int pairKey, int mode, long cookie) {
        // Sent as 0x101, which onCmdReceived on the peer sees as case 257 and routes to
        // notifyAutoDiscoverInfo; the destination uin passed to sendCmd is 0.
        NBNProtocol.MsgBody body = buildUserAdvertBody(fromUin, nick, mode, (short)0, pairKey);
        return sendCmd(toIp, toPort, 0, (char) 0x101, body.toByteArray(), cookie);
    }
    
    public int sendAutoDiscoverInfoRspCmd(int toIp, short toPort, long toUin, long fromUin, String nick, int mode, int pairKey, long cookie) {
        // Sent as 0x102, which arrives as case 258 and is handled by notifyAutoDiscoverInfoRsp.
        NBNProtocol.MsgBody body = buildUserAdvertBody(fromUin, nick, mode, (short)0, pairKey);
        return sendCmd(toIp, toPort, 0, (char) 0x102, body.toByteArray(), cookie);
    }
    
    public int sendScanContactInfoCmd(int toIp, short toPort, long toUin, long fromUin, String nick, int mode, short webPort, int pairKey, long cookie) {
        // Unlike the discovery pair, this passes the caller's webPort through; the receiver
        // narrows the int field back to short. 0x103 arrives as case 259.
        NBNProtocol.MsgBody body = buildUserAdvertBody(fromUin, nick, mode, webPort, pairKey);
        return sendCmd(toIp, toPort, 0, (char) 0x103, body.toByteArray(), cookie);
    }
    
    public int sendScanContactInfoRspCmd(int toIp, short toPort, long toUin, long fromUin, String nick, int mode, short webPort, int pairKey, long cookie) {
        // 0x104 arrives as case 260 and is handled by notifyScanContactInfoRsp.
        NBNProtocol.MsgBody body = buildUserAdvertBody(fromUin, nick, mode, webPort, pairKey);
        return sendCmd(toIp, toPort, 0, (char) 0x104, body.toByteArray(), cookie);
    }
    
    public int sendConnectContactInfoCmd(int toIp, short toPort, long toUin, long fromUin, String nick, int mode, short webPort, int pairKey, long cookie) {
        // This is the one advert send that hands toUin to sendCmd as the destination uin; the
        // other advert sends pass 0 there. 0x113 arrives as case 275.
        NBNProtocol.MsgBody body = buildUserAdvertBody(fromUin, nick, mode, webPort, pairKey);
        return sendCmd(toIp, toPort, toUin, (char) 0x113, body.toByteArray(), cookie);
    }
    
    public int sendConnectContactInfoRspCmd(int toIp, short toPort, long toUin, long fromUin, String nick, int mode, short webPort, int pairKey, long cookie) {
        // 0x114 arrives as case 276 and is handled by notifyConnectContactInfoRsp.
        NBNProtocol.MsgBody body = buildUserAdvertBody(fromUin, nick, mode, webPort, pairKey);
        return sendCmd(toIp, toPort, 0, (char) 0x114, body.toByteArray(), cookie);
    }

    public int sendScanDataCmd(int toIp, short toPort, long toUin, long fromUin, String scanData, long cookie) {
        // Carries scan data instead of an advert; 0x105 arrives as case 261 and is decoded by
        // parseQrScanInfo. If encoding yields null, the body has no bytes_scan_data and the
        // receiver drops it.
        NBNProtocol.MsgBody body = buildScanDataBody(fromUin, scanData);
        return sendCmd(toIp, toPort, 0, (char) 0x105, body.toByteArray(), cookie);
    }
    
    public int sendDisposeUserRspCmd(int toIp, short toPort, long toUin, long fromUin, String nick, int pairKey, long cookie) {
        // Mode and webPort are fixed at 0 here; notifyDisposeUserCmdRsp on the receiver reads only
        // uin, nick and pairKey. 0x106 arrives as case 262.
        NBNProtocol.MsgBody body = buildUserAdvertBody(fromUin, nick, 0, (short)0, pairKey);
        return sendCmd(toIp, toPort, 0, (char) 0x106, body.toByteArray(), cookie);
    }

    public int sendExitCmd(int toIp, short toPort, long fromUin, int type, long cookie) {
        // 0x111 arrives as case 273; the receiver drops it unless msg_exit_info and its type are
        // present, and buildExitBody always sets both.
        NBNProtocol.MsgBody body = buildExitBody(fromUin, type);
        return sendCmd(toIp, toPort, 0, (char) 0x111, body.toByteArray(), cookie);
    }
    
    public int sendFileCmd(int toIp, short toPort, long sessionId, long fromUin, ArrayList<NBFileSendInfo> files, long cookie) {

        // Holds the sequence cookie of the most recent batch. A failed batch leaves 0 until a
        // later successful batch overwrites it, and a failing last batch leaves 0 even when
        // earlier batches went out.
        int retCookie = 0;
        
        // 每次最多只传5个文件
        if (files.size() <= 5) {
            // Zero to five files go in one message. With zero files the body has no rpt_msg_files
            // entries, and notifyFileCmd on the peer drops it.
            NBNProtocol.MsgBody body = buildFileBody(fromUin, files);
            return sendCmd(toIp, toPort, sessionId, (char) 0x107, body.toByteArray(), cookie);
        } else {
            // Larger lists are split in order into batches of five, all sent with the same
            // sessionId and caller cookie; for 12 files this sends 5, 5 and then 2 files in three
            // messages.
            ArrayList<NBFileSendInfo> tempFiles = new ArrayList<NBFileSendInfo>();
            for (NBFileSendInfo sendInfo: files) {
                tempFiles.add(sendInfo);
                if (tempFiles.size() >= 5) {
                    NBNProtocol.MsgBody body = buildFileBody(fromUin, tempFiles);
                    retCookie = sendCmd(toIp, toPort, sessionId, (char) 0x107, body.toByteArray(), cookie);
                    // The body was already serialized by toByteArray, so reusing the list for the
                    // next batch cannot change what was sent.
                    tempFiles.clear();
                }
            }

            // Sends the remainder. When the count is a multiple of five, for example 10 files, the
            // loop has already sent everything and this is skipped.
            if (tempFiles.size() > 0) {
                NBNProtocol.MsgBody body = buildFileBody(fromUin, tempFiles);
                retCookie = sendCmd(toIp, toPort, sessionId, (char) 0x107, body.toByteArray(), cookie);
            }

            // Only the last batch's sequence cookie is returned; the cookies of earlier batches
            // are not reported.
            return retCookie;
        }
    }
    
    public int sendFileSyncCmd(int toIp, short toPort, long fromUin, long sessionId, int opType, int resultCode, long cookie) {
        // 0x108 arrives as case 264; notifyFileSyncCmd on the receiver requires sessionId, opType
        // and resultCode, and buildFileSyncBody always sets all three.
        NBNProtocol.MsgBody body = buildFileSyncBody(fromUin, sessionId, opType, resultCode);
        return sendCmd(toIp, toPort, 0, (char) 0x108, body.toByteArray(), cookie);
    }
    
    public void addReceiveCallback(IOnReceiveCallback callback) {
        synchronized (lock) {
            // Duplicates are not filtered, so a listener added twice is called twice for each
            // message.
            callbacks.add(callback);
        }
    }
    
    public void removeReceiveCallback(IOnReceiveCallback callback) {
        synchronized (lock) {
            // ArrayList.remove drops only the first equal entry, so a listener added twice needs
            // two removals; removing an unregistered listener changes nothing.
            callbacks.remove(callback);
        }
    }
    
    private void notifyExitCmd(int fromIp, short fromPort, byte[] data, long cookie) {
        NBNProtocol.MsgBody msgBody = new NBNProtocol.MsgBody();
        try {
            // A malformed byte array ends the handler here with nothing delivered.
            msgBody = msgBody.mergeFrom(data);
        } catch (InvalidProtocolBufferMicroException e) {
            e.printStackTrace();
            Log.error(TAG, Log.levelVerbose, "parseExitCmd parse MsgBody failed");
            return;
        }
        
        // Each required field is checked with has() before get(), and the first missing one logs
        // and drops the whole message.
        if (!msgBody.int64_from_uin.has()) {
            Log.error(TAG, Log.levelVerbose, "parseExitCmd msg has not int64_from_uin");
            return;
        }
        long fromUin = msgBody.int64_from_uin.get();
        
        if (!msgBody.msg_exit_info.has()){
            Log.error(TAG, Log.levelVerbose, "parseExitCmd msg has not msg_exit_info");
            return;
        }
        NBNProtocol.NBNExit exitCmd = msgBody.msg_exit_info.get();
        
        if (!exitCmd.int32_type.has()) {
            Log.error(TAG, Log.levelVerbose, "parseExitCmd exitCmd has not int32_type");
            return;            
        }
        
        int type = exitCmd.int32_type.get();
        
        // Listeners are copied under lock and called outside it. A callback that adds or removes
        // listeners does not disturb this loop, and its change takes effect from the next message.
        List<IOnReceiveCallback> tmpCallbacks;
        synchronized (lock) {
            tmpCallbacks = new ArrayList<IOnReceiveCallback>(callbacks);
        }
        
        for (IOnReceiveCallback callback : tmpCallbacks) {
            // The exit type is forwarded as received; cookie is not passed to this callback.
            callback.onRecvExitCmd(fromIp, fromPort, fromUin, type);
        }
    }
    
    private void notifyFileCmd(int fromIp, short fromPort, byte[] data, long cookie) {
        NBNProtocol.MsgBody msgBody = new NBNProtocol.MsgBody();
        try {
            msgBody = msgBody.mergeFrom(data);
        } catch (InvalidProtocolBufferMicroException e) {
            e.printStackTrace();
            Log.error(TAG, Log.levelVerbose, "onRecvFileCmd parse MsgBody failed");
            return;
        }
        
        if (!msgBody.int64_from_uin.has()) {
            Log.error(TAG, Log.levelVerbose, "onRecvFileCmd msg has not fromUin");
            return;
        }
        long fromUin = msgBody.int64_from_uin.get();
        
        // A message listing no files is dropped, so an empty batch from sendFileCmd reaches no
        // listener.
        if (msgBody.rpt_msg_files.isEmpty()) {
            Log.error(TAG, Log.levelVerbose, "onRecvFileCmd msg has not msgfile");
            return;
        }
        
        ArrayList<NBFileSendInfo> fileInfoList = new ArrayList<NBFileSendInfo>();
        // Validation is all-or-nothing. One file missing its sessionId, size, name, md5 or url
        // returns before any callback, and the files already parsed are discarded; with three
        // files where the second lacks str_url, no listener sees any of them.
        for (int i = 0; i < msgBody.rpt_msg_files.size(); ++i) {
            NBNProtocol.NBNFileMessage curFileMsg = msgBody.rpt_msg_files.get(i);
            
            if (!curFileMsg.uint64_session_id.has()) {
                Log.error(TAG, Log.levelVerbose, "onRecvFileCmd msg has not sessionId");
                return;
            }
            
            long sessionId = curFileMsg.uint64_session_id.get();                
            
            if (!curFileMsg.msg_org.has()) {
                Log.error(TAG, Log.levelVerbose, "onRecvFileCmd msg has not msg_org");
                return;
            }
            NBNProtocol.NBNFile origFileInfo = curFileMsg.msg_org.get();
                    
            if (!origFileInfo.int64_size.has()) {
                Log.error(TAG, Log.levelVerbose, "onRecvFileCmd origFileInfo has not size");
                return;
            }
            
            if (!origFileInfo.str_name.has()) {
                Log.error(TAG, Log.levelVerbose, "onRecvFileCmd origFileInfo has not str_name");
                return;
            }
            
            if (!origFileInfo.str_md5.has()) {
                Log.error(TAG, Log.levelVerbose, "onRecvFileCmd origFileInfo has not str_md5");
                return;
            }
            
            if (!origFileInfo.str_url.has()) {
                Log.error(TAG, Log.levelVerbose, "onRecvFileCmd origFileInfo has not str_url");
                return;
            }
            
            NBFileSendInfo fileInfo = new NBFileSendInfo();
            // The per-file uint64_session_id becomes the file id, mirroring buildFileBody, which
            // writes fileId into that field.
            fileInfo.setFileId(sessionId);
            fileInfo.setSendMd5(origFileInfo.str_md5.get());
            fileInfo.setSendName(origFileInfo.str_name.get());
            fileInfo.setSendSize(origFileInfo.int64_size.get());
            fileInfo.setUrl(origFileInfo.str_url.get());
            // The thumbnail is optional, but a present one must carry both md5 and url; this
            // matches buildFileBody, which writes a thumbnail only when both are non-null.
            if (curFileMsg.msg_thumb.has()) {
                NBNProtocol.NBNFile thumbFileInfo = curFileMsg.msg_thumb.get();                
                if (!thumbFileInfo.str_md5.has()) {
                    Log.error(TAG, Log.levelVerbose, "onRecvFileCmd thumbFileInfo has not str_md5");
                    return;
                }
                if (!thumbFileInfo.str_url.has()) {
                    Log.error(TAG, Log.levelVerbose, "onRecvFileCmd thumbFileInfo has not str_url");
                    return;
                }                
                
                fileInfo.setThumbMd5(thumbFileInfo.str_md5.get());
                fileInfo.setThumbUrl(thumbFileInfo.str_url.get());
            }
            
            fileInfoList.add(fileInfo);
        }
        
        // Every listener receives the same fileInfoList instance, so a change one listener makes
        // to it is seen by the listeners called after it.
        List<IOnReceiveCallback> tmpCallbacks;
        synchronized (lock) {
            tmpCallbacks = new ArrayList<IOnReceiveCallback>(callbacks);            
        }
        
        for (IOnReceiveCallback callback : tmpCallbacks) {
            callback.onRecvNBFileSend(fromIp, fromPort, fromUin, fileInfoList, cookie);
        }
    }

    private void notifyFileSyncCmd(int fromIp, short fromPort, byte[] data, long cookie) {
        NBNProtocol.MsgBody constructMsgBody = new NBNProtocol.MsgBody();
        try {
            // A parse failure, or any of the five fields checked below being absent, drops the
            // sync message without a callback.
            constructMsgBody = constructMsgBody.mergeFrom(data);
        } catch (InvalidProtocolBufferMicroException e) {
            e.printStackTrace();
            Log.error(TAG, Log.levelVerbose, "onRecvFileSyncCmd parse MsgBody failed");
            return;
        }
            
        if (!constructMsgBody.int64_from_uin.has()) {
            Log.error(TAG, Log.levelVerbose, "onRecvFileSyncCmd msg has not int64_from_uin");
            return;
        }
        long fromUin = constructMsgBody.int64_from_uin.get();
                
        if (!constructMsgBody.msg_file_sync.has()) {
            Log.error(TAG, Log.levelVerbose, "onRecvFileSyncCmd msg has not msg_file_sync");
            return;
        }
        NBNProtocol.NBNFileSync fileSync = constructMsgBody.msg_file_sync.get();
        
        if (!fileSync.uint64_session_id.has()) {
            Log.error(TAG, Log.levelVerbose, "onRecvFileSyncCmd msg_file_sync has not uint64_session_id");
            return;
        }
        long sessionId = fileSync.uint64_session_id.get();
        
        if (!fileSync.op.has()) {
            Log.error(TAG, Log.levelVerbose, "onRecvFileSyncCmd msg_file_sync has not opType");
            return;
        }
        int opType = fileSync.op.get();
    
        if (!fileSync.int32_error_code.has()) {
            Log.error(TAG, Log.levelVerbose, "onRecvFileSyncCmd msg_file_sync has not int32_error_code");
            return;
        }
        int resultCode = fileSync.int32_error_code.get();
        
        List<IOnReceiveCallback> tmpCallbacks;
        synchronized (lock) {
            tmpCallbacks = new ArrayList<IOnReceiveCallback>(callbacks);
        }
        
        for (IOnReceiveCallback callback : tmpCallbacks) {
            callback.onRecvFileSync(fromIp, fromPort, fromUin, sessionId, opType, resultCode);
        }       
    }
    
    /**
     * The handlers from here to notifyDisposeUserCmdRsp differ only in which callback they call and
     * which AdvertInfo fields they pass. A null from parseAdvertInfo means the message was already
     * logged and is dropped.
     */
    private void notifyConnectContactInfo(int fromIp, short fromPort, byte[] data, long cookie) {
        AdvertInfo info = parseAdvertInfo(data);
        if (info == null) {
            return;
        }
        
        List<IOnReceiveCallback> tmpCallbacks;
        synchronized (lock) {
            tmpCallbacks = new ArrayList<IOnReceiveCallback>(callbacks);
        }
        
        for (IOnReceiveCallback callback : tmpCallbacks) {
            // Forwards webPort but not sysApp, whereas notifyScanContactInfo forwards both.
            callback.onRecvConnectContactInfo(fromIp, fromPort, info.uin, info.mode, info.nick, info.webPort, info.pairKey, cookie);
        }
    }
    
    private void notifyAutoDiscoverInfo(int fromIp, short fromPort, byte[] data, long cookie) {
        AdvertInfo info = parseAdvertInfo(data);
        if (info == null) {
            return;
        }
        
        List<IOnReceiveCallback> tmpCallbacks;
        synchronized (lock) {
            tmpCallbacks = new ArrayList<IOnReceiveCallback>(callbacks);
        }
        
        for (IOnReceiveCallback callback : tmpCallbacks) {
            // Argument order here is nick, pairKey, mode, sysApp, while onRecvAutoDiscoverInfoRsp
            // below takes mode before nick and pairKey after it.
            callback.onRecvAutoDiscoverInfo(fromIp, fromPort, info.uin, info.nick, info.pairKey, info.mode, info.sysApp, cookie);
        }
    }
    
    private void notifyAutoDiscoverInfoRsp(int fromIp, short fromPort, byte[] data, long cookie) {
        AdvertInfo info = parseAdvertInfo(data);
        if (info == null) {
            return;
        }
        List<IOnReceiveCallback> tmpCallbacks;
        synchronized (lock) {
            tmpCallbacks = new ArrayList<IOnReceiveCallback>(callbacks);
        }
        
        for (IOnReceiveCallback callback : tmpCallbacks) {
            callback.onRecvAutoDiscoverInfoRsp(fromIp, fromPort, info.uin, info.mode, info.nick, info.pairKey, cookie);
        }
    }
    
    private void notifyConnectContactInfoRsp(int fromIp, short fromPort, byte[] data, long cookie) {
        AdvertInfo info = parseAdvertInfo(data);
        if (info == null) {
            return;
        }
        List<IOnReceiveCallback> tmpCallbacks;
        synchronized (lock) {
            tmpCallbacks = new ArrayList<IOnReceiveCallback>(callbacks);
        }
        
        for (IOnReceiveCallback callback : tmpCallbacks) {
            callback.onRecvConnectContactInfoRsp(fromIp, fromPort, info.uin, info.mode, info.nick, info.webPort, info.pairKey, cookie);
        }
    }
    
    private void notifyScanContactInfo(int fromIp, short fromPort, byte[] data, long cookie) {
        AdvertInfo info = parseAdvertInfo(data);
        if (info == null) {
            return;
        }
        
        List<IOnReceiveCallback> tmpCallbacks;
        synchronized (lock) {
            tmpCallbacks = new ArrayList<IOnReceiveCallback>(callbacks);
        }
        
        for (IOnReceiveCallback callback : tmpCallbacks) {
            // This is the only advert handler that passes both webPort and sysApp.
            callback.onRecvScanContactInfo(fromIp, fromPort, info.uin, info.mode, info.nick, info.webPort, info.pairKey, info.sysApp, cookie);
        }
    }
    
    private void notifyScanContactInfoRsp(int fromIp, short fromPort, byte[] data, long cookie) {
        AdvertInfo info = parseAdvertInfo(data);
        if (info == null) {
            return;
        }
        List<IOnReceiveCallback> tmpCallbacks;
        synchronized (lock) {
            tmpCallbacks = new ArrayList<IOnReceiveCallback>(callbacks);
        }
        
        for (IOnReceiveCallback callback : tmpCallbacks) {
            callback.onRecvScanContactInfoRsp(fromIp, fromPort, info.uin, info.mode, info.nick, info.webPort, info.pairKey, cookie);
        }
    }
    
    private void notifyDisposeUserCmdRsp(int fromIp, short fromPort, byte[] data, long cookie) {
        AdvertInfo info = parseAdvertInfo(data);
        if (info == null) {
            return;
        }
        
        List<IOnReceiveCallback> tmpCallbacks;
        synchronized (lock) {
            tmpCallbacks = new ArrayList<IOnReceiveCallback>(callbacks);
        }
        
        for (IOnReceiveCallback callback : tmpCallbacks) {
            callback.onRecvDisposeUserCmdRsp(fromIp, fromPort, info.uin, info.nick, info.pairKey, cookie);
        }
    }
    
    private void notifyQrScanInfo(int fromIp, short fromPort, byte[] data, long cookie) {
        // Scan data uses its own parser rather than parseAdvertInfo; null means the body failed to
        // parse or lacked the sender uin or the scan bytes.
        QRScanInfo info = parseQrScanInfo(data);
        if (info == null) {
            return;
        }
        List<IOnReceiveCallback> tmpCallbacks;
        synchronized (lock) {
            tmpCallbacks = new ArrayList<IOnReceiveCallback>(callbacks);
        }
        
        for (IOnReceiveCallback callback : tmpCallbacks) {
            // The uin string is parsed back with Long.valueOf, so a non-numeric uin from the
            // decoded scan data throws NumberFormatException here; the two zeros are fixed for
            // this path.
            callback.onRecvDisposeUserCmd(fromIp, fromPort, Long.valueOf(info.uin), info.peerNick, 0, 0, Integer.valueOf(info.pairKey), cookie);
        }
    }
    
    private NBNProtocol.MsgBody buildScanDataBody(long fromUin, String scanData) {
        NBNProtocol.MsgBody msgBody = new NBNProtocol.MsgBody();
        // Scan data is encoded by QlinkHelper.encodeScanData before it is stored as bytes, and
        // parseQrScanInfo on the receiver reverses it with decodeScanData.
        msgBody.int64_from_uin.set(fromUin);
        
        String scanString = QlinkHelper.encodeScanData(scanData);
        if (scanString != null) {
            msgBody.bytes_scan_data.set(ByteStringMicro.copyFrom(scanString.getBytes()));
            msgBody.bytes_scan_data.setHasFlag(true);
        }
        // Every builder ends by calling setHasFlag(true) on the outer body before returning it.
        msgBody.setHasFlag(true);
        
        return msgBody;
    }
    
    /**
     * 构造退出广播协议
     * 
     * @param fromUin
     *            当前终端UIN
     * @param type
     *            退出类型
     */
    private NBNProtocol.MsgBody buildExitBody(long fromUin, int type) {
        // Only the sender uin and exit type are carried; notifyExitCmd requires both and
        // msg_exit_info, so a body built here always passes its checks.
        NBNProtocol.NBNExit nbn_exit = new NBNProtocol.NBNExit();
        nbn_exit.int32_type.set(type);
        
        NBNProtocol.MsgBody msgBody = new NBNProtocol.MsgBody();
        msgBody.int64_from_uin.set(fromUin);
        msgBody.msg_exit_info.set(nbn_exit);
        msgBody.setHasFlag(true);   
        return msgBody;
    }
    
    /***
     * 构造文件接收端的文件状态同步协议
     */
    private NBNProtocol.MsgBody buildFileSyncBody(long uin, long sessionId, int opType, int resultCode) {
        // All three fields are set unconditionally, which is what notifyFileSyncCmd on the
        // receiver requires.
        NBNProtocol.NBNFileSync synNbnFile = new NBNProtocol.NBNFileSync();
        synNbnFile.uint64_session_id.set(sessionId);
        synNbnFile.op.set(opType);
        synNbnFile.int32_error_code.set(resultCode);
        
        NBNProtocol.MsgBody construstMsgBody = new NBNProtocol.MsgBody();
        construstMsgBody.int64_from_uin.set(uin);
        construstMsgBody.msg_file_sync.set(synNbnFile);
        construstMsgBody.setHasFlag(true);
        return construstMsgBody;        
    }
    
    /***
     * 构造用户信息广播类协议
     */
    private NBNProtocol.MsgBody buildUserAdvertBody(long fromUin, String nick, int mode, short webPort, int pairKey) {
        NBNProtocol.NBNUser user = new NBNProtocol.NBNUser();
        // The three sys fields are fixed constants written on every advert; of these,
        // parseAdvertInfo on the receiver reads back only int32_sys_app, as sysApp.
        user.int32_sys_qlver.set(3);
        user.int32_sys_term.set(7);
        user.int32_sys_app.set(27);
        user.str_nick.set(nick);
        // webPort is widened from short to int here and narrowed back to short in parseAdvertInfo.
        user.int32_web_port.set(webPort);
        
        NBNProtocol.NBNAdvert advertInfo = new NBNProtocol.NBNAdvert();
        advertInfo.int32_mode.set(mode);
        advertInfo.user.set(user);
        // pairKey is always set, even when it is 0; the receiver treats an absent pair key as 0
        // anyway.
        advertInfo.int32_pair_key.set(pairKey);
        
        NBNProtocol.MsgBody msgBody = new NBNProtocol.MsgBody();
        msgBody.int64_from_uin.set(fromUin);
        msgBody.msg_advert_info.set(advertInfo);
        msgBody.setHasFlag(true);
        
        return msgBody;
    }
    
    /***
     * 构造文件发送信息协议
     */
    private NBNProtocol.MsgBody buildFileBody(long uin, ArrayList<NBFileSendInfo> files) {
        // Each NBFileSendInfo becomes one NBNFileMessage in rpt_msg_files, in list order, with its
        // fileId written as uint64_session_id.
        NBNProtocol.MsgBody construstMsgBody = new NBNProtocol.MsgBody();
        construstMsgBody.int64_from_uin.set(uin);
        
        for (NBFileSendInfo nbfileInfo : files) {
            NBNProtocol.NBNFile nnbfileInfo = new NBNProtocol.NBNFile();
            nnbfileInfo.int64_size.set(nbfileInfo.getSendSize());
            nnbfileInfo.str_name.set(nbfileInfo.getSendName());
            nnbfileInfo.str_md5.set(nbfileInfo.getSendMd5());
            nnbfileInfo.str_url.set(nbfileInfo.getUrl());
            
            NBNProtocol.NBNFileMessage nbnFileMsg = new NBNProtocol.NBNFileMessage();
            nbnFileMsg.uint64_session_id.set(nbfileInfo.fileId);
            nbnFileMsg.msg_org.set(nnbfileInfo);
            
            // When either thumbnail value is null, msg_thumb stays unset and the receiver skips
            // its thumbnail checks.
            if (nbfileInfo.getThumbMd5() != null && nbfileInfo.getThumbUrl() != null) {
                NBNProtocol.NBNFile tnbfileInfo = new NBNProtocol.NBNFile();
                tnbfileInfo.str_md5.set(nbfileInfo.getThumbMd5());
                tnbfileInfo.str_url.set(nbfileInfo.getThumbUrl());
                nbnFileMsg.msg_thumb.set(tnbfileInfo);
            }
            construstMsgBody.rpt_msg_files.add(nbnFileMsg);
        }
        construstMsgBody.setHasFlag(true);
        
        return construstMsgBody;
    }
    
    // 解析对端发送的扫描信息
    private QRScanInfo parseQrScanInfo(byte[] data) {
        // Returns null only when parsing fails or the uin or scan data is missing; otherwise it
        // returns an object whose uin is set.
        NBNProtocol.MsgBody msgBody = new NBNProtocol.MsgBody();
        try {
            msgBody = msgBody.mergeFrom(data);
        } catch (InvalidProtocolBufferMicroException e) {
            e.printStackTrace();
            Log.error(TAG, Log.levelVerbose, "parseDisposeUserInfo parse MsgBody failed");
            return null;
        }
        
        if (!msgBody.int64_from_uin.has()) {
            Log.error(TAG, Log.levelVerbose, "parseDisposeUserInfo msg has not int64_from_uin");
            return null;
        }
        long fromUin = msgBody.int64_from_uin.get();
        
        if (!msgBody.bytes_scan_data.has()) {
            Log.error(TAG, Log.levelVerbose, "parseDisposeUserInfo msg has not bytes_scan_data");
            return null;
        }
        
        // The bytes are read as UTF-8, decoded with decodeScanData and then parsed into a
        // QRScanInfo.
        String str = msgBody.bytes_scan_data.get().toStringUtf8();
        String jsonStr = QlinkHelper.decodeScanData(str);
        QRScanInfo info = QlinkHelper.parseQRScanInfo(jsonStr);
        
        // If the decoded data does not parse, the result still carries the sender's uin from the
        // envelope; for sender 10001 it becomes the string "10001", and the other fields keep
        // their defaults.
        if (info == null) {
            info = new QRScanInfo();
            info.uin = String.valueOf(fromUin);
        }
        // A parsed info without its own uin also falls back to the envelope sender, so
        // notifyQrScanInfo never receives a null uin.
        if (info.uin == null) {
            info.uin = String.valueOf(fromUin);
        }
        
        return info;
    }
    
    private AdvertInfo parseAdvertInfo(byte[] data) {
        // The sender uin, advert, mode, user and nick are required; a missing one is logged and
        // null is returned.
        NBNProtocol.MsgBody msgBody = new NBNProtocol.MsgBody();
        try {
            msgBody = msgBody.mergeFrom(data);
        } catch (InvalidProtocolBufferMicroException e) {
            e.printStackTrace();
            Log.error(TAG, Log.levelVerbose, "parseScanContactInfoCmd parse MsgBody failed");
            return null;
        }
        
        if (!msgBody.int64_from_uin.has()){
            Log.error(TAG, Log.levelVerbose, "parseExitCmd msg has not int64_from_uin");
            return null;
        }
        long fromUin = msgBody.int64_from_uin.get();
        
        if (!msgBody.msg_advert_info.has()) {
            Log.error(TAG, Log.levelVerbose, "parseScanContactInfoCmd msg has not msg_advert_info");
            return null;
        }
        NBNProtocol.NBNAdvert nbnAdvert = msgBody.msg_advert_info.get();
        
        if (!nbnAdvert.int32_mode.has()) {
            Log.error(TAG, Log.levelVerbose, "parseScanContactInfoCmd msg_advert_info has not int32_mode");
            return null;
        }
        int mode = nbnAdvert.int32_mode.get();
        
        if (!nbnAdvert.user.has()) {
            Log.error(TAG, Log.levelVerbose, "parseScanContactInfoCmd msg_advert_info has not user");
            return null;
        }
        
        NBNProtocol.NBNUser user = nbnAdvert.user.get();
        if (!user.str_nick.has()) {
            Log.error(TAG, Log.levelVerbose, "parseScanContactInfoCmd user has not str_nick");
            return null;
        }
        String nick = user.str_nick.get();
        
        // webPort and sysApp are read without has() checks, so an absent field yields whatever
        // default get() returns. The int is narrowed to short: 8080 stays 8080, while 40000
        // becomes -25536.
        short webPort = (short)user.int32_web_port.get();
        
        int sysApp = user.int32_sys_app.get();

        // pairKey is optional and defaults to 0.
        int pairKey = 0;
        if (nbnAdvert.int32_pair_key.has()) {
            pairKey = nbnAdvert.int32_pair_key.get();
        }
        
        return new AdvertInfo(fromUin, mode, nick, webPort, pairKey, sysApp);
    }
    
    /**
     * Entry point for received data. Each handler runs synchronously on the caller's thread, so
     * the listeners run on that thread too.
     */
    public void onCmdReceived(int fromIp, short fromPort, int cmdType, byte[] data, long cookie) {
        
        // Logged before dispatch, so unknown codes and bodies that later fail to parse still leave
        // a trace.
        Log.debug(TAG, Log.levelVerbose, "onCmdReceive fromIP[" + 
                QlinkNetworkUtil.intToIp(fromIp) + "], fromPort[" + fromPort+ "], cmd[" + cmdType + "], cookie[" + cookie + "]");
        
        // The case values are the decimal forms of the hex codes used by the send methods: 257 to
        // 264 for 0x101 to 0x108, 273 for 0x111, and 275 and 276 for 0x113 and 0x114.
        switch (cmdType) {
            case 273: {
                notifyExitCmd(fromIp, fromPort, data, cookie);
                break;
            }
            case 275: {
                notifyConnectContactInfo(fromIp, fromPort, data, cookie);
                break;
            }
            case 276: {
                notifyConnectContactInfoRsp(fromIp, fromPort, data, cookie);
                break;
            }
            case 257: {
                notifyAutoDiscoverInfo(fromIp, fromPort, data, cookie);
                break;
            }
            case 258: {
                notifyAutoDiscoverInfoRsp(fromIp, fromPort, data, cookie);
                break;
            }
            case 262: {
                notifyDisposeUserCmdRsp(fromIp, fromPort, data, cookie);
                break;
            }
            // 261 is 0x105, the scan data command; it is decoded through parseQrScanInfo and
            // reported as onRecvDisposeUserCmd.
            case 261: {
                notifyQrScanInfo(fromIp, fromPort, data, cookie);
                break;
            }
            case 259: {
                notifyScanContactInfo(fromIp, fromPort, data, cookie);
                break;
            }
            case 260: {
                notifyScanContactInfoRsp(fromIp, fromPort, data, cookie);
                break;
            }
            
            case 263: {
                notifyFileCmd(fromIp, fromPort, data, cookie);
                break;
            }
                
            case 264: {
                notifyFileSyncCmd(fromIp, fromPort, data, cookie);
                break;
            }
            // Unhandled codes are only logged, and their data is discarded.
            default: {
                Log.warn(TAG, Log.levelVerbose, "onC2cData unimplemented cmd[" + cmdType + "]");
            }
        }
    }
    
    /**
     * cookie is the caller's value, passed through to the native send. curCookie is a fresh
     * sequence from QlinkProtocolProcessor.nextCookie, taken before the send so that every attempt
     * consumes one.
     */
    private int sendCmd(int toIp, short toPort, long to, char cmdType, byte[] data, long cookie) {
        int curCookie = QlinkProtocolProcessor.nextCookie();
        boolean bRet = jniProxy.sendData(toIp, toPort, to, cmdType, data, cookie, curCookie);
        // A failed send returns 0 and skips the log, and every public send method passes that 0 on
        // to its caller.
        if (!bRet) {
            return 0;
        }
        
        Log.debug(TAG, Log.levelVerbose, "sendCmd return seq [" + 
                curCookie + "], cmd[" + (int)cmdType + "], cookie[" + cookie + "], toIp[" 
                + QlinkNetworkUtil.intToIp(toIp) + " ], toPort[" + toPort + "]");
        // On success the generated sequence cookie is returned, not the caller's cookie.
        return curCookie;
    }    
}
