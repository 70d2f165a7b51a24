/*
 * Sends local files to a peer. sendFilesInternal wraps each file in a message and stores the
 * messages in groups of ten. sendFileMsgAsync then runs on a dedicated thread, where it computes
 * MD5s, builds encrypted file and thumbnail URLs, and announces them to the peer in batches. When
 * the peer asks for one of those URLs, onFileRequest decrypts it back to a file id and hands the
 * file or its thumbnail to the native layer. onSendProgress and onSendDone then update the shared
 * store's byte total, speed and states, while thumbnail tasks (file id plus thumbIdOffset, kept in
 * thumbTaskIds) are left out of that bookkeeping.
 */
package com.tencent.qlink.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.pluginsdk.PluginBaseInfoHelper;
import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qphone.base.util.BaseApplication;
import com.tencent.qphone.base.util.Cryptor;

import cooperation.qlink.QlAndQQInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QlinkMessageSender {

	/**
	 * Holds the ids of thumbnail uploads; onSendDone and onSendProgress skip their bookkeeping for
	 * these ids.
	 */
	private Set<Long> thumbTaskIds = new HashSet<Long>();
	/**
	 * Holds the last byte count reported for each file id, so the running total can have that
	 * share swapped instead of counting it twice.
	 */
	private Map<Long, Long> lastProgress = new HashMap<Long, Long>();

	/**
	 * Is used by buildFileUrl, buildThumbUrl and decodeUrl alike, so a URL decodes back to its id
	 * only under this same key.
	 */
	private static String cryptKey = "<URL_CRYPT_KEY>";
	private static int thumbIdOffset = 100;

	private QlinkLogicProcessor logicProcessor;
	private QlinkMessageStore messageStore;
	private QlinkJniProxy jniProxy;

	/**
	 * Is started in the constructor; every announcement job is posted to this one thread and runs
	 * there in order, away from the caller's thread.
	 */
	private HandlerThread sendThread;
	private QlinkProtocolProcessor protocolProcessor;
	private Handler sendHandler;

	public QlinkMessageSender(QlinkLogicProcessor logicProcessor, QlinkMessageStore messageStore, QlinkProtocolProcessor protocolProcessor, QlinkJniProxy jni ) {
		this.logicProcessor = logicProcessor;
		this.protocolProcessor = protocolProcessor;
		this.messageStore = messageStore;
		this.jniProxy = jni;

		sendThread = new HandlerThread("QlinkSendMsgThread");
		sendThread.start();
		sendHandler = new Handler(sendThread.getLooper());
	}

	/**
	 * Holds what decodeUrl recovers: the file id and whether the URL asked for the thumbnail.
	 */
	private static class DecodedUrl {
		public long fileId;
		public boolean thumb;
	}

	/**
	 * Takes the text after the first "/?", decodes it from Base64, decrypts it with cryptKey and
	 * parses the plain text. "42#t=thumb" gives id 42 with thumb set, and "42" gives id 42 without
	 * it. It returns null for a null URL, a missing "/?", or a failed decode or decrypt; a
	 * non-numeric id makes Long.valueOf throw NumberFormatException, which is not caught here.
	 */
	private static DecodedUrl decodeUrl(String url) {
		if (url == null) {
			QlinkAppUtil.Log.info("QlinkMessageSender", QlinkAppUtil.Log.levelVerbose, "decodeUrl failed. url = null");
			return null;
		}
		int len = url.length();
		int index = url.indexOf("/?");
		if (index < 0) {
			QlinkAppUtil.Log.error("QlinkMessageSender", QlinkAppUtil.Log.levelVerbose, "decodeUrl failed. format error. not find ?");
			return null;
		}

		index += 2;//"/?".len

		String urlData = url.substring(index, len);
		if (urlData == null) {
			QlinkAppUtil.Log.error("QlinkMessageSender", QlinkAppUtil.Log.levelVerbose, "decodeUrl failed. no urlData");
			return null;
		}

		byte[] b64 = PluginBaseInfoHelper.Base64Helper.decode(urlData, 0);
		if (b64 == null) {
			QlinkAppUtil.Log.error("QlinkMessageSender", QlinkAppUtil.Log.levelVerbose, "decodeUrl failed. base64 decode err");
			return null;
		}

		Cryptor cryptor = new Cryptor();
		byte[] fileDecrypt = cryptor.decrypt(b64, cryptKey.getBytes());
		if (fileDecrypt == null) {
			QlinkAppUtil.Log.error("QlinkMessageSender", QlinkAppUtil.Log.levelVerbose, "decodeUrl failed. decrypt err");
			return null;
		}

		String result = new String(fileDecrypt);

		DecodedUrl decodedUrl = new DecodedUrl();
		len = result.length();
		if (result.contains("t=thumb")) {
			index = result.indexOf('#') + 1;
			if (index < 0) {
				QlinkAppUtil.Log.error("QlinkMessageSender", QlinkAppUtil.Log.levelVerbose, "decode thrumbUrl failed. format error");
				return null;
			}

			// index − 1 is the position of '#', so the id is the text before it.
			String fileId = result.substring(0, index-1);
			decodedUrl.fileId = Long.valueOf(fileId);
			decodedUrl.thumb = true;
		} else {
			String fileId = result.substring(0, len);
			decodedUrl.fileId = Long.valueOf(fileId);
			decodedUrl.thumb = false;
		}

		return decodedUrl;
	}

	public static String buildThumbUrl(long fileId, short port) {
		//获取的是缩略图
		String origin = String.valueOf(fileId) + "#t=thumb";

		Cryptor cryptor = new Cryptor();
		byte[] thrumbCrypt = cryptor.encrypt(origin.getBytes(), cryptKey.getBytes());
		String base64 = PluginBaseInfoHelper.Base64Helper.encodeToString(thrumbCrypt, 0);

		return "http://{fromip}:" + port +  "/?" + base64;
	}

	/**
	 * Encrypts only the id, with no marker, so decodeUrl can tell a file URL from a thumbnail URL
	 * by the "t=thumb" text alone.
	 */
	public static String buildFileUrl(long fileId, short port) {
		String origin = String.valueOf(fileId);

		Cryptor cryptor = new Cryptor();
		byte[] fileCrypt = cryptor.encrypt(origin.getBytes(), cryptKey.getBytes());
		String base64 = PluginBaseInfoHelper.Base64Helper.encodeToString(fileCrypt, 0);



		return "http://{fromip}:" + port + "/?" + base64;
	}


	/**
	 * Returns false for an empty list or an ip of 0; otherwise it returns only whether the job was
	 * queued. Messages that are stored but not announced are left as they are.
	 */
	private boolean sendFileMsgAsync(final int peerIp, final short peerPort, final List<QlinkMessage> messages){
		if (messages == null || messages.size() == 0) {
			QlinkAppUtil.Log.error("QlinkMessageSender", QlinkAppUtil.Log.levelVerbose, "sendFileMsgSync. no any msg");
			return false;
		}

		QlinkAppUtil.Log.info("QlinkMessageSender", QlinkAppUtil.Log.levelVerbose, "sendFileMsgSync " +
				" peerIp:" + peerIp +
				" peerPort:" + peerPort + " msgsize:" + messages.size());

		if (peerIp == 0) {
			return false;
		}

		return sendHandler.post(new Runnable() {
			@Override
			public void run() {
				final int MAX_SEND_FILECNT = 5;
				long lastSendTime = System.currentTimeMillis();
				ArrayList<QlinkMessage.NBFileSendInfo> sendInfos = new ArrayList<QlinkMessage.NBFileSendInfo>(MAX_SEND_FILECNT);

				Long lastSeq = 0L;
				long mySelfUin = 0;

				for (QlinkMessage msg : messages) {
					if (msg == null) continue;

					String filePath = msg.getFileInfo().getSendPath();
					long fileId = msg.getSessionId();

					QlinkMessage.NBFileSendInfo fileSendInfo = msg.getFileInfo();
					mySelfUin = msg.getSelfUin();

					//文件信息
					if (fileSendInfo.getSendMd5()  == null) {
						long start = System.currentTimeMillis();
						byte[] fileMd5 = FileManagerUtil.getFileMd5(filePath);
						if (fileMd5 == null) {
							QlinkAppUtil.Log.error("QlinkMessageSender", QlinkAppUtil.Log.levelVerbose, "[" + fileId + "] generateFileSendInfo. can not get md5");
							continue;
						}
						fileSendInfo.setSendMd5(QlinkUtil.bytesToHex(fileMd5));

						String filePathUrl = buildFileUrl(fileId, logicProcessor.getPort());
						fileSendInfo.setUrl(filePathUrl);

						String thumbPath = QlinkUtil.createThumbnail(BaseApplication.getContext(), filePath);
						String thumbMd5 = null;

						if (thumbPath != null) {
							byte[] thumbMd5Bytes = FileManagerUtil.getFileMd5(thumbPath);
							if (thumbMd5Bytes != null) {
								thumbMd5 = QlinkUtil.bytesToHex(thumbMd5Bytes);
							}
						}

						if (thumbMd5 != null) {
							fileSendInfo.setThumbMd5(thumbMd5);
						}
						// The thumbnail path is stored even when it is null, and the thumbnail URL
						// is set whether or not createThumbnail produced a file.
						fileSendInfo.setThumbPath(thumbPath);
						thumbPath = buildThumbUrl(fileId, logicProcessor.getPort());
						fileSendInfo.setThumbUrl(thumbPath);

						QlinkAppUtil.Log.info("QlinkMessageSender", QlinkAppUtil.Log.levelVerbose, "[" + fileId + "] generateFileInfo. url:" + filePathUrl + " thumbUrl:" + thumbPath
								+ " taketime:" + (System.currentTimeMillis() - start) +"(ms)");
					}

					long now = System.currentTimeMillis();
					sendInfos.add(fileSendInfo);

					// Sends a batch once it holds five entries, or when more than 5000 ms have
					// passed since the last send; seven quick messages go out as 5 and then 2. The
					// time check runs only when an entry is added, so a slow MD5 can trigger an
					// early, smaller batch.
					if (sendInfos.size() >= MAX_SEND_FILECNT || (now  - lastSendTime) > 5000) {
						//发送消息
						QlinkAppUtil.Log.info("QlinkMessageSender", QlinkAppUtil.Log.levelVerbose, "sendFileMsg...." + sendInfos.size());
						protocolProcessor.sendNBFileSend(peerIp, peerPort, mySelfUin, sendInfos, lastSeq);

						//清空数据
						sendInfos.clear();
						lastSendTime = now;
					}
				}
				// Sends whatever is left after the loop, always fewer than five entries, as one
				// final batch.
				if (sendInfos.size() > 0) {
					protocolProcessor.sendNBFileSend(peerIp, peerPort, mySelfUin, sendInfos, lastSeq);
				}
			}
		});
	}

	public boolean sendFilesOffline(long contact, QlAndQQInterface.SendFileInfos sendFileInfos) {
		// With ip 0 the messages are stored in state 101, but sendFileMsgAsync refuses ip 0, so
		// this returns false and nothing is announced.
		return sendFilesInternal(contact, 0, (short)0, sendFileInfos, false);
	}
	public void onFileRequest(String uri,long who){
		DecodedUrl decodedUrl = decodeUrl(uri);
		if (decodedUrl == null) {
			QlinkAppUtil.Log.error("QlinkMessageSender", QlinkAppUtil.Log.levelVerbose, "onFileRequest. decode url failed url:" + uri);
			return;
		}

		String filePath = null;

		// An unknown id is refused with a reason passed to the native layer.
		QlinkMessage msg = messageStore.getMessage(decodedUrl.fileId);
		if (msg == null) {
			jniProxy.refuseFile(who, decodedUrl.fileId, "not find msg");
			return;
		}

		if (decodedUrl.thumb) {
			//接受文件--缩略图
			long thumbId = decodedUrl.fileId + thumbIdOffset;
			// The thumbnail task id is recorded before acceptFile, so the send callbacks skip it
			// from the start.
			thumbTaskIds.add(thumbId);
			jniProxy.acceptFile(who, thumbId, msg.getFileInfo().getThumbPath(), thumbId);
		} else {
			//接受文件--正常文件
			filePath = msg.getFileInfo().getSendPath();

			// A regular file moves to state 111 and counts as a started transfer only if
			// acceptFile succeeds; otherwise it gets 122.
			if (jniProxy.acceptFile(who, decodedUrl.fileId, filePath, decodedUrl.fileId)) {
				messageStore.onTransferEnd(decodedUrl.fileId, 111);
				messageStore.onTransferStarted();
			} else {
				messageStore.onTransferEnd(decodedUrl.fileId, 122);
			}
		}
	}

	/**
	 * 处理文件发送情况的响应 一般发生在NBFileSendRefuse/NBFileSendCancel/NBFileSendAccept
	 */
	public void onFileResult(long fileId, int status, int errorCode) {
		QlinkMessage msg = messageStore.getMessage(fileId);
		// Unknown ids are ignored.
		if (msg == null) return;

		// A status of 1 sets state 103; any other value sets 122.
		if (1 == status) {
			messageStore.onTransferEnd(fileId, 103);
		} else {
			messageStore.onTransferEnd(fileId, 122);
		}
	}


	public void onSendDone(boolean success, int errorCode, String filePath, int speed, int extra, long fileId) {
		if (thumbTaskIds.contains(fileId))  {
			// A thumbnail completion only forgets its task id and changes no totals or states.
			thumbTaskIds.remove(fileId);
			return;
		}

		QlinkMessage msg = messageStore.getMessage(fileId);
		if (msg == null) {
			return;
		}

		// Swaps this file's partial count for its full size even on failure: a total of 900 with
		// 400 recorded and a size of 1000 gives 1500.
		long transLen = messageStore.getSumSize();
		if (lastProgress.containsKey(fileId))  {
			transLen -= lastProgress.get(fileId);
			lastProgress.remove(fileId);
		}
		transLen += msg.getFileInfo().getSendSize();


		messageStore.onTransferStopped();
		messageStore.setSumSize(transLen);
		messageStore.setAveSpeed(speed + extra);


		if (success) {
			messageStore.onTransferEnd(fileId, 105);
			// A success is recorded with true, where onRecvDone passes false.
			QlinkMessageStore.insertFmFileInfo(msg, true);
		} else {
			messageStore.onTransferEnd(fileId, 122);
		}
	}

	public void onSendProgress(String filePath, long transfered, long total, int cntTrans, long has, int speed, int extra, long fileId) {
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

		// Percent of this file, computed in long: 250 of 1000 bytes gives 25. An empty or unknown
		// total gives 0.
		int p = (0 == total) ? 0 : (int)((transfered * 100) / total);
		messageStore.onSendProgress(fileId, p);
	}

	/**
	 * Sets every stored message to state 104 and announces all of them again to the given peer;
	 * messages whose info was built earlier keep their URLs.
	 */
	public void sendCacheFiles(int peerIp, short port) {
		QlinkAppUtil.Log.info("QlinkMessageSender", QlinkAppUtil.Log.levelVerbose, "sendCacheFiles. peerIp:" + peerIp + " peerPort:" + port);
		List<QlinkMessage> sendFileMsgs = new LinkedList<QlinkMessage>();
		for (QlinkMessage msg : messageStore.getMessages()) {
			if (msg != null) {
				msg.setState(104);
				sendFileMsgs.add(msg);
			}
		}
		sendFileMsgAsync(peerIp, port, sendFileMsgs);
	}

	public boolean sendFilesConnected(long contact, int peerIp, short port, QlAndQQInterface.SendFileInfos sendFileInfos) {
		return sendFilesInternal(contact, peerIp, port, sendFileInfos, true);
	}

	public boolean sendFilesInternal(long contact, int peerIp, short port,
    								 QlAndQQInterface.SendFileInfos sendFileInfos, boolean bConnected) {
		QlinkAppUtil.Log.info("QlinkMessageSender", QlinkAppUtil.Log.levelVerbose, "sendFiles"
				+ " peerUin:" + contact
				+ " peerIp:" + peerIp
				+ " peerPort:" + port
				+ " bConnected:" + bConnected);

		// A null or empty input returns false before any message is created or stored.
		if (sendFileInfos == null || sendFileInfos.infos == null) {
			QlinkAppUtil.Log.error("QlinkMessageSender", QlinkAppUtil.Log.levelVerbose, "sendFiles param error");
			return false;
		}

		if (sendFileInfos.infos.size() <= 0) {
			QlinkAppUtil.Log.error("QlinkMessageSender", QlinkAppUtil.Log.levelVerbose, "sendFiles. no any file");
			return false;
		}

		ArrayList<QlinkMessage> msgs = new ArrayList<QlinkMessage>();
		ArrayList<QlinkMessage> inserDbMsgs = new ArrayList<QlinkMessage>(10);

		int fileCount = 0;
		QlAndQQInterface.SendFileInfo[] fileInfosArray = new QlAndQQInterface.SendFileInfo[0];
		QlAndQQInterface.SendFileInfo[] sendInfosArray = sendFileInfos.infos.toArray(fileInfosArray);
		QlAndQQInterface.SendFileInfo sendFileInfo;
	
		while(fileCount < sendInfosArray.length){
			sendFileInfo= sendInfosArray[fileCount];
			QlinkAppUtil.Log.info("QlinkMessageSender", QlinkAppUtil.Log.levelVerbose, "[" + sendFileInfo.sessionid + "] sendFiles ->" +
							" contact:" + contact +
							" filePath:" + sendFileInfo.filePath +
							" fileSize:" + sendFileInfo.fileSize );

			QlinkMessage.NBFileSendInfo fileSendInfo = new QlinkMessage.NBFileSendInfo();
			fileSendInfo.setFileId(sendFileInfo.sessionid);
			fileSendInfo.setSendPath(sendFileInfo.filePath);
			fileSendInfo.setSendName(QlinkUtil.getFileName(sendFileInfo.filePath));
			fileSendInfo.setSendSize(sendFileInfo.fileSize);

			QlinkMessage msg = new QlinkMessage(sendFileInfo.sessionid, contact, fileSendInfo, logicProcessor.getLocalUin());
			// Only offline sends set state 101; connected sends keep the state QlinkMessage starts
			// with.
			if (!bConnected) {
				msg.setState(101);
			}

			inserDbMsgs.add(msg);

			msgs.add(msg);
			fileCount++;

			// Stores messages in groups of ten before the async announcement starts: 23 files give
			// addMessages calls of 10, 10 and then 3.
			if (inserDbMsgs.size() >= 10) {
				messageStore.addMessages(inserDbMsgs);
				inserDbMsgs = new ArrayList<QlinkMessage>(10);
			}
		}

		if (inserDbMsgs.size() > 0) {
			messageStore.addMessages(inserDbMsgs);
		}
		// The result is sendFileMsgAsync's, so it reports whether announcing was queued, not
		// whether the messages were stored.
		return sendFileMsgAsync(peerIp, port, msgs);
	}
	

}// end of class
