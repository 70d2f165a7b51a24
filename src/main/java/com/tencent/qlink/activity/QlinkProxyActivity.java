/*
 * Acts as a routing screen: it reads the launch bundle, decides where the user should land, opens
 * that screen and normally finishes itself. onCreate fills the entry source, file paths and flags
 * from the "string_bundle" extra, then navigateByState separates share entries from all others.
 * Share entries first try to reuse a page that the shared work-state object reports as open, then
 * reset dialogs and switch on the current work state; other entries switch on the state directly.
 * Each branch either starts the transfer, send, default or receive-prepare screen, or keeps the
 * activity open behind a dialog whose buttons finish it later.
 */
package com.tencent.qlink.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mobileqq.R;
import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qmethod.pandoraex.monitor.DeviceInfoMonitor;

import cooperation.qlink.QlAndQQInterface;

import java.util.ArrayList;

/**
 * 根据不同的入口执行不同的逻辑，直接到达新页
 * 1. 根据当前的状态和入口执行不同的逻辑
 * 2. 然后跳到相应的页面
 */
public class QlinkProxyActivity extends QlinkBaseActivity {

	/**
	 * Forwarded unchanged to the transfer page under "STRING_CONTINUE_SEND_TO_".
	 */
	private boolean continueSendTo;

	private String selfNick;
	/**
	 * Read in onCreate, false when absent, and passed on only to the send page.
	 */
	private  boolean initSendIos;

	// 来源入口
	private int fromSource;
	
	// 传输文件路径
	private ArrayList<String> filePaths = new ArrayList<String>();
	/**
	 * Count of files selected before sharing, zero when the extra is missing. A non-zero value
	 * alone sends gotoDefaultPage to the send page, even with no paths.
	 */
	private int beforeShareCount = 0;

	//根据不同状态，执行不同操作
	private void navigateByState(){
		// Sources 7, 9 and 10 count as share entries; any other value, including 0 from a missing
		// extra, takes the non-share route.
		if (isShareFrom()) {
			routeShareEntry();
		} else {
			routeNonShareEntry();
		}
	}

	/**
	 * Closes a quit dialog left open, so showExitDialog can show a new one.
	 */
	private void dismissQuitDialog() {
		appInterface.getLoyalObs().dismissDialog();
	}

	private void routeShareEntry() {
		// Only source 7 records this report, and it runs before any routing, so it is sent even
		// when a saved page is reused.
		if (7 == fromSource) {
			QlinkProxyForQQ.getInstance().reportAction("0X8004AF8", 1);
		}

		// When a saved page is open, that method has already finished this activity, so nothing
		// below may run.
		if (tryOpenSavedPage())
			return;

		/*
		 * 重置上次传输状态
		 */
		appInterface.getLoyalObs().sendFinishDialogBroadcast();
		appInterface.getLoyalObs().sendFinishWorkingDialogBroadcast();
		// Stays true unless a branch leaves a dialog open; the activity must then stay alive,
		// because the dialog listeners finish it.
		boolean bFinish = true;
		switch (appInterface.getLoyalObs().getWorkState().mState) {
		case 1:
			bFinish = gotoDefaultPage();
			break;

		case 22:

		case 23:
			
			// For source 10 in states 22 or 23, the user chooses in the quit dialog instead of
			// going straight to the transfer page.
			if (10 == fromSource) {
				dismissQuitDialog();
				showExitDialog();
				bFinish = false;
			} else {
				gotoTransferPage();
				
			}
			
			break;
		case 21:
			appInterface.getLoyalObs().stopWork();
			bFinish  = gotoDefaultPage();
			break;
		case 31:

			// Same choice as states 22 and 23: source 10 gets the quit dialog, and other share
			// sources go to the transfer page.
			if (10 == fromSource) {
				dismissQuitDialog();
				showExitDialog();
				bFinish = false;
			} else {
				gotoTransferPage();
				
			}
			break;

		case 33:

			// Unlike state 31, state 33 with source 10 stops the running work and opens the
			// default page without asking.
			if (10 == fromSource) {
				appInterface.getLoyalObs().stopWork();
				bFinish = gotoDefaultPage();

			} else {
				gotoTransferPage();
				
			}
			break;

		case 32:
			// States 21, 32 and 34 stop the work first and then open the default page, whatever
			// the source.
			appInterface.getLoyalObs().stopWork();
			bFinish = gotoDefaultPage();
			break;

		case 34:
			appInterface.getLoyalObs().stopWork();
			bFinish = gotoDefaultPage();
			break;

		default:
			bFinish = gotoDefaultPage();
			break;
		}
		
		// For example, source 10 in state 31 sets bFinish to false, so the activity stays under
		// the quit dialog.
		if (bFinish)
			finish();
		
	}

	/**
	 *
	 * @return true 说明缓存了页面，已经跳转。否则才会去判断状态执行逻辑。
	 */
	private boolean tryOpenSavedPage() {
		// The checks run in this order: transfer, search, ready-send, then default page; the first
		// open page wins.
		if (appInterface.getLoyalObs().isInTransPage()) {
			// Only source 10 pushes the new file list to the open page; other share sources just
			// close this activity and leave that page as it is.
			if(10 == fromSource){
				Bundle bundle = new Bundle();
				bundle.putInt("string_from", fromSource);
				bundle.putStringArrayList("string_filepaths",
						filePaths);
				bundle.putInt("string_beforeshare_selectedfile_count",
						beforeShareCount);
				// _PgIndex_ tags the page the bundle targets: 3 for transfer here, 2 for search, 1
				// for ready-send and 4 for default.
				bundle.putInt("_PgIndex_", 3);
				appInterface.getLoyalObs().notifyBundleChanged(bundle);
			}

			finish();
			return true;

		} else if (appInterface.getLoyalObs().isInSearchPage()) {
			if(10 == fromSource){
				Bundle bundle = new Bundle();
				bundle.putInt("string_from", fromSource);
				bundle.putStringArrayList("string_filepaths",
						filePaths);
				bundle.putInt("string_beforeshare_selectedfile_count",
						beforeShareCount);
				bundle.putInt("_PgIndex_", 2);
				appInterface.getLoyalObs().notifyBundleChanged(bundle);
			}

			finish();
			return true;

		} else if (appInterface.getLoyalObs().isInReadySendPage()) {
			if(10 == fromSource){
				Bundle bundle = new Bundle();
				bundle.putInt("string_from",
						fromSource);
				bundle.putStringArrayList("string_filepaths",
						filePaths);
				bundle.putInt("string_beforeshare_selectedfile_count",
						beforeShareCount);
				bundle.putInt("_PgIndex_", 1);
				appInterface.getLoyalObs().notifyBundleChanged(bundle);
			}
			finish();
			return true;

		} else if (appInterface.getLoyalObs().isInDefaultPage()) {
			if(10 == fromSource){
				// Only the default-page case sends the destroy broadcast before notifying the
				// bundle.
				sendDestroyBroadcast();

				Bundle bundle = new Bundle();
				bundle.putInt("string_from", fromSource);
				bundle.putStringArrayList("string_filepaths",
						filePaths);
				bundle.putInt("string_beforeshare_selectedfile_count",
						beforeShareCount);
				bundle.putInt("_PgIndex_", 4);
				appInterface.getLoyalObs().notifyBundleChanged(bundle);
			}
			finish();
			return true;
		}
		// No saved page is open, so the caller falls back to routing by work state.
		return false;
	}


	/**
	 * Mirrors routeShareEntry without the report call, the saved-page check and the source-10
	 * dialog paths; the activity finishes here unless gotoDefaultPage returns false.
	 */
	private void routeNonShareEntry(){
		boolean bFinish = true;
		switch (appInterface.getLoyalObs().getWorkState().mState) {
		case 1:
			bFinish  = gotoDefaultPage();
			break;
		case 22:
			
		case 23:
			
			// States 22, 23, 31 and 33 resume the running transfer on its page.
			gotoTransferPage();
			
			break;
		case 21:
			appInterface.getLoyalObs().stopWork();
			bFinish = gotoDefaultPage();
			break;
		case 31:
			
			gotoTransferPage();
			
			break;

		case 32:

			appInterface.getLoyalObs().stopWork();
			bFinish = gotoDefaultPage();
			break;

		case 34:
			appInterface.getLoyalObs().stopWork();
			bFinish = gotoDefaultPage();
			break;

		case 33:

			gotoTransferPage();
			
			break;

		default:
			bFinish  = gotoDefaultPage();
			break;
		}
		
		if (bFinish)
			finish();
	}

	// 默认第一个页面
	private boolean gotoDefaultPage(){
		
		QlinkAppUtil.Log.info(
      "QlinkProxyActivity",
      QlinkAppUtil.Log.levelVerbose,
      "UI_LOG: gotoDefaultPage.");
		
		boolean bRet = true;
		// && binds tighter than ||, so the send page opens when the list is non-null and
		// non-empty, or when beforeShareCount is non-zero; for example, null paths with a count of
		// 2 still go to the send page.
		if (filePaths != null && filePaths.size() != 0 || beforeShareCount != 0)	{
			gotoSendPage();
			
		}
		else if (fromSource == 11) {

			try {
				// Source 11 carries a scanned peer; it is refused while the work state is 22, 23
				// or 31, and the activity stays open behind the busy dialog.
				int state = appInterface.getLoyalObs().getWorkState().mState;

				if( (22 == state)
						|| (23 == state)
						|| (31 == state) ){

					bRet = false;
					showBusyDialog();

				} else {

					Intent intentUri = getIntent();
					// If the "string_bundle" extra is missing, these reads throw, and the catch
					// below turns that into the error dialog.
					Bundle bundleUri = intentUri.getBundleExtra("string_bundle");
					String url = bundleUri.getString("url");
					String key = bundleUri.getString("key");
					String peerUin = bundleUri.getString("peerUin");
					String peerNick = bundleUri.getString("peerNick");
					String peerOS = bundleUri.getString("peerOS");
					String apSSID = bundleUri.getString("apSSID");
					boolean fromQlink = bundleUri.getBoolean("fromqlink");
					QlinkAppUtil.normalizeText(peerUin);
					QlinkAppUtil.Log.info(
							"QlinkProxyActivity",
							QlinkAppUtil.Log.levelVerbose,
							"shao miao result: url:" + url +
									" key:" + key +
									" peerNick" + peerNick +
									" peerUin:" + peerUin +
									" peerOS:" + peerOS +
									" apSSID:" + apSSID);

					// A non-numeric key throws NumberFormatException, which the same catch
					// handles.
					int pairCode = Integer.valueOf(key);
					// peerOS "2" and "1" both stop the processor and open the receive-prepare
					// screen; they differ in _DEVICE_ and in where the SSID comes from.
					if ("2".equalsIgnoreCase(peerOS)) {
						appInterface.getLogicEngine().stopProcessor();
						Intent intent = new Intent(this, QlinkRecvPrepareActivity.class);
						intent.putExtra("_DEVICE_", 0);
						intent.putExtra("string_from", fromSource);
						intent.putExtra("_PEER_UIN_", peerUin);
						intent.putExtra("_PEER_NICK_", peerNick);
						// Here the SSID is taken from the scanned data.
						intent.putExtra("_SSID_", apSSID);
						intent.putExtra("_PAIR_KEY_", pairCode);
						intent.putExtra("_FROM_QLINK_START_", fromQlink);
						startActivity(intent);

						overridePendingTransition(R.anim.device_jump_in, R.anim.device_jump_out);

						finish();

					} else if ("1".equalsIgnoreCase(peerOS)) {

						appInterface.getLogicEngine().stopProcessor();
						Intent intent = new Intent(this, QlinkRecvPrepareActivity.class);
						intent.putExtra("_DEVICE_",
								1);
						intent.putExtra("string_from", fromSource);
						intent.putExtra("_PEER_UIN_", peerUin);
						intent.putExtra("_PEER_NICK_", peerNick);

						// For peerOS "1" the SSID is built locally from "QQ_", up to the first two
						// characters of the device model, "_" and the encoded account uin; for
						// example, model "AB12" gives "QQ_AB_" plus the id, and a one-character
						// model "A" gives "QQ_A_".
						String model = DeviceInfoMonitor.getModel();
						CharSequence s = model.subSequence(0, (model.length() < 2) ? model.length() : 2);
						intent.putExtra("_SSID_", "QQ_" + s + "_" + QlinkUtil.encodeId(appInterface.getLongAccountUin()));
						intent.putExtra("_PAIR_KEY_", pairCode);
						intent.putExtra("_FROM_QLINK_START_", fromQlink);
						startActivity(intent);

						overridePendingTransition(R.anim.device_jump_in, R.anim.device_jump_out);

						finish();

					} else {

						// Any other peerOS leaves the activity open under the error dialog, whose
						// button finishes it.
						bRet = false;
						showErrorDialog();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				
				bRet = false;
				showErrorDialog();
			}
		}
		else {
			// With no files and no source 11, the default page opens; bRet stays true, so the
			// caller finishes this activity.
			Intent inteTr = new Intent(this,
					QlinkDefaultActivity.class);
			inteTr.putExtra("_FIRST_ENTER_", true);
			startActivity(inteTr);

			overridePendingTransition(R.anim.device_jump_in, R.anim.device_jump_out);

		}
		
		// False only when a busy or error dialog was shown; the caller then skips finish.
		return bRet;
	}
	
	// 跳到发送页面
	private void gotoSendPage(){
		
		
		// filePaths may be null here when only beforeShareCount was set; the send page receives it
		// as it is.
		Intent inteTr = new Intent(this,
				QlinkSendDefaultActivity.class);
		inteTr.putExtra(
				"string_from", fromSource);
		inteTr.putExtra("string_filepaths",
				filePaths);
		inteTr.putExtra("string_beforeshare_selectedfile_count",
				beforeShareCount);
		inteTr.putExtra("_INIT_SEND_IOS_",
				initSendIos);
		inteTr.putExtra("_FIRST_ENTER_", true);

		startActivity(inteTr);

		// Source 7 opens the send page with no transition animation; other sources use the jump
		// animation.
		if (fromSource == 7) {
			overridePendingTransition(0, 0);

		} else {
			overridePendingTransition(R.anim.device_jump_in, R.anim.device_jump_out);
			
		}

	}

	// 跳到收发界面
	private void gotoTransferPage() {

		QlinkAppUtil.Log.info(
      "QlinkProxyActivity",
      QlinkAppUtil.Log.levelVerbose,
      "UI_LOG: gotoTransferPage.");
		
		Intent intentContact = new Intent(this,
				QlinkTransferActivity.class);

		// Mode 1 maps to _MODE_ 1, and any other mode maps to 0.
		boolean bSendMode =
        1 ==
        appInterface.getLoyalObs().getWorkState().mMode;
		String strUin = appInterface.getLoyalObs().getWorkState().mPeerUin;

		intentContact.putExtra("_MODE_",
				bSendMode ? 1 : 0);
		intentContact
				.putExtra("_UIN_", strUin);
		intentContact.putExtra(
				"STRING_CONTINUE_SEND_TO_",
				continueSendTo);
		intentContact
				.putExtra("string_beforeshare_selectedfile_count",
						beforeShareCount);
		
		QlinkAppUtil.normalizeText(strUin);
		QlinkAppUtil.Log.info(
      "QlinkProxyActivity",
      QlinkAppUtil.Log.levelVerbose,
      "UI_LOG: gotoTransferPage: bSendMode:" + bSendMode +
      " strUin:" + strUin);
		
		startActivity(intentContact);
		overridePendingTransition(R.anim.device_jump_in, R.anim.device_jump_out);

	}

	private boolean isShareFrom(){
		return (7 == fromSource)
			||	(9  == fromSource)
			|| (10  == fromSource);
	}
	

	private void sendFileInfos() {
		// Nothing is sent for a null or empty list.
		if (filePaths != null && filePaths.size() > 0) {

			QlAndQQInterface.SendFileInfos fileInfos = new QlAndQQInterface.SendFileInfos();
			fileInfos.strUin = appInterface.getLoyalObs().getWorkState().mPeerUin;

			QlAndQQInterface.SendFileInfo fileInfo = null;
			// Each path gets a fresh session id and its file size, and all of them are addressed
			// to the peer uin from the current work state.
			for (String filePath : filePaths) {
				fileInfo = new QlAndQQInterface.SendFileInfo();
				fileInfo.sessionid = FileManagerUtil.generateSessionId();
				fileInfo.filePath = filePath;
				fileInfo.fileSize = FileManagerUtil.getFileSize(filePath);
				fileInfos.infos.add(fileInfo);
			}
			appInterface.getLogicEngine().sendFiles(fileInfos);
		}
	}

    private void showErrorDialog(){
    	int titleID = 2131763608;
    	int messageID = 2131763691;
    	int buttonID = 2131763590;
    	 
		// The only listener dismisses the dialog and finishes the activity that gotoDefaultPage
		// left open.
		Dialog dialog =DialogUtil.createCustomDialog(this, 230, 
				this.getString(titleID) ,
				this.getString(messageID),buttonID, buttonID,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}, null);
		
		
		dialog.show();
    }
    
    private void showBusyDialog(){
    	int titleID = 2131763608;
    	int buttonID = 2131763590;
		
    	String messageStr = "出错误啦";
    	// Any mode other than 1 or 2 keeps the generic message.
    	int uiMode = appInterface.getLoyalObs().getWorkState().mMode;
    	String displayName = appInterface.getLoyalObs().getPeerNick();


    	// mode: 1为发送模式，2为接收模式
    	if(1 == uiMode){
    		messageStr = "你当前正在使用面对面快传发送文件给"+ displayName + ",请稍候";
    	}
    	else if(2 == uiMode){
    		messageStr = "你当前正在使用面对面快传接收来着" + displayName + "的文件,请稍候";
    	}
        
    	
		Dialog dialog =DialogUtil.createCustomDialog(this, 230, 
				this.getString(titleID) , messageStr,buttonID, buttonID,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}, null );
		
		dialog.show();

    }
    
	private void showExitDialog(){

		DialogInterface.OnClickListener positiveListener =
      new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Engine states 5, 2 and 4 keep the current transfer and queue the shared files to
				// the same peer; any other state stops the work and routes as a fresh start.
				if (5 == appInterface.getLogicEngine().getState()
						|| 2 == appInterface.getLogicEngine().getState()
						|| 4 == appInterface.getLogicEngine().getState()) {
					// The transfer page is started before the files are queued.
					gotoTransferPage();
					sendFileInfos();

				} else {
					appInterface.getLoyalObs().stopWork();
					// The return value is ignored, because the activity finishes below in every
					// case.
					gotoDefaultPage();
				}

				// Whichever branch ran, the destroy broadcast, dismiss and finish follow in this
				// order.
				sendDestroyBroadcast();
				dialog.dismiss();
				finish();
				overridePendingTransition(0, 0);
			}
		};

		DialogInterface.OnClickListener negativeListener =
      new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// 隐藏dialog
				dialog.dismiss();
				
				// Cancelling leaves the running work untouched and only closes this activity.
				finish();
				overridePendingTransition(0, 0);
				
			}
		};

		DialogInterface.OnClickListener neutralListener =
      new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// 隐藏dialog
				dialog.dismiss();
				finish();
				overridePendingTransition(0, 0);
				
			}
		};
		
		// Also finishes the activity whenever the dialog reports a dismissal.
		DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
 	         @Override
 	         public void onDismiss(DialogInterface dialog) {
 	        	 finish();
				 overridePendingTransition(0, 0);
 	         }
		};
		
		// Shown through the shared work-state object, the same one that dismissQuitDialog calls.
		appInterface.getLoyalObs().showQuitDialog(this, positiveListener, negativeListener, neutralListener, dismissListener);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Fullscreen_Night_mode);


		Bundle extras = getIntent().getBundleExtra("string_bundle");

		// Expects the "string_bundle" extra; missing entries default to source 0, null paths,
		// false flags and a zero count.
		fromSource = extras.getInt("string_from");
		filePaths = extras.getStringArrayList("string_filepaths");
		continueSendTo = extras.getBoolean("STRING_CONTINUE_SEND_TO_", false);
		beforeShareCount = extras.getInt("string_beforeshare_selectedfile_count", 0);
		selfNick = extras.getString("_SELF_NICK_");

		// The self nick is stored against the current account before any routing.
		appInterface.getLoyalObs().setNick(appInterface.getAccount(), selfNick);
		
		initSendIos = extras.getBoolean("_INIT_SEND_IOS_", false);
		
		// These reads feed only the log line below; routing reads the work state again.
		int uiState = appInterface.getLoyalObs().getWorkState().mState;
		int uiMode = appInterface.getLoyalObs().getWorkState().mMode;
		int lastStayPage = appInterface.getLoyalObs().getWorkPage();
		String peerUinTmp = appInterface.getLoyalObs().getWorkState().mPeerUin;
		
		QlinkAppUtil.normalizeText(peerUinTmp);
		QlinkAppUtil.Log.info(
      "QlinkProxyActivity",
      QlinkAppUtil.Log.levelVerbose,
      "UI_LOG: QlinkProxyActivity onCreate: " +
      "state:" + uiState +
      " mode:" + uiMode +
      " lastStayPage" + lastStayPage +
      " peerUin:" + peerUinTmp +
      " from:" + fromSource);
		
		// Runs last, so routing sees every field set above.
		navigateByState();
	}
}
