/*
 * Drives the receiving side's preparation screen until files start arriving or the connection
 * fails. onCreate reads the peer type and network name from the launching intent and registers
 * both listeners. onDataReady then starts receiving and arms a timeout. Engine callbacks rewrite
 * the title and subtitle, and failures go through handleConnectFailure, which sets errorShown,
 * stops the processor and shows an exit dialog. The first message-store change hands off to
 * QlinkTransferActivity. errorShown also decides how a back press and an incoming share request
 * are handled.
 */
package com.tencent.qlink.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.core.QlinkWifiSupplicant;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUIUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qlink.widget.QlinkRecvIosGuideDialog;

import cooperation.qlink.QlAndQQInterface;

import java.util.ArrayList;
import java.util.List;

public class QlinkRecvPrepareActivity extends QlinkBasePrepareActivity {

	private static String TAG = "QlinkRecvPrepareActivity";

	/**
	 * Set only when the transfer page is opened while the app is in the background; onForeground
	 * then finishes this screen.
	 */
	private boolean transferStarted = false;
	/**
	 * Makes onMessageStoreChanged hand off only once; later calls just clear errorShown.
	 */
	private boolean storeHandled = false;
	/**
	 * True once a failure or timeout has been shown. It lets a back press quit at once instead of
	 * asking, and it lets a share request open the share dialog instead of only showing a toast.
	 */
	private boolean errorShown = false;
	/**
	 * Keeps the delayed guide from being posted more than once, even when onResume runs again.
	 */
	private boolean guideShown = false;
	private int shareSource;
	protected String ssid;
	/**
	 * Replaced by each page-2 bundle in onBundle and passed on to the send screen if the share
	 * dialog is accepted; it is null when the bundle lacks the key.
	 */
	private ArrayList<String> pendingFilePaths = new ArrayList<String>();
	private QQCustomDialog errorDialog;
	private QQCustomDialog shareDialog;
	private QQCustomDialog disconnectDialog;
	private QlinkRecvIosGuideDialog iosGuideDialog;

	private QlinkLogicEngineListenser mQlinkLogicEngineListener = new QlinkLogicEngineListenser() {
		@Override
		public void onMobileDataClosed(boolean transferModeOn) {
			// A long toast is shown when transfer mode is on; otherwise a short one.
			if (transferModeOn) {
				QlinkUtil.showLongToast(appInterface, 2131763800);
			} else {
				QlinkUtil.showShortToast(appInterface, 2131763801);
			}
		}

		@Override
		public void onConnectedFailed(int errCode) {
			titleText.setText("连接失败");
			subtitleText.setVisibility(View.INVISIBLE);
			// Only a peer that is not an iPhone gets the separate WiFi-off message; an iPhone peer
			// always gets the plain one.
			if (!peerIsIphone) {
				if (!QlinkWifiSupplicant.isWifiEnabled()) {
					handleConnectFailure("WiFi未开启，连接失败。");
				} else {
					handleConnectFailure("连接失败。");
				}
			} else {
				handleConnectFailure("连接失败。");
			}
		}

		@Override
		public void onCreateAPFailed(int errCode) {
			titleText.setText("连接创建失败");
			subtitleText.setVisibility(View.INVISIBLE);
			handleConnectFailure("连接创建失败。");
		}

		@Override
		public void onCreateAPSuccess(String phoneWifiSSid) {
			QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onCreateAPSuccess!!");
			// With an iPhone peer, the network name reported here is shown so the peer can join
			// it; otherwise only a waiting title appears.
			if (peerIsIphone) {
				titleText.setText("请让对方连接以下WiFi网络");
				subtitleText.setText(phoneWifiSSid);
				subtitleText.setVisibility(View.VISIBLE);
			} else {
				titleText.setText("连接中，请稍候…");
				subtitleText.setVisibility(View.INVISIBLE);
			}

		}

		@Override
		public void onDisConnected(long peerUin) {
			titleText.setText("连接断开");
			subtitleText.setVisibility(View.INVISIBLE);
			handleConnectFailure("连接断开。");
		}

		@Override
		public void onConnectionClosed(String wifiSSid, int errCode) {
			titleText.setText("连接被关闭");
			subtitleText.setVisibility(View.INVISIBLE);
			handleConnectFailure("连接被关闭。");
		}

		@Override
		public void onMessageStoreChanged(boolean isReceived, ArrayList<QlinkMessage> msgList) {
			// Runs on every store change, so after any message a share request in onBundle only
			// gets the toast.
			errorShown = false;
			if (!storeHandled) {
				storeHandled = true;
				// Without a peer from the intent, the first stored message's peer uin is used. A
				// uin of 0 counts as absent.
				if (peerUin == null) {
					List<QlinkMessage> list = appInterface.getLogicEngine().getMessages();
					if (list != null && list.size() > 0) {
						QlinkMessage item = list.get(0);
						if (item != null && 0L != item.getPeerUin()) {
							peerUin = String.valueOf(item.getPeerUin());
						}
					}
				}
				if (peerUin == null) {
					QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onMessageStoreChanged on recv.but mConnedPeerUinOnRecv=null ");
					return;
				}

				// A null list is logged as a count of 0.
				int curTotal = (null != msgList) ? msgList.size() : 0;
				QlinkAppUtil.normalizeText(peerUin);
				QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: recv file. curCount:" + curTotal + " from:" + peerUin);

				// a picture or video among the received files (file types 0 and 2)
				boolean hasMediaFile = false;
				if (msgList != null) {
					// Stops at the first file whose type matches, so one picture or video is
					// enough to set the flag.
					for (QlinkMessage msg : msgList) {
						QlinkMessage.NBFileSendInfo fileInfo = msg.getFileInfo();
						if (fileInfo != null) {
							int fileType = FileManagerUtil.getFileType(fileInfo.getSendName());
							if ((0 == fileType) || (2 == fileType)) {
								hasMediaFile = true;
								break;
							}
						}
					}
				}

				Intent transIntent = new Intent(QlinkRecvPrepareActivity.this, QlinkTransferActivity.class);
				transIntent.putExtra("_MODE_", 0);
				transIntent.putExtra("_UIN_", peerUin);
				transIntent.putExtra("_FROM_SEARCH_PAGE_", true);
				transIntent.putExtra("_RECV_MEDIAFILE_", hasMediaFile);
				transIntent.putExtra("_FROM_QLINK_START_", finishToDefault);
				// Stops the timer armed in onDataReady before this screen is left.
				cancelTimeoutTimer();
				// In the background this activity is not finished now. transferStarted lets
				// onForeground finish it once the app returns, and the observer is marked as being
				// on the transfer page.
				if (appInterface.isInBackground()) {
					QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onMessageStoreChanged isBackgroundRuning set inTransPage");
					transIntent.putExtra("_BACKGROUND_START_", true);
					appInterface.getLoyalObs().setInTransPage(true);
					transferStarted = true;
					startActivity(transIntent);
					overridePendingTransition(2130771996, 2130771997);
				} else {
					QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: recv msg enter transfer page");
					startActivity(transIntent);
					overridePendingTransition(2130771996, 2130771997);
					finish();
				}
			}
		}
	};

	/**
	 * Passes user-info and portrait updates to the inherited handlers, closes this screen after a
	 * background hand-off, and reacts to share requests sent as bundles.
	 */
	private QlinkLoyalObs.Cb loyalObserver = new QlinkLoyalObs.Cb() {
		@Override
		protected void onUserInfo(QlAndQQInterface.UserInfo info) {
			onUserInfoChanged(info);
		}

		@Override
		protected void onHeadChanged(String uin, String path) {
			onPortraitChanged(uin, path);
		}

		@Override
		protected void onForeground() {
			if (transferStarted) {
				finish();
			}
		}

		@Override
		protected void onBundle(Bundle params) {
			if (params == null) {
				return;
			}
			// A missing page index reads as -1, so only bundles that carry page 2 are handled.
			int page = params.getInt("_PgIndex_", -1);
			if (2 != page) {
				return;
			}

			shareSource = params.getInt("string_from", -1);
			pendingFilePaths = params.getStringArrayList("string_filepaths");
			// Before any error, a share request only gets a toast. After an error, only source 10
			// opens the share dialog; any other source just has its paths stored.
			if (!errorShown) {
				QlinkUIUtil.showToastText("正在接收文件，请完成后再试。", 3);
			} else if (10 == shareSource) {
				// showShareDialog does nothing while a dialog exists, so the old one is closed
				// first and a fresh one is built.
				dismissShareDialog();
				showShareDialog("你从系统分享选择了文件，是否立即分享？");
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A "_DEVICE_" value of 1 marks the peer as an iPhone; a missing extra reads as 0.
		peerIsIphone = 1 == intent.getIntExtra("_DEVICE_", 0);
		ssid = intent.getStringExtra("_SSID_");
		finishToDefault = intent.getBooleanExtra("_FROM_QLINK_START_", false);
		intent.getStringExtra("subfrom");

		// finishToDefault selects which of two action codes is reported.
		if (finishToDefault) {
			QlinkProxyForQQ.getInstance().reportAction("0X800565E", 1);
		} else {
			QlinkProxyForQQ.getInstance().reportAction("0X800565F", 1);
		}
		// Both listeners must be registered before onDataReady can start receiving, since they
		// carry all later progress.
		registerObservers(mQlinkLogicEngineListener, loyalObserver);
	}

	@Override
	protected void onTimeout() {
		// Receiving is stopped before any failure UI is shown.
		appInterface.getLoyalObs().stopWork();
		subtitleText.setVisibility(View.INVISIBLE);
		// An iPhone peer gets the disconnect dialog; any other peer goes through the common
		// failure path.
		if (peerIsIphone) {
			titleText.setText("建立连接超时。");
			errorShown = true;
			dismissDisconnectDialog();
			showDisconnectDialog();
		} else {
			titleText.setText("连接超时");
			handleConnectFailure("连接超时。");
		}
		QlinkProxyForQQ.getInstance().reportAction("0X8005665", 1);
	}

	@Override
	protected void onDataReady() {
		appInterface.getLoyalObs().startRecv(peerUin, peerNick, peerIsIphone, pairKey, ssid);
		// The iPhone case waits 3 * 60 * 1000 = 180000 ms; any other peer waits 90 * 1000 = 90000
		// ms.
		if (peerIsIphone) {
			titleText.setText("连接创建中，请稍候…");
			setTimeoutTimer(3 * 60 * 1000);
		} else {
			titleText.setText("连接中，请稍候…");
			setTimeoutTimer(90 * 1000);
		}
	}

	@Override
	protected boolean onBackEvent() {
		// Every back press is consumed. After an error it stops work and leaves; before one it
		// only asks for confirmation.
		if (errorShown) {
			appInterface.getLoyalObs().stopWork();
			if (finishToDefault) {
				jumpToDefaultActivity();
			} else {
				finish();
			}
			return true;
		} else {
			showErrorDialog(getString(2131763632));
			return true;
		}
	}

	private void dismissRecvErrorDialog() {
		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}
	}

	private void dismissIosGuide() {
		if (iosGuideDialog != null) {
			iosGuideDialog.dismiss();
			iosGuideDialog = null;
		}
	}

	private void dismissShareDialog() {
		if (shareDialog != null) {
			shareDialog.dismiss();
			shareDialog = null;
		}
	}

	private void dismissDisconnectDialog() {
		if (disconnectDialog != null) {
			disconnectDialog.dismiss();
			disconnectDialog = null;
		}
	}

	@Override
	protected int getScene() {
		return 2;
	}

	/**
	 * Marks the error, stops the engine and replaces any open error dialog so the newest message
	 * is the one shown.
	 */
	protected void handleConnectFailure(String msg) {
		errorShown = true;
		appInterface.getLogicEngine().stopProcessor();
		dismissRecvErrorDialog();
		showRecvErrorDialog(msg);
	}

	/**
	 * The first button stops work and opens QlinkRecvDefaultActivity. The second button stops work
	 * and closes this screen, first opening QlinkDefaultActivity when finishToDefault is set.
	 */
	private void showRecvErrorDialog(String title) {
		// A no-op while a dialog is up; callers that want a new message dismiss the old dialog
		// first.
		if (errorDialog != null) {
			return;
		}
		errorDialog = DialogUtil.createCustomDialog(this, 230, title, null, 2131763593, 2131763591,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						appInterface.getLoyalObs().stopWork();
						Intent intent = new Intent(QlinkRecvPrepareActivity.this,
								QlinkRecvDefaultActivity.class);
						startActivity(intent);
						finish();
						overridePendingTransition(2130771993, 2130771994);
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						appInterface.getLoyalObs().stopWork();
						dismissErrorDialog();
						if (finishToDefault) {
							Intent intent = new Intent(QlinkRecvPrepareActivity.this,
									QlinkDefaultActivity.class);
							startActivity(intent);
							overridePendingTransition(2130771993, 2130771994);
						}
						finish();
					}
				});
		errorDialog.show();
	}

	private void showIosGuide() {
		if (iosGuideDialog != null) {
			return;
		}
		// Shows the network name held in ssid; its button only closes the guide.
		iosGuideDialog = QlinkRecvIosGuideDialog.createWithMessage(this, ssid, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissIosGuide();
			}
		});
		iosGuideDialog.show();
	}

	private void showShareDialog(String message) {
		if (shareDialog != null) {
			return;
		}
		String title = this.getString(2131763608);

		// Accepting stops receiving and opens QlinkSendDefaultActivity with source 10 and the
		// stored paths; declining only closes the dialog.
		shareDialog = DialogUtil.createCustomDialog(this, 230, title, message, 2131763588, 2131763594,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						appInterface.getLoyalObs().stopWork();
						dismissShareDialog();
						Intent intent = new Intent(QlinkRecvPrepareActivity.this,
								QlinkSendDefaultActivity.class);
						intent.putExtra("string_from", 10);
						intent.putExtra("string_filepaths", pendingFilePaths);
						intent.putExtra("_FROM_QLINK_START_",
								finishToDefault);
						startActivity(intent);
						overridePendingTransition(2130771996, 2130771997);
						finish();
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissShareDialog();
					}
				});
		shareDialog.show();
	}

	private void showDisconnectDialog() {
		if (disconnectDialog != null) {
			return;
		}
		String title = this.getString(2131763608);
		String message = this.getString(2131763795);

		// The first button reopens QlinkRecvDefaultActivity. The second stops work and either
		// jumps to the default screen or just finishes.
		disconnectDialog = DialogUtil.createCustomDialog(this, 230, title, message, 2131763588, 2131763591,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDisconnectDialog();
						Intent intent = new Intent(QlinkRecvPrepareActivity.this,
								QlinkRecvDefaultActivity.class);
						startActivity(intent);
						overridePendingTransition(2130771993, 2130771994);
						finish();
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						appInterface.getLoyalObs().stopWork();
						dismissDisconnectDialog();
						if (finishToDefault) {
							jumpToDefaultActivity();
						} else {
							finish();
						}
					}
				});
		disconnectDialog.show();
	}

	@Override
	public void onDestroy() {
		// Closes the error, share, guide and disconnect dialogs before the activity is destroyed.
		dismissErrorDialog();
		dismissDisconnectDialog();
		dismissShareDialog();
		dismissIosGuide();
		super.onDestroy();
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onResume() {
		// Only for an iPhone peer, the guide opens 1000 ms after the first resume. It is skipped
		// if the activity is finishing by then.
		if (!guideShown && peerIsIphone) {
			guideShown = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (QlinkRecvPrepareActivity.this.isFinishing()) {
						return;
					}
					showIosGuide();
				}
			}, 1000);
		}
		super.onResume();
	}
}
