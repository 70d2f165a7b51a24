/*
 * Receives files offered by a peer: each offer is stored as a message, and then the file is
 * downloaded into a temp path named after its MD5, along with its thumbnail if one is offered. The
 * native layer reports back through onRecvStart, onRecvProgress and onRecvDone, which update the
 * shared message store's states, running byte total and speed, and move a finished temp file to
 * its final path. Thumbnail tasks use the file id plus thumbIdOffset and are kept in thumbTaskIds,
 * so the progress paths can ignore them. Once space runs out, noSpaceHappened latches, no later
 * offer starts a download, and the logic processor is sent a single bundle listing the temp files
 * left behind.
 */
package com.tencent.qlink.core;

import android.os.Bundle;

import com.tencent.mobileqq.filemanager.settings.FMSettings;
import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.filemanager.util.FileUtil;
import com.tencent.mobileqq.utils.FileUtils;
import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qphone.base.util.BaseApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QlinkMessageReceiver {

    /**
     * Holds the ids of thumbnail downloads; onRecvStart and onRecvProgress skip these ids, and
     * onRecvDone sends them to its thumbnail branch.
     */
    private Set<Long> thumbTaskIds = new HashSet<Long>();
    /**
     * Holds the last byte count reported for each file id, so the store's summed size can have
     * that file's old share swapped for its new one instead of counting it twice.
     */
    private Map<Long, Long> lastProgress = new HashMap<Long, Long>();
    /**
     * Is added to a file id to form its thumbnail task id: file 7 gives task 107, and onRecvDone
     * subtracts it again to find the message.
     */
    private static int thumbIdOffset = 100;
    /**
     * Is set at the first out-of-space event, so onNoSpace fires only once and later offers start
     * no downloads; nothing in this class clears it.
     */
    private boolean noSpaceHappened = false;

    /**
     * Maps each file id to its temp download path; entries are added in onFileSendInfos and
     * dropped after a successful move, and whatever remains is what buildTmpFileBundle reports.
     */
    private Map<Long, String> tmpFilePaths = new HashMap<Long, String>();


    private QlinkJniProxy jniProxy;
    private QlinkLogicProcessor logicProcessor;
    private QlinkMessageStore messageStore;

    public QlinkMessageReceiver(QlinkLogicProcessor logicProcessor, QlinkMessageStore messageStore, QlinkJniProxy jni ) {
        this.logicProcessor = logicProcessor;
        this.jniProxy = jni;
        this.messageStore = messageStore;
    }

    /**
     * Includes only temp files whose size is above zero, in both the list and the total; for
     * example, files of 300 and 0 bytes give a one-path list and a size of 300.
     */
    private Bundle buildTmpFileBundle() {
        Bundle bundle = new Bundle();
        ArrayList<String> tmpList = new ArrayList<String>();
        long tmpSize = 0;
        for (String path : tmpFilePaths.values()) {
            long fileSize = FileUtil.getFileSize(path);
            if (fileSize > 0) {
                tmpSize += fileSize;
                tmpList.add(path);
            }
        }
        bundle.putStringArrayList("tmpfile_list", tmpList);
        bundle.putLong("tmpfile_size", tmpSize);
        return bundle;
    }

    /**
     * Keeps only the last path element, so "a/b/c.txt" gives "c.txt"; "." and ".." become empty,
     * which callers replace with a fallback, and null stays null.
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        if (".".equals(base) || "..".equals(base)) {
            return "";
        }
        return base;
    }

    private void requestThumb(String thumbUrl, String thrumbPath, String md5, long fileId){
        // The same thumbId is passed as both task ids, and it is recorded only when fetchPortrait
        // accepts the request.
        long thumbId = thumbIdOffset + fileId;

        if (jniProxy.fetchPortrait(thumbUrl, thrumbPath, md5, thumbId, thumbId)) {
            thumbTaskIds.add(thumbId);
        } else {
            QlinkAppUtil.Log.error("QlinkMessageReceiver", QlinkAppUtil.Log.levelVerbose, "[" + fileId + "] getThumb failed.");
        }
    }

    private boolean receiveFile(String url, String filePath, String fileMd5, long fileId){
        QlinkAppUtil.Log.info("QlinkMessageReceiver", QlinkAppUtil.Log.levelVerbose, "[" + fileId + "] recvFile.  filePath:" + filePath
                + " fileMd5:" + fileMd5 + " url:" + url);

        // Passes fileId as both task ids; onRecvDone later looks the message up by that same id.
        // The returned flag is only logged on failure here, and onFileSendInfos ignores it.
        boolean result = jniProxy.recvFile(url, filePath, fileMd5, fileId, fileId);
        if (!result) {
            QlinkAppUtil.Log.error("QlinkMessageReceiver", QlinkAppUtil.Log.levelVerbose, "[" + fileId + "] recvFile failed. filePath:" + filePath
                    + " fileMd5:" + fileMd5 + " url:" + url);
        }

        return result;

    }

    /**
     * Renames the temp file into the default receive folder under the sender's name, switching to
     * a unique path if that name is taken, and then points the message at the final path and name.
     * It returns false, leaving the message untouched, when the temp path is null, the file is
     * missing or the rename fails.
     */
    private static boolean moveTempFile(QlinkMessage msg, String tmpFilePath) {
        long fileId = msg.getSessionId();

        if (tmpFilePath == null) {
            QlinkAppUtil.Log.error("QlinkMessageReceiver", QlinkAppUtil.Log.levelVerbose, "[" + fileId + "] onRecvDone. but temp path is null");
            return false;
        }

        if (!FileUtils.fileExists(tmpFilePath)) {
            QlinkAppUtil.Log.error("QlinkMessageReceiver", QlinkAppUtil.Log.levelVerbose, "[" + fileId + "] onRecvDone. but temp file is not exist. path:" + tmpFilePath);
            return false;
        }

        String recvFilePath = QlinkUtil.resolveDefaultPath(msg.getFileInfo().getSendName());
        if ( FileUtils.fileExists(recvFilePath) ) {
            String newFilePath = QlinkUtil.getUniqueFilePath(recvFilePath);
            QlinkAppUtil.Log.info("QlinkMessageReceiver", QlinkAppUtil.Log.levelVerbose, "[" + fileId + "] onRecvDone. is exsited. reCreateFilePath path:" + recvFilePath + "-> path:" + newFilePath);
            recvFilePath = newFilePath;
        }

        if (!FileUtils.renameFile(new File(tmpFilePath), new File(recvFilePath))) {
            QlinkAppUtil.Log.error("QlinkMessageReceiver", QlinkAppUtil.Log.levelVerbose, "[" + fileId + "] onRecvDone. rename path:" + tmpFilePath + "-> path:" + recvFilePath + " failed.");
            return false;
        }

        msg.getFileInfo().setSendPath(recvFilePath);
        msg.getFileInfo().setSendName(FileManagerUtil.getFileName(recvFilePath));

        return  true;
    }


    /**
     * Replaces the "{fromip}" placeholder that the sender puts in its URLs with the peer's dotted
     * address; a null URL or an ip of 0 is returned unchanged.
     */
    public String replaceFromIp(String url, int fromIp) {
        if (url != null && fromIp != 0) {
            return url.replace("{fromip}", QlinkNetworkUtil.intToIp(fromIp));
        }
        return url;
    }


    public  boolean isThumbTask(long taskId) {
        return thumbTaskIds.contains(taskId) ;
    }

    public void onFileSendInfos(int peerIp, short peerPort, long fromUin, ArrayList<QlinkMessage.NBFileSendInfo> fileSendInfos) {
        ArrayList<QlinkMessage.NBFileSendInfo> recvFileInfos = new ArrayList<QlinkMessage.NBFileSendInfo>();
        ArrayList<QlinkMessage> recvMsgs = new ArrayList<QlinkMessage>();
        for (QlinkMessage.NBFileSendInfo fileInfo : fileSendInfos) {
            // If any file id is already stored, the whole batch is dropped before anything is
            // added to the store or downloaded.
            if (messageStore.getMessage(fileInfo.getFileId()) != null) {
                //加入了重复的消息, 认为这是错误的
                return;
            }

            // Cuts the name down to its last element, so a name sent by the peer cannot carry
            // directories; a null or empty result falls back to a fixed name.
            String fileName = baseName(QlinkUtil.getFileName(fileInfo.getSendName()));
            if (fileName == null || 0 == fileName.length()) {
                fileName = "unkonwname";
            }
            fileInfo.setSendName(fileName);

            recvMsgs.add(new QlinkMessage(fileInfo.getFileId(), fromUin, fileInfo, logicProcessor.getLocalUin()));
            recvFileInfos.add(fileInfo);
        }
        messageStore.addMessages(recvMsgs);

        for (QlinkMessage.NBFileSendInfo fileInfo : recvFileInfos) {
            // Free space is read again for each file. A file larger than the free space, or an
            // earlier out-of-space event, sets every message to 122, notifies once, and stops
            // downloads for this and the remaining files.
            long freeSpace = FMSettings.getInstance().getFreeSpace();
            long downSpace = fileInfo.getSendSize();
            if (downSpace <= freeSpace && !noSpaceHappened) {
                //recv file
                String fileUrl = replaceFromIp(fileInfo.getUrl(), peerIp);
                // The temp name is the base name of the MD5, so two offers with the same MD5 map
                // to the same temp path; the path is remembered only when that name is non-empty.
                String tmpName = baseName(fileInfo.getSendMd5());
                if (tmpName != null && tmpName.length() > 0) {
                    String tmpFilePath = QlinkUtil.resolveFileManagerPath(tmpName);

                    synchronized (tmpFilePaths) {
                        tmpFilePaths.put(fileInfo.getFileId(), tmpFilePath);
                    }
                }

                //请求文件
                String realFilePath = QlinkUtil.resolveFileManagerPath(tmpName);//防止重名
                receiveFile(fileUrl, realFilePath, fileInfo.getSendMd5(), fileInfo.getFileId());


                //下载缩略图
                String tumbUrl = fileInfo.getThumbUrl();
                if (tumbUrl != null && tumbUrl.length() > 0) {
                    // The thumbnail path is derived from the already cleaned send name.
                    String thrumbPath = QlinkUtil.getThumbnailPath(BaseApplication.getContext(), fileInfo.getSendName());
                    tumbUrl = replaceFromIp(tumbUrl, peerIp);
                    requestThumb(tumbUrl, thrumbPath, fileInfo.getThumbMd5(), fileInfo.getFileId());
                }
            } else {
                QlinkAppUtil.Log.error("QlinkMessageReceiver", QlinkAppUtil.Log.levelVerbose, "[" + fileInfo.getFileId() + "]:is nospace" +
                        ", freeSpace:" + freeSpace + " downSpace:" + downSpace + " mHappenNoSpace:" + noSpaceHappened);
                messageStore.updateAllStatus(122);
                if (!noSpaceHappened) {
                    noSpaceHappened = true;
                    logicProcessor.onNoSpace(buildTmpFileBundle());
                }
                break;
            }
        }
    }

    /**
     * 文件传输结束的回调
     */
    public void onRecvDone(boolean success, int errorCode, String url, String filePath, int speed, int extra, long fileId) {
        //缩略图任务直接删除就好
        if (thumbTaskIds.contains(fileId)) {
            // A thumbnail completion only records its downloaded path on the owning message and
            // asks for a list refresh; it changes no totals or states.
            thumbTaskIds.remove(fileId);
            QlinkMessage thumbMsg = messageStore.getMessage(fileId - thumbIdOffset);
            if (thumbMsg != null) {
                thumbMsg.getFileInfo().setThumbPath(filePath);
                logicProcessor.onFilesListed(false,null);
            }
            return;
        }

        QlinkMessage msg = messageStore.getMessage(fileId);
        if (msg == null) {
            return;
        }

        // Swaps this file's partial count for its full size, whether or not the transfer
        // succeeded: a total of 900 with 400 recorded for this file and a size of 1000 gives 900 −
        // 400 + 1000 = 1500.
        long transLen = messageStore.getSumSize();
        if (lastProgress.containsKey(fileId))  {
            transLen -= lastProgress.get(fileId);
            lastProgress.remove(fileId);
        }
        transLen += msg.getFileInfo().getSendSize();

        lastProgress.remove(fileId);
        messageStore.onTransferStopped();
        messageStore.setSumSize(transLen);
        messageStore.setAveSpeed(speed + extra);

        boolean result = false;
        if (success) {
            // In state 123 or 116 the finished file is neither moved nor recorded, the message
            // state stays as it is, and its temp path remains in tmpFilePaths.
            if (123 == msg.getState()
                    || 116 == msg.getState()) {
                QlinkAppUtil.Log.error("QlinkMessageReceiver", QlinkAppUtil.Log.levelVerbose, "[" + fileId + "] recvFile suc. but user cancel before");
                return;
            }

            result = moveTempFile(msg, filePath);
        }
        // Only a successful move removes the temp entry and sets 103. On failure the message gets
        // 122, and error code 4 or an earlier out-of-space event also sets every message to 122
        // and sends the bundle the first time.
        if (result) {
            synchronized (tmpFilePaths) {
                tmpFilePaths.remove(fileId);
            }
            messageStore.onTransferEnd(fileId, 103);
            QlinkMessageStore.insertFmFileInfo(msg, false);
        } else {
            messageStore.onTransferEnd(fileId, 122);
            if (4 == errorCode || noSpaceHappened) {
                QlinkAppUtil.Log.error("QlinkMessageReceiver", QlinkAppUtil.Log.levelVerbose, "[" + fileId + "] onRecvDone, is nospace," +
                        "  mHappenNoSpace:" + noSpaceHappened );
                messageStore.updateAllStatus(122);
                if (!noSpaceHappened) {
                    noSpaceHappened = true;
                    logicProcessor.onNoSpace(buildTmpFileBundle());
                }
            }
        }
    }


    /**
     * 文件传输过程回传的进度值
     */
    public void onRecvProgress(String url, long transfered, long total, int cntTrans, long has, int speed, int extra, long fileId) {
        if (thumbTaskIds.contains(fileId))  return;

        // Swaps the earlier count for the new one: a total of 900, with 400 seen before and 600
        // now, gives 1100.
        long sendTransLen = messageStore.getSumSize();
        if (lastProgress.containsKey(fileId)) {
            sendTransLen -= lastProgress.get(fileId);
        }
        sendTransLen += transfered;

        lastProgress.put(fileId, transfered);
        messageStore.setSumSize(sendTransLen);
        messageStore.setAveSpeed(speed + extra);

        // Computed in long before narrowing: 250 of 1000 bytes gives 25. An empty or unknown total
        // gives 0.
        int p = (0 == total) ? 0 : (int)((transfered * 100) / total);
        messageStore.onSendProgress(fileId, p);
    }


    public void onRecvStart(String url, long totalLen, long downloadSpeed, long fileId) {
        if (thumbTaskIds.contains(fileId))  return;

        // Starts the file at 0 so the first progress call adds its full count, then moves the
        // message to state 112 through onTransferEnd.
        lastProgress.put(fileId, 0L);
        messageStore.onTransferStarted();

        messageStore.onTransferEnd(fileId, 112);
    }


}// end of class
