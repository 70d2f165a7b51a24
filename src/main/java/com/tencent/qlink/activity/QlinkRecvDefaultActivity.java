/*
 * Runs the receiving side's search screen. It lists nearby senders that the logic engine
 * discovers, connects to one of them, and offers a QR-scan tab as a second way to pair. Engine
 * callbacks (engineListener) and loyal-observer callbacks (loyalListener) update the shared fields
 * peerUin, connState, searchedContacts and pendingRemoveUins, and helpers such as changeConnState,
 * addContact and delContact push those changes to the views. onCreate registers both observers,
 * builds the UI, starts auto discovery and a Wi-Fi poll every 1500 ms, and onDestroy undoes each
 * of these. A file arriving from the connected peer opens QlinkTransferActivity, and a valid QR
 * payload opens QlinkRecvPrepareActivity, with the peer details passed as intent extras.
 */
package com.tencent.qlink.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.av.camera.QavCameraUsage;
import com.tencent.biz.widgets.ScannerView;
import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.filemanager.util.FileUtil;
import com.tencent.mobileqq.utils.AudioUtil;
import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.core.QlinkWifiSupplicant;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qlink.widget.QlinkCommonAnim;
import com.tencent.qlink.widget.QlinkContactView;
import com.tencent.qlink.widget.QlinkContactsRelativeLayout;
import com.tencent.qlink.widget.QlinkWaveBgRelativeLayout;
import com.tencent.qmethod.pandoraex.monitor.DeviceInfoMonitor;
import com.tencent.qphone.base.util.BaseApplication;
import com.tencent.widget.immersive.ImmersiveUtils;

import cooperation.qlink.QlAndQQInterface;
import cooperation.qlink.QlinkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both scanner listener interfaces, so live camera results (onScanSucceed) and decoded
 * image results (onDecodeSucceed) both reach handleQrResult.
 */
public class QlinkRecvDefaultActivity extends QlinkBaseActivity implements ScannerView.ScannerListener, ScannerView.FileDecodeListener {
   private static String TAG = "QlinkRecvDefaultActivity";
   private RelativeLayout contactPanel;
   private TextView loadingHint;
   private TextView nearbyHint;
   private TextView nearbyCountText;
   private RelativeLayout nearbyListLayout;
   private RelativeLayout emptyLayout;
   private TextView nearbyHideButton;
   private QlinkContactsRelativeLayout contactsLayout;
   private QlinkContactView connView;
   private TextView wifiTipText;
   private TextView wifiOpenButton;
   private RelativeLayout connStatusLayout;
   private TextView connStatusText;
   private QlinkCommonAnim connAnim;
   private ProgressBar loadingAnimBar;
   private RelativeLayout contactTab;
   private TextView contactTabLabel;
   private TextView qrTabLabel;
   private LinearLayout bottomBar;
   private TextView backButton;
   private RelativeLayout qrPanel;
   private RelativeLayout qrTab;
   private TextView qrTabText;
   private TextView contactTabText;
   private ScannerView scannerView;
   /**
    * Set only by startScanRunnable, just before it starts the camera. Once true, onResume restarts
    * the camera and the QR tab no longer re-shows the scan placeholder or re-posts the runnable.
    */
   private boolean scannerStarted = false;
   private RelativeLayout scanLayout;
   /**
    * True while the QR tab is selected. startScanRunnable does nothing when this is false, and
    * onDestroy reads it to decide whether to clear the loyal observer's search-page flag.
    */
   private boolean qrMode = false;
   private TextView scanHint;
   /**
    * Holds peer uins reported gone while their connection was still active (states 1, 2, 4 or 9).
    * The removal waits until changeConnState enters a failure state, or is dropped if onUserCome
    * reports the uin again.
    */
   private Set<Long> pendingRemoveUins = new HashSet();
   /**
    * Pixel offset read in initUI. computeViewFinder subtracts it from the scanner height and adds
    * it back to the viewfinder's top and bottom.
    */
   private int titleBarHeight;
   /**
    * Cache for computeViewFinder. It is filled on the first call and returned unchanged on every
    * later call.
    */
   private Rect viewFinderRect;
   /**
    * Makes the background colouring in IOnWindowFocusChanged run only on the first focus gain.
    */
   private boolean backgroundInited = false;
   /**
    * Written only in changeConnState. The callbacks choose the values: 0 at start, 1 on connect, 2
    * onConnected, 3 onConnectedFailed, 4 onDisposeUser with a pair key, 5 onDisConnected, 6 peer
    * busy, 7 onSessionError, 8 onPeerLeave and 9 onRecvStart.
    */
   private int connState;
   /**
    * Uin shown in the connected-peer card (connView); 0 means no peer. It is set by addConnContact
    * or adopted in onDisposeUser, and cleared only by delConnContact.
    */
   private long peerUin;
   /**
    * Nearby senders shown in contactsLayout, keyed by uin. Its size drives the count text and the
    * empty layout, and connectPeer moves the chosen uin out of it into connView.
    */
   private HashMap<Long, QlinkRecvDefaultActivity.SearchEntry> searchedContacts = new HashMap();
   /**
    * Latched by the first onMessageStoreChanged that has a known peer. It is set before the
    * first-message peer check, so later store changes are ignored even when that check fails.
    */
   private boolean recvStarted = false;
   private QQCustomDialog exitDialog;
   /**
    * Set only when the transfer page is launched while the app is in the background.
    * loyalListener.onForeground then finishes this activity.
    */
   private boolean startedTransfer = false;
   private Timer wifiCheckTimer = null;
   /**
    * Last Wi-Fi state seen by the poll timer. It starts false, so when Wi-Fi is already on the
    * first tick takes the "on" branch.
    */
   private boolean wifiOn = false;
   /**
    * True when onUserCome started the connection by itself, false after a user tap.
    * changeConnState uses it to pick an alternative status text in most states.
    */
   private boolean autoConnect = false;
   /**
    * Engine callbacks that turn connection events into connState values and keep the nearby list
    * in step with discovery.
    */
   private QlinkLogicEngineListenser engineListener = new QlinkLogicEngineListenser() {
      @Override
      public void onConnected(long uin, String nick) {
         QlinkRecvDefaultActivity.this.changeConnState(2);
         String uinStr = String.valueOf(uin);
         if(nick != null && !nick.equalsIgnoreCase(uinStr)) {
            QlinkRecvDefaultActivity.this.refreshContactNick(uinStr, nick);
         }

      }

      @Override
      public void onDisConnected(long uin) {
         QlinkRecvDefaultActivity.this.changeConnState(5);
      }

      @Override
      public void onConnectedFailed(int error) {
         QlinkRecvDefaultActivity.this.changeConnState(3);
      }

      @Override
      public void onPeerLeave(long uin) {
         QlinkRecvDefaultActivity.this.changeConnState(8);
      }

      @Override
      public void onConnectedPeerBusy() {
         QlinkRecvDefaultActivity.this.changeConnState(6);
      }

      @Override
      public void onDisposeUser(long uin, int pairyKey, Bundle subParams) {
         // With no peer yet, the announcing uin becomes the peer, so the equality check below
         // passes for it.
         if(0L == QlinkRecvDefaultActivity.this.peerUin) {
            QlinkRecvDefaultActivity.this.peerUin = uin;
         }

         if(QlinkRecvDefaultActivity.this.peerUin != uin) {
            QlinkAppUtil.Log.error(QlinkRecvDefaultActivity.TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onDisposeUser:" + QlinkRecvDefaultActivity.this.peerUin + " peerUin is:" + uin);
         } else {
            String uinStr = String.valueOf(uin);
            int pairKey = subParams.getInt("_new_pair_key");
            String ssid = subParams.getString("_ssid_");
            String nick = subParams.getString("_nick_");
            // A pair key of 0 ends handling here with only a log entry, so the state stays
            // unchanged.
            if(pairKey == 0) {
               QlinkAppUtil.Log.error(QlinkRecvDefaultActivity.TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onDisposeUser pairyKey = 0");
            } else {
               if(nick != null && !nick.equalsIgnoreCase(uinStr)) {
                  QlinkRecvDefaultActivity.this.appInterface.getLoyalObs().setNick(uinStr, nick);
               }

               QlinkRecvDefaultActivity.this.changeConnState(4);
               // The engine stops serving this peer before startRecv passes the uin, cached nick,
               // pair key and SSID to the loyal observer.
               QlinkRecvDefaultActivity.this.appInterface.getLogicEngine().stopForPeer(QlinkRecvDefaultActivity.this.peerUin);
               QlinkRecvDefaultActivity.this.appInterface.getLoyalObs().startRecv(String.valueOf(uin), QlinkRecvDefaultActivity.this.appInterface.getLoyalObs().getNick(String.valueOf(uin)), false, pairKey, ssid);
            }
         }
      }

      @Override
      public void onUserCome(Set<Long> uins) {
         if(0L == QlinkRecvDefaultActivity.this.peerUin) {
            long firstUin = uins.iterator().next().longValue();
            QlinkAppUtil.Log.info(QlinkRecvDefaultActivity.TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onUserCome autoconn" + firstUin);
            QlinkRecvDefaultActivity.this.autoConnect = true;
            QlinkRecvDefaultActivity.this.connectPeer(firstUin);
         }

         Iterator iterator = uins.iterator();

         while(iterator.hasNext()) {
            Long uin = (Long)iterator.next();
            QlinkAppUtil.Log.info(QlinkRecvDefaultActivity.TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onUserCome " + uin);
            // A uin that reappears cancels any deferred removal, so a later failure state will not
            // clear it from connView.
            QlinkRecvDefaultActivity.this.pendingRemoveUins.remove(uin);
            if(QlinkRecvDefaultActivity.this.peerUin != uin.longValue()) {
               QlinkRecvDefaultActivity.this.addContact(uin.longValue());
            }
         }

      }

      @Override
      public void onUserGone(Set<Long> uins) {
         if(uins == null) {
            QlinkAppUtil.Log.error(QlinkRecvDefaultActivity.TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onUserGone uins=null");
         } else {
            Iterator iterator = uins.iterator();

            while(iterator.hasNext()) {
               Long uin = (Long)iterator.next();
               if(uin == null) {
                  QlinkAppUtil.Log.error(QlinkRecvDefaultActivity.TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onUserGone uin=null");
               } else {
                  QlinkAppUtil.Log.info(QlinkRecvDefaultActivity.TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onUserGone " + uin);
                  QlinkRecvDefaultActivity.this.delContact(uin.longValue());
                  if(uin.longValue() == QlinkRecvDefaultActivity.this.peerUin) {
                     // Outside the active states 1, 2, 4 and 9, the peer card is cleared at once.
                     // During those states the removal is parked in pendingRemoveUins so an
                     // ongoing connection or receive is not torn down from the UI.
                     if(QlinkRecvDefaultActivity.this.connState != 2 && QlinkRecvDefaultActivity.this.connState != 1 && QlinkRecvDefaultActivity.this.connState != 4 && QlinkRecvDefaultActivity.this.connState != 9) {
                        QlinkRecvDefaultActivity.this.delConnContact();
                     } else {
                        QlinkAppUtil.Log.info(QlinkRecvDefaultActivity.TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onUserGone:" + QlinkRecvDefaultActivity.this.peerUin + " but is ing. mConnState:" + QlinkRecvDefaultActivity.this.connState);
                        QlinkRecvDefaultActivity.this.pendingRemoveUins.add(uin);
                     }
                  }
               }
            }

         }
      }

      @Override
      public void onMessageStoreChanged(boolean receiving, ArrayList<QlinkMessage> msgList) {
         if(!QlinkRecvDefaultActivity.this.recvStarted) {
            if(0L == QlinkRecvDefaultActivity.this.peerUin) {
               QlinkAppUtil.Log.error(QlinkRecvDefaultActivity.TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: recv file. connuin = 0");
            } else {
               QlinkRecvDefaultActivity.this.recvStarted = true;
               String sUin = String.valueOf(QlinkRecvDefaultActivity.this.peerUin);
               boolean bHaveFile = false;
               String firstPeerUin = null;
               // The engine's whole message list is read; only its first entry's peer uin is
               // compared with the current peer.
               List allMessages = QlinkRecvDefaultActivity.this.appInterface.getLogicEngine().getMessages();
               if(allMessages != null && allMessages.size() > 0) {
                  QlinkMessage firstMessage = (QlinkMessage)allMessages.get(0);
                  if(firstMessage != null && 0L != firstMessage.getPeerUin()) {
                     firstPeerUin = String.valueOf(firstMessage.getPeerUin());
                  }
               }

               // Proceeds only when the first stored message comes from the current peer. An empty
               // or null message list leaves firstPeerUin null, so this also takes the error branch.
               if(!sUin.equalsIgnoreCase(firstPeerUin)) {
                  QlinkAppUtil.Log.error(QlinkRecvDefaultActivity.TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: recv file. err2");
               } else {
                  // count is used only in the log line.
                  int count = msgList != null?msgList.size():0;
                  QlinkAppUtil.normalizeText(sUin);
                  QlinkAppUtil.Log.info(QlinkRecvDefaultActivity.TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: recv file. curCount:" + count + " from:" + sUin);
                  if(msgList != null) {
                     Iterator iterator = msgList.iterator();

                     while(iterator.hasNext()) {
                        QlinkMessage message = (QlinkMessage)iterator.next();
                        QlinkMessage.NBFileSendInfo fileInfo = message.getFileInfo();
                        if(fileInfo != null) {
                           int fileType = FileManagerUtil.getFileType(fileInfo.getSendName());
                           // Types 0 and 2 from FileManagerUtil.getFileType set the
                           // _RECV_MEDIAFILE_ extra; the loop stops at the first match.
                           if(fileType == 0 || 2 == fileType) {
                              bHaveFile = true;
                              break;
                           }
                        }
                     }
                  }

                  Intent intent = new Intent(QlinkRecvDefaultActivity.this, QlinkTransferActivity.class);
                  intent.putExtra("_MODE_", 0);
                  intent.putExtra("_UIN_", sUin);
                  intent.putExtra("_FROM_SEARCH_PAGE_", true);
                  intent.putExtra("_RECV_MEDIAFILE_", bHaveFile);
                  intent.putExtra("_FROM_QLINK_START_", true);
                  // In the background, this activity is not finished here. It marks the loyal
                  // observer as being in the transfer page and sets startedTransfer, so
                  // onForeground finishes it later.
                  if(QlinkRecvDefaultActivity.this.appInterface.isInBackground()) {
                     QlinkAppUtil.Log.error(QlinkRecvDefaultActivity.TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onMessageStoreChanged isBackgroundRuning set inTransPage");
                     intent.putExtra("_BACKGROUND_START_", true);
                     QlinkRecvDefaultActivity.this.appInterface.getLoyalObs().setInTransPage(true);
                     QlinkRecvDefaultActivity.this.startedTransfer = true;
                     QlinkRecvDefaultActivity.this.startActivity(intent);
                     QlinkRecvDefaultActivity.this.overridePendingTransition(2130771996, 2130771997);
                  } else {
                     QlinkAppUtil.Log.info(QlinkRecvDefaultActivity.TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: recv msg enter transfer page");
                     QlinkRecvDefaultActivity.this.startActivity(intent);
                     QlinkRecvDefaultActivity.this.overridePendingTransition(2130771996, 2130771997);
                     // In the foreground, the activity finishes right after starting the transfer
                     // page and setting its transition.
                     QlinkRecvDefaultActivity.this.finish();
                  }

               }
            }
         }
      }

      @Override
      public void onHeadPathChanged(long uin) {
         QlinkRecvDefaultActivity.this.refreshContactHead(String.valueOf(uin), QlinkRecvDefaultActivity.this.appInterface.getLoyalObs().getHeadPath(String.valueOf(uin)));
      }

      @Override
      public void onSessionError(int error) {
         QlinkRecvDefaultActivity.this.changeConnState(7);
      }

      @Override
      public void onRecvStart() {
         QlinkRecvDefaultActivity.this.changeConnState(9);
      }
   };
   /**
    * Loyal-observer callbacks: avatar and profile updates for displayed contacts, plus closing
    * this page after a background hand-off.
    */
   private QlinkLoyalObs.Cb loyalListener = new QlinkLoyalObs.Cb() {
      @Override
      protected void onHeadChanged(String uin, String path) {
         QlinkRecvDefaultActivity.this.refreshContactHead(String.valueOf(uin), QlinkRecvDefaultActivity.this.appInterface.getLoyalObs().getHeadPath(String.valueOf(uin)));
      }

      @Override
      protected void onUserInfo(QlAndQQInterface.UserInfo userInfo) {
         // Replies to getUserInfo requests issued by addContact and addConnContact arrive here and
         // update both the peer card and the list entry.
         QlinkRecvDefaultActivity.this.refreshContactNick(userInfo.uin, userInfo.nick);
      }

      @Override
      protected void onForeground() {
         // Only a transfer page started from the background (startedTransfer) closes this activity
         // when the app comes back to the foreground.
         if(QlinkRecvDefaultActivity.this.startedTransfer) {
            QlinkRecvDefaultActivity.this.finish();
         }

      }
   };
   // Starts the camera once the QR tab is shown, unless the camera is busy elsewhere.
   protected Runnable startScanRunnable = new Runnable() {
      @Override
      public void run() {
         // The user may switch back to the contact tab during the 200 ms posting delay; in that
         // case nothing starts.
         if(!QlinkRecvDefaultActivity.this.qrMode) {
            return;
         }

         // The camera is already running, so only the placeholder needs hiding.
         if(QlinkRecvDefaultActivity.this.scannerStarted) {
            QlinkRecvDefaultActivity.this.scanLayout.setVisibility(View.GONE);
            return;
         }

         // When another user holds the camera, a hint is shown and scannerStarted stays false, so
         // the next QR tab click posts this runnable again.
         if(QavCameraUsage.isCameraInUse(BaseApplication.getContext())) {
            if(!QlinkRecvDefaultActivity.this.scannerStarted) {
               QlinkRecvDefaultActivity.this.bottomBar.setBackgroundColor(QlinkRecvDefaultActivity.this.getResources().getColor(2131100577));
            }

            QlinkRecvDefaultActivity.this.scanHint.setText("\u6444\u50cf\u5934\u88ab\u5360\u7528\uff0c\u8bf7\u7a0d\u5019");
            QlinkRecvDefaultActivity.this.scanLayout.setVisibility(View.GONE);
            return;
         }

         // The flag is set before the camera starts, so onResume restarts the camera from now on.
         // The viewfinder must be set before startCamera.
         QlinkRecvDefaultActivity.this.scannerStarted = true;
         Rect rect = QlinkRecvDefaultActivity.this.computeViewFinder();
         QlinkRecvDefaultActivity.this.scannerView.setViewFinder(rect.left, rect.top, rect.right, rect.bottom);
         QlinkRecvDefaultActivity.this.scannerView.startCamera();
      }
   };

   /**
    * Adds or refreshes a nearby sender. Uin 0 is ignored, which matters because connectPeer passes
    * the previous peer, possibly 0, back here.
    */
   private void addContact(long uin) {
      if(0L != uin) {
         QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: addContact: " + uin);
         // Any discovered sender replaces the loading and Wi-Fi tip views.
         this.hideLoading();
         this.wifiTipText.setVisibility(View.INVISIBLE);
         this.wifiOpenButton.setVisibility(View.INVISIBLE);
         // For a uin already listed, no second view is added; only the count text and hint below
         // are refreshed.
         if(!this.searchedContacts.containsKey(Long.valueOf(uin))) {
            String uinStr = String.valueOf(uin);
            QlinkContactsRelativeLayout.ContactData viewinfo = new QlinkContactsRelativeLayout.ContactData();
            viewinfo.setUin(uin);
            String nick = this.appInterface.getLoyalObs().getNick(uinStr);
            boolean bDownlod = true;
            // A nick equal to the uin string counts as unknown, so the uin is shown instead.
            if(nick != null && !nick.equalsIgnoreCase(uinStr)) {
               viewinfo.setNick(nick);
               this.appInterface.getLoyalObs().setNick(uinStr, nick);
            } else {
               viewinfo.setNick(uinStr);
            }

            // A cached head path is used directly; otherwise bDownlod stays true and the avatar is
            // fetched asynchronously, with the result arriving through onHeadChanged or
            // onHeadPathChanged.
            String headPath = this.appInterface.getLoyalObs().getContactHead(uinStr);
            if(headPath != null) {
               bDownlod = false;
               viewinfo.setHeadPath(headPath);
            }

            this.contactsLayout.addContact(viewinfo);
            // Every SearchEntry gets key 0; the key is only read by the log lines in the refresh
            // methods.
            this.searchedContacts.put(Long.valueOf(uin), new QlinkRecvDefaultActivity.SearchEntry(0, viewinfo));
            this.contactsLayout.setTips("\u70b9\u51fb\u5934\u50cf\u9009\u62e9\u53d1\u9001\u65b9");
            QlinkProxyForQQ.getInstance().getUserInfo(uinStr);
            if(bDownlod) {
               this.appInterface.getLoyalObs().fetchAvatarAsync(uinStr);
            }
         }

         this.nearbyCountText.setVisibility(View.VISIBLE);
         // The count always equals the map size after the insertion; for example, three entries
         // put 3 in the text.
         this.nearbyCountText.setText(new StringBuilder().append("\u67e5\u770b\u9644\u8fd1\u5176\u4ed6\u53d1\u9001\u65b9(").append(this.searchedContacts.size()).append("\u4eba)").toString());
         // The hint that invites picking a sender appears only while no peer is shown in connView.
         if(0L == this.peerUin) {
            this.nearbyHint.setVisibility(View.VISIBLE);
            this.nearbyHint.setText("\u8bf7\u70b9\u51fb\u67e5\u770b\u9644\u8fd1\u5176\u4ed6\u53d1\u9001\u65b9");
         } else {
            this.nearbyHint.setVisibility(View.GONE);
         }

      }
   }

   /**
    * Makes the uin the current peer and fills connView. Uin 0 is ignored and leaves peerUin
    * unchanged.
    */
   private void addConnContact(long uin) {
      if(0L != uin) {
         QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: addConnContact " + uin);
         this.hideLoading();
         this.wifiTipText.setVisibility(View.INVISIBLE);
         this.wifiOpenButton.setVisibility(View.INVISIBLE);
         this.nearbyHint.setVisibility(View.GONE);
         this.peerUin = uin;
         this.connView.setBoundCircle(2131100581, 5);
         String uinStr = String.valueOf(this.peerUin);
         // The card's nick comes from the logic engine's getPeerNick, not from the loyal observer
         // used by addContact.
         String nick = this.appInterface.getLogicEngine().getPeerNick(this.peerUin);
         if(nick != null && !nick.equalsIgnoreCase(uinStr)) {
            this.connView.setNick(nick);
         } else {
            this.connView.setNick(uinStr);
         }

         QlinkProxyForQQ.getInstance().getUserInfo(uinStr);
         // The default portrait is set first so a stale portrait from a previous peer never stays;
         // a cached head replaces it, or an async fetch updates it later through
         // refreshContactHead.
         this.connView.setDefaultPortrait();
         String headPath = this.appInterface.getLoyalObs().getContactHead(uinStr);
         if(headPath == null) {
            this.appInterface.getLoyalObs().fetchAvatarAsync(uinStr);
         } else {
            this.connView.setPortrait(headPath);
         }

      }
   }

   /**
    * Stores the state and sets the status row. autoConnect selects alternative texts for states 1,
    * 2, 3, 4, 5, 7, 8 and 9. Afterwards the retry affordance is recalculated.
    */
   private void changeConnState(int newState) {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: changeConnState:" + this.connState + "->" + newState);
      this.connState = newState;
      switch(newState) {
      case 0:
         this.connStatusLayout.setVisibility(View.INVISIBLE);
         this.connAnim.stopAnim();
         this.connAnim.setVisibility(View.GONE);
         break;
      case 1:
         this.connStatusLayout.setVisibility(View.VISIBLE);
         if(!this.autoConnect) {
            this.connStatusText.setText("\u8fde\u63a5\u4e2d...");
            this.connAnim.setVisibility(View.VISIBLE);
            this.connAnim.startAnim();
         } else {
            this.connStatusText.setText("\u53d1\u73b0\u597d\u53cb\uff0c\u7b49\u5f85\u5bf9\u65b9\u53d1\u9001");
         }
         break;
      case 2:
      case 4:
         this.connStatusLayout.setVisibility(View.VISIBLE);
         if(!this.autoConnect) {
            this.connStatusText.setText("\u7b49\u5f85\u5bf9\u65b9\u53d1\u9001");
         } else {
            this.connStatusText.setText("\u53d1\u73b0\u597d\u53cb\uff0c\u7b49\u5f85\u5bf9\u65b9\u53d1\u9001");
         }

         this.connAnim.stopAnim();
         this.connAnim.setVisibility(View.GONE);
         break;
      case 3:
      case 7:
         this.connStatusLayout.setVisibility(View.VISIBLE);
         if(!this.autoConnect) {
            this.connStatusText.setText("\u8fde\u63a5\u5931\u8d25");
         } else {
            this.connStatusText.setText("\u5bf9\u65b9\u79bb\u5f00");
         }

         this.connView.setClickable(true);
         this.connAnim.stopAnim();
         this.connAnim.setVisibility(View.GONE);
         break;
      case 5:
      case 8:
         this.connStatusLayout.setVisibility(View.VISIBLE);
         if(!this.autoConnect) {
            this.connStatusText.setText("\u8fde\u63a5\u65ad\u5f00");
         } else {
            this.connStatusText.setText("\u5bf9\u65b9\u79bb\u5f00");
         }

         this.connAnim.stopAnim();
         this.connAnim.setVisibility(View.GONE);
         break;
      case 6:
         this.connStatusLayout.setVisibility(View.VISIBLE);
         this.connStatusText.setText("\u5bf9\u65b9\u5fd9\u788c");
         this.connAnim.stopAnim();
         this.connAnim.setVisibility(View.GONE);
         break;
      case 9:
         this.connStatusLayout.setVisibility(View.VISIBLE);
         if(!this.autoConnect) {
            this.connStatusText.setText("\u5f00\u59cb\u6536\u6587\u4ef6");
         } else {
            this.connStatusText.setText("\u53d1\u73b0\u597d\u53cb\uff0c\u7b49\u5f85\u5bf9\u65b9\u53d1\u9001");
         }

         this.connAnim.stopAnim();
         this.connAnim.setVisibility(View.GONE);
         break;
      default:
         break;
      }

      // Tips and clickability are reset for every state, so only the failure branch below can
      // re-enable a retry tap.
      this.connView.setTips(null, false);
      this.connView.setClickable(false);
      // States 3, 5, 7 and 8 are the failure states. With a known peer, connView offers a retry
      // that connectPeer handles.
      if(this.connState == 5 || this.connState == 8 || this.connState == 3 || this.connState == 7) {
         if(0L != this.peerUin) {
            this.connView.setTips("\u70b9\u51fb\u91cd\u8bd5", false);
            this.connView.setClickable(true);
         }

         // Applies a removal deferred by onUserGone. Example: peer A vanishes in state 2, so A is
         // parked; then onDisConnected sets state 5, A is found here and delConnContact clears the
         // card and resets peerUin to 0.
         if(this.pendingRemoveUins.contains(Long.valueOf(this.peerUin))) {
            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: is failed delConnContact:" + this.peerUin);
            this.pendingRemoveUins.remove(Long.valueOf(this.peerUin));
            this.delConnContact();
         }
      }
   }

   /**
    * Moves a uin from the nearby list into connView and connects. Example: peer A shown, user taps
    * B: B leaves the list, B becomes the peer, A returns to the list, state 1 is set and the
    * engine connects to B. A retry on A itself re-adds nothing.
    */
   private void connectPeer(long peerUinP) {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: connectPeer: " + peerUinP + " before:" + this.peerUin);
      this.connView.setTips(null, false);
      long activityPeerUin = this.peerUin;
      // delContact runs before addConnContact because delContact may show the loading view when
      // the list empties; addConnContact then hides it again.
      this.delContact(peerUinP);
      this.addConnContact(peerUinP);
      if(activityPeerUin != peerUinP) {
         this.addContact(activityPeerUin);
      }

      this.changeConnState(1);
      // Uses this.peerUin, which addConnContact has just set to the requested uin when that uin is
      // non-zero.
      this.appInterface.getLogicEngine().connect(this.peerUin);
   }

   /**
    * Empties everything when Wi-Fi goes off. The views are removed while iterating the key set,
    * and the map is cleared only after the loop, so the map is not modified during iteration.
    */
   private void delAllContacts() {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: delAllContacts");
      this.delConnContact();
      Iterator iterator = this.searchedContacts.keySet().iterator();

      while(iterator.hasNext()) {
         Long uin = (Long)iterator.next();
         this.contactsLayout.removeContact(uin.longValue());
      }

      this.searchedContacts.clear();
      this.nearbyCountText.setText("");
      this.nearbyCountText.setVisibility(View.GONE);
      this.contactsLayout.setTips("");
      this.nearbyHint.setVisibility(View.GONE);
      this.showLoading();
   }

   /**
    * Clears the peer card and resets peerUin to 0. From then on onUserCome may auto-connect again
    * and addContact shows the pick hint.
    */
   private void delConnContact() {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: delConnContact ");
      this.connAnim.stopAnim();
      this.connAnim.setVisibility(View.GONE);
      this.connStatusLayout.setVisibility(View.INVISIBLE);
      this.peerUin = 0L;
      // With no nearby senders left, the screen falls back to the loading view; otherwise the list
      // is shown with its count and the hide button stays invisible.
      if(this.searchedContacts.size() == 0) {
         this.nearbyHint.setVisibility(View.GONE);
         this.connStatusLayout.setVisibility(View.INVISIBLE);
         this.nearbyCountText.setText("");
         this.nearbyCountText.setVisibility(View.GONE);
         this.showLoading();
      } else {
         this.nearbyHint.setVisibility(View.VISIBLE);
         this.nearbyHint.setText("\u8bf7\u70b9\u51fb\u67e5\u770b\u9644\u8fd1\u5176\u4ed6\u53d1\u9001\u65b9");
         this.nearbyCountText.setVisibility(View.VISIBLE);
         this.nearbyCountText.setText(new StringBuilder().append("\u67e5\u770b\u9644\u8fd1\u5176\u4ed6\u53d1\u9001\u65b9(").append(this.searchedContacts.size()).append("\u4eba)").toString());
         this.emptyLayout.setVisibility(View.GONE);
         this.nearbyListLayout.setVisibility(View.VISIBLE);
         this.nearbyHideButton.setVisibility(View.INVISIBLE);
      }

   }

   /**
    * A uin that is not listed is only logged, but the empty-list handling below still runs.
    */
   private void delContact(long uin) {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: delContact " + uin);
      QlinkRecvDefaultActivity.SearchEntry viewInfo = this.searchedContacts.remove(Long.valueOf(uin));
      if(viewInfo != null) {
         this.contactsLayout.removeContact(uin);
      } else {
         QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: no viewinfo of " + uin);
      }

      // When the list becomes empty, the empty layout replaces it. Loading shows only when there
      // is also no peer, so a connected peer's status row stays visible.
      if(this.searchedContacts.size() == 0) {
         this.contactsLayout.setTips("");
         this.nearbyCountText.setText("");
         this.nearbyCountText.setVisibility(View.GONE);
         this.nearbyHint.setVisibility(View.GONE);
         this.nearbyListLayout.setVisibility(View.GONE);
         this.emptyLayout.setVisibility(View.VISIBLE);
         if(0L == this.peerUin) {
            this.connStatusLayout.setVisibility(View.INVISIBLE);
            this.showLoading();
         }
      } else {
         this.nearbyCountText.setVisibility(View.VISIBLE);
         this.nearbyCountText.setText(new StringBuilder().append("\u67e5\u770b\u9644\u8fd1\u5176\u4ed6\u53d1\u9001\u65b9(").append(this.searchedContacts.size()).append("\u4eba)").toString());
      }

   }

   /**
    * Clearing the field lets showExitDialog build a new dialog next time.
    */
   private void dismissExitDialog() {
      if(this.exitDialog != null) {
         this.exitDialog.dismiss();
         this.exitDialog = null;
      }

   }

   /**
    * Returns to QlinkDefaultActivity and finishes this screen, applying the transition after
    * finish.
    */
   private void goDefaultActivity() {
      this.startActivity(new Intent(this, QlinkDefaultActivity.class));
      this.finish();
      this.overridePendingTransition(2130771993, 2130771994);
   }

   private void hideLoading() {
      this.loadingHint.setVisibility(View.GONE);
      // INVISIBLE rather than GONE keeps the progress bar's layout space, so the neighbouring
      // views do not shift.
      this.loadingAnimBar.setVisibility(View.INVISIBLE);
   }

   /**
    * Applies a head image only when the file exists. The uin must be a decimal string, since
    * Long.valueOf throws NumberFormatException otherwise. Both connView (for the peer) and the
    * list entry can be updated.
    */
   private void refreshContactHead(String uin, String path) {
      QlinkAppUtil.normalizeText(uin);
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: refreshContactHead " + uin + " path:" + path);
      long keyObj = 0L;
      if(FileUtil.fileExists(path)) {
         keyObj = Long.valueOf(uin).longValue();
         if(keyObj == this.peerUin) {
            this.connView.setPortrait(path);
         }

         if(this.searchedContacts.containsKey(Long.valueOf(keyObj))) {
            QlinkRecvDefaultActivity.SearchEntry viewInfo = this.searchedContacts.get(Long.valueOf(keyObj));
            int key = viewInfo.key;
            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: refreshContactHead. key:" + key + " uin:" + keyObj);
            viewInfo.contact.setHeadPath(path);
            // refreshAll redraws every contact, not only the changed one.
            this.contactsLayout.refreshAll();
         } else {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: refreshContactHead no find in mSearchedUin2Key. uin:" + keyObj);
         }
      } else {
         QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: refreshContactHead path is err ");
      }

   }

   /**
    * Updates only when both values are non-null and the nick differs from the uin, ignoring case.
    * The uin string must parse as a long.
    */
   private void refreshContactNick(String uin, String nick) {
      if(uin != null && nick != null && !uin.equalsIgnoreCase(nick)) {
         long keyObj = Long.valueOf(uin).longValue();
         QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: refreshContactNick uin:" + keyObj + " nick:" + nick);
         if(keyObj == this.peerUin) {
            this.connView.setNick(nick);
         }

         if(this.searchedContacts.containsKey(Long.valueOf(keyObj))) {
            QlinkRecvDefaultActivity.SearchEntry viewInfo = this.searchedContacts.get(Long.valueOf(keyObj));
            int key = viewInfo.key;
            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: refreshContactNick. key:" + key + " uin:" + keyObj);
            if(nick != null) {
               viewInfo.contact.setNick(nick);
               this.contactsLayout.refreshAll();
            } else {
               QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: refreshContactNick uin:" + keyObj + " nick=nlll");
            }
         } else {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: refreshContactNick no find in mSearchedUin2Key. uin:" + keyObj);
         }
      }

   }

   /**
    * Binds views, wires click listeners and sets the contact tab as selected. The final
    * performClick then switches to the QR tab, so the screen opens in QR mode with the scanner
    * start posted.
    */
   private void initUI() {
      ((TextView)this.findViewById(2131300651)).setText(2131763597);
      this.contactPanel = (RelativeLayout)this.findViewById(2131296826);
      this.loadingAnimBar = (ProgressBar)this.findViewById(2131304642);
      this.loadingHint = (TextView)this.findViewById(2131296830);
      this.contactsLayout = (QlinkContactsRelativeLayout)this.findViewById(2131296825);
      this.connView = (QlinkContactView)this.findViewById(2131298040);
      this.wifiTipText = (TextView)this.findViewById(2131298982);
      this.wifiOpenButton = (TextView)this.findViewById(2131304246);
      this.connStatusText = (TextView)this.findViewById(2131305133);
      this.connStatusLayout = (RelativeLayout)this.findViewById(2131296824);
      this.connAnim = (QlinkCommonAnim)this.findViewById(2131298034);
      this.nearbyHint = (TextView)this.findViewById(2131301698);
      this.contactTab = (RelativeLayout)this.findViewById(2131296827);
      this.contactTabLabel = (TextView)this.findViewById(2131296829);
      this.qrTabLabel = (TextView)this.findViewById(2131296828);
      this.wifiOpenButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The tag is set to 1 only in the poll timer's Wi-Fi-off branch, which is also the
            // only place that makes this button visible.
            if(1 == ((Integer)QlinkRecvDefaultActivity.this.wifiOpenButton.getTag()).intValue()) {
               QlinkRecvDefaultActivity.this.wifiOpenButton.setVisibility(View.INVISIBLE);
               QlinkRecvDefaultActivity.this.wifiTipText.setVisibility(View.INVISIBLE);
               // Enabling Wi-Fi is left to the next poll tick, which sees the change and restores
               // the loading view.
               QlinkWifiSupplicant.setWifiEnabled(true);
            }

         }
      });
      this.nearbyListLayout = (RelativeLayout)this.findViewById(2131299338);
      this.emptyLayout = (RelativeLayout)this.findViewById(2131296297);
      this.nearbyCountText = (TextView)this.findViewById(2131299339);
      // The count text opens the nearby list over the empty layout and shows the hide button.
      this.nearbyCountText.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            QlinkRecvDefaultActivity.this.emptyLayout.setVisibility(View.GONE);
            QlinkRecvDefaultActivity.this.nearbyListLayout.setVisibility(View.VISIBLE);
            QlinkRecvDefaultActivity.this.nearbyHideButton.setVisibility(View.VISIBLE);
            QlinkProxyForQQ.getInstance().reportAction("0X8005CCA", 1);
         }
      });
      this.nearbyHideButton = (TextView)this.findViewById(2131299648);
      // Hides the nearby list and returns to the empty layout; the list contents are kept.
      this.nearbyHideButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            QlinkRecvDefaultActivity.this.nearbyListLayout.setVisibility(View.GONE);
            QlinkRecvDefaultActivity.this.emptyLayout.setVisibility(View.VISIBLE);
         }
      });
      this.nearbyListLayout.setVisibility(View.GONE);
      this.emptyLayout.setVisibility(View.VISIBLE);
      this.nearbyCountText.setVisibility(View.GONE);
      this.backButton = (TextView)this.findViewById(2131305092);
      this.bottomBar = (LinearLayout)this.findViewById(2131301863);
      this.bottomBar.setVisibility(View.GONE);
      this.qrPanel = (RelativeLayout)this.findViewById(2131304504);
      this.qrTab = (RelativeLayout)this.findViewById(2131304505);
      this.qrTabText = (TextView)this.findViewById(2131304508);
      this.contactTabText = (TextView)this.findViewById(2131304507);
      this.scanLayout = (RelativeLayout)this.findViewById(2131304506);
      this.scanHint = (TextView)this.findViewById(2131305165);
      this.scannerView = (ScannerView)this.findViewById(2131304541);
      this.scannerView.setScanListener(this);
      this.scannerView.setFileDecodeListener(this);
      this.titleBarHeight = this.getResources().getDimensionPixelOffset(2131167278);
      // Leaving the QR tab clears qrMode so a pending startScanRunnable exits; a camera that is
      // already running is not stopped here.
      this.contactTab.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            QlinkRecvDefaultActivity.this.qrMode = false;
            QlinkRecvDefaultActivity.this.scanLayout.setVisibility(View.GONE);
            QlinkRecvDefaultActivity.this.contactPanel.setVisibility(View.VISIBLE);
            QlinkRecvDefaultActivity.this.contactTab.setClickable(false);
            QlinkRecvDefaultActivity.this.contactTabLabel.setVisibility(View.VISIBLE);
            QlinkRecvDefaultActivity.this.qrTabLabel.setVisibility(View.GONE);
            QlinkRecvDefaultActivity.this.contactTab.setBackgroundResource(2131235092);
            QlinkRecvDefaultActivity.this.qrPanel.setVisibility(View.GONE);
            QlinkRecvDefaultActivity.this.qrTab.setClickable(true);
            QlinkRecvDefaultActivity.this.qrTabText.setVisibility(View.GONE);
            QlinkRecvDefaultActivity.this.contactTabText.setVisibility(View.VISIBLE);
            QlinkRecvDefaultActivity.this.qrTab.setBackgroundResource(2131235093);
            QlinkRecvDefaultActivity.this.bottomBar.setBackgroundColor(QlinkRecvDefaultActivity.this.getResources().getColor(2131100577));
            QlinkProxyForQQ.getInstance().reportAction("0X8005CC9", 1);
         }
      });
      // Entering the QR tab re-colours the bottom bar and, until the scanner has started, shows
      // the placeholder and posts startScanRunnable on scannerView with a 200 ms delay.
      this.qrTab.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            QlinkRecvDefaultActivity.this.qrMode = true;
            QlinkRecvDefaultActivity.this.contactPanel.setVisibility(View.GONE);
            QlinkRecvDefaultActivity.this.contactTab.setClickable(true);
            QlinkRecvDefaultActivity.this.contactTabLabel.setVisibility(View.GONE);
            QlinkRecvDefaultActivity.this.qrTabLabel.setVisibility(View.VISIBLE);
            QlinkRecvDefaultActivity.this.contactTab.setBackgroundResource(2131235091);
            QlinkRecvDefaultActivity.this.qrPanel.setVisibility(View.VISIBLE);
            QlinkRecvDefaultActivity.this.qrTab.setClickable(false);
            QlinkRecvDefaultActivity.this.qrTabText.setVisibility(View.VISIBLE);
            QlinkRecvDefaultActivity.this.contactTabText.setVisibility(View.GONE);
            QlinkRecvDefaultActivity.this.qrTab.setBackgroundResource(2131235094);
            QlinkRecvDefaultActivity.this.bottomBar.setBackgroundColor(QlinkRecvDefaultActivity.this.getResources().getColor(2131101106));
            QlinkRecvDefaultActivity.this.scanHint.setText("\u8bf7\u626b\u63cf\u5bf9\u65b9\u53d1\u6587\u4ef6\u65f6\u751f\u6210\u7684\u4e8c\u7ef4\u7801");
            if(!QlinkRecvDefaultActivity.this.scannerStarted) {
               QlinkRecvDefaultActivity.this.scanLayout.setVisibility(View.VISIBLE);
               QlinkRecvDefaultActivity.this.scannerView.postDelayed(QlinkRecvDefaultActivity.this.startScanRunnable, 200L);
            }

            QlinkProxyForQQ.getInstance().reportAction("0X8005CC8", 1);
         }
      });
      this.backButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            QlinkRecvDefaultActivity.this.onBackEvent();
         }
      });
      // Initial tab state: the contact tab is marked selected and not clickable, and the QR tab is
      // clickable.
      this.contactTab.setClickable(false);
      this.contactTabLabel.setVisibility(View.VISIBLE);
      this.qrTabLabel.setVisibility(View.GONE);
      this.contactTab.setBackgroundResource(2131235092);
      this.qrTab.setClickable(true);
      this.qrTabText.setVisibility(View.GONE);
      this.contactTabText.setVisibility(View.VISIBLE);
      this.qrTab.setBackgroundResource(2131235093);
      this.scanLayout.setVisibility(View.GONE);
      // A tap connects to the tapped uin unless it is already the peer in an active state (1, 2, 4
      // or 9). Example: tapping the current peer in state 5 reconnects, while in state 2 nothing
      // happens.
      this.contactsLayout.setContactViewClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            QlinkProxyForQQ.getInstance().reportAction("0X8005CCB", 1);
            QlinkContactsRelativeLayout.ContactData data = (QlinkContactsRelativeLayout.ContactData)v.getTag();
            long uin = data.getUin();
            if(uin != QlinkRecvDefaultActivity.this.peerUin || 1 != QlinkRecvDefaultActivity.this.connState && 2 != QlinkRecvDefaultActivity.this.connState && 4 != QlinkRecvDefaultActivity.this.connState && 9 != QlinkRecvDefaultActivity.this.connState) {
               QlinkRecvDefaultActivity.this.nearbyListLayout.setVisibility(View.GONE);
               QlinkRecvDefaultActivity.this.emptyLayout.setVisibility(View.VISIBLE);
               // A user-chosen connection turns off autoConnect, so the manual status texts are
               // shown.
               QlinkRecvDefaultActivity.this.autoConnect = false;
               QlinkRecvDefaultActivity.this.connectPeer(uin);
            }
         }
      });
      // Retries the current peer. It is reachable only while changeConnState leaves connView
      // clickable, which happens in failure states with a known peer.
      this.connView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            QlinkProxyForQQ.getInstance().reportAction("0X8005CCE", 1);
            QlinkRecvDefaultActivity.this.autoConnect = false;
            QlinkRecvDefaultActivity.this.connectPeer(QlinkRecvDefaultActivity.this.peerUin);
         }
      });
      this.connView.setClickable(false);
      this.connView.setDefaultPortrait();
      // Sets state 0 so the status row and animation start hidden before any callback arrives.
      this.changeConnState(0);
      this.showLoading();
      this.qrTab.performClick();
   }

   /**
    * Shows at most one confirm dialog at a time. Confirming stops the loyal observer's work and
    * returns to the default screen; both buttons and any dismissal null the field.
    */
   private void showExitDialog() {
      if(this.exitDialog == null) {
         this.exitDialog = DialogUtil.createCustomDialog(this, 230, this.getString(2131763608), this.getString(2131763632), 2131763588, 2131763590, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               QlinkRecvDefaultActivity.this.dismissExitDialog();
               QlinkRecvDefaultActivity.this.appInterface.getLoyalObs().stopWork();
               QlinkRecvDefaultActivity.this.goDefaultActivity();
            }
         }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               QlinkRecvDefaultActivity.this.dismissExitDialog();
            }
         });
         this.exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
               QlinkRecvDefaultActivity.this.exitDialog = null;
            }
         });
         this.exitDialog.show();
      }
   }

   /**
    * Loading and the Wi-Fi tip share the same area, so showing one hides the other.
    */
   private void showLoading() {
      this.wifiTipText.setVisibility(View.INVISIBLE);
      this.wifiOpenButton.setVisibility(View.INVISIBLE);
      this.loadingHint.setVisibility(View.VISIBLE);
      this.loadingAnimBar.setVisibility(View.VISIBLE);
   }

   /**
    * Polls Wi-Fi on a Timer thread with fixed delay, first running after one interval. Only a
    * change in state posts UI work to the main thread.
    */
   private void startWifiCheckTimer(long interval) {
      if(this.wifiCheckTimer != null) {
         QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: start wifiCheckTimer, but wifiCheckTimer is not nul");
      }

      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, " UI_LOG: startwifiCheckTimer. interval:" + interval);
      this.wifiCheckTimer = new Timer();
      this.wifiCheckTimer.schedule(new TimerTask() {
         @Override
         public void run() {
            // Captured as final so the UI runnable uses the value that was read on the timer
            // thread.
            final boolean wifiOnP = QlinkWifiSupplicant.isWifiEnabled();
            if(QlinkRecvDefaultActivity.this.wifiOn != wifiOnP) {
               QlinkRecvDefaultActivity.this.wifiOn = wifiOnP;
               QlinkRecvDefaultActivity.this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     if(wifiOnP) {
                        QlinkRecvDefaultActivity.this.wifiTipText.setVisibility(View.INVISIBLE);
                        QlinkRecvDefaultActivity.this.wifiOpenButton.setVisibility(View.INVISIBLE);
                        // Loading returns only when nothing is shown yet, with no peer and an
                        // empty list.
                        if(QlinkRecvDefaultActivity.this.peerUin == 0L && QlinkRecvDefaultActivity.this.searchedContacts.size() == 0) {
                           QlinkRecvDefaultActivity.this.showLoading();
                        }
                     } else {
                        // Wi-Fi off wipes the peer and every nearby sender, then replaces the
                        // loading view with the tip and the enable button.
                        QlinkRecvDefaultActivity.this.delAllContacts();
                        QlinkRecvDefaultActivity.this.hideLoading();
                        QlinkRecvDefaultActivity.this.wifiTipText.setVisibility(View.VISIBLE);
                        QlinkRecvDefaultActivity.this.wifiOpenButton.setVisibility(View.VISIBLE);
                        QlinkRecvDefaultActivity.this.wifiOpenButton.setTag(Integer.valueOf(1));
                        QlinkRecvDefaultActivity.this.wifiOpenButton.setText("\u5f00\u542fWiFi");
                        QlinkRecvDefaultActivity.this.wifiTipText.setText("WiFi\u672a\u5f00\u542f\u5c06\u65e0\u6cd5\u641c\u7d22\uff0c\u8bf7\u5f00\u542f");
                     }

                  }
               });
            }

         }
      }, interval, interval);
   }

   /**
    * Cancels and nulls the timer; a cancelled Timer cannot schedule again, so startWifiCheckTimer
    * always builds a new one.
    */
   private void stopWifiCheckTimer() {
      if(this.wifiCheckTimer != null) {
         QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: stopWifiCheckTimer");
         this.wifiCheckTimer.cancel();
         this.wifiCheckTimer = null;
      }

   }

   /**
    * On the first focus gain only, sets the same background colour on three containers and
    * invalidates them.
    */
   @Override
   public void IOnWindowFocusChanged(boolean hasFocus) {
      super.IOnWindowFocusChanged(hasFocus);
      if(!this.backgroundInited && hasFocus) {
         this.backgroundInited = true;
         QlinkWaveBgRelativeLayout mainBgLay = (QlinkWaveBgRelativeLayout)this.findViewById(2131306938);
         mainBgLay.setBackgroundColor(this.getResources().getColor(2131100577));
         mainBgLay.invalidate();
         RelativeLayout leftContainer = (RelativeLayout)this.findViewById(2131304480);
         leftContainer.setBackgroundColor(this.getResources().getColor(2131100577));
         leftContainer.invalidate();
         LinearLayout bottomBar = (LinearLayout)this.findViewById(2131301863);
         bottomBar.setBackgroundColor(this.getResources().getColor(2131100577));
         bottomBar.invalidate();
      }
   }

   /**
    * Shows an error hint; scannerStarted is left as it was.
    */
   public void onCameraError() {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: QlinkScanerView onCameraError");
      this.scanHint.setText(2131774567);
   }

   /**
    * Ignored while finishing or not resumed; otherwise hides the placeholder and begins decoding
    * frames.
    */
   public void onCameraReady() {
      if(!this.isFinishing() && this.isResume()) {
         this.scanLayout.setVisibility(View.GONE);
         QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: QlinkScanerView onCameraReady");
         this.scannerView.startScan();
      }

   }

   /**
    * Results arriving while finishing or paused are dropped.
    */
   public void onScanSucceed(String result) {
      if(!this.isFinishing() && this.isResume()) {
         QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: QlinkScanerView onScanSucceed result:" + result);
         this.handleQrResult(result);
      }

   }

   /**
    * Same guard as onScanSucceed, for codes decoded from an image file.
    */
   public void onDecodeSucceed(String result) {
      if(!this.isFinishing() && this.isResume()) {
         QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: QlinkScanerView onDecodeSucceed");
         this.handleQrResult(result);
      }

   }

   /**
    * Restarts scanning only while resumed and not finishing.
    */
   public void onScanResume() {
      if(!this.isFinishing() && this.isResume()) {
         this.scannerView.startScan();
      }

   }

   /**
    * Both the button and cancelling the dialog restart the camera through the shared onAction.
    */
   public void onDecodeFailed() {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: QlinkScanerView onDecodeFailed");
      final QQCustomDialog dialog = DialogUtil.createDialog(this, 230);
      dialog.setMessage(2131775649);
      QlinkRecvDefaultActivity.QQDialogCancelListener listener = new QlinkRecvDefaultActivity.QQDialogCancelListener() {
         @Override
         public void onAction() {
            QlinkRecvDefaultActivity.this.scannerView.startCamera();
         }
      };
      dialog.setPositiveButton(2131759580, listener);
      dialog.setOnCancelListener(listener);
      dialog.show();
   }

   /**
    * Centres a square viewfinder. Example: scanner 1080x1920, density 3, titleBarHeight 150:
    * minFrameSize 180, frameH 1590, size 1080*5/7=771 capped to 640, l=220, t=475, giving
    * Rect(220, 625, 860, 1265). It relies on scannerView being laid out, since width and height
    * read 0 before layout.
    */
   protected Rect computeViewFinder() {
      if(this.viewFinderRect == null) {
         int frameW = this.scannerView.getWidth();
         int frameH = this.scannerView.getHeight();
         int minFrameSize = (int)(60.0F * this.getResources().getDisplayMetrics().density + 0.5D);
         frameH = frameH - this.titleBarHeight - minFrameSize;
         int iw_size = Math.min(frameW, frameH);
         int size = iw_size * 5 / 7;
         // Frames under 200 grow to 200, or to the whole short side if that is smaller; for
         // example, a short side of 250 gives 178, which becomes 200.
         if(size < 200) {
            size = Math.min(iw_size, 200);
         } else if(size > 640) {
            size = 640;
         }

         int l = (frameW - size) / 2;
         int t = (frameH - size) / 2;
         int hintHeight = this.scanHint.getHeight();
         // A hint taller than the top gap pushes the frame down when it still fits below the hint;
         // otherwise the hint is hidden.
         if(hintHeight > t) {
            if(hintHeight <= frameH - size) {
               t = hintHeight;
            } else {
               this.scanHint.setVisibility(View.GONE);
            }
         }

         // The hint's height is set to the top gap, so it fills the space above the frame.
         this.scanHint.setHeight(t);
         this.viewFinderRect = new Rect(l, t + this.titleBarHeight, l + size, t + size + this.titleBarHeight);
      }

      return this.viewFinderRect;
   }

   protected void handleQrResult(String result) {
      result = result.trim();
      if(result.startsWith("qqf2f://qf/")) {
         if(!QlinkUtil.isVibrateMode(this.appInterface.getApp()) && !QlinkUtil.isRingerSilent(this.appInterface.getApp()) && !QlinkUtil.isRingVolumeMuted(this.appInterface.getApp())) {
            AudioUtil.playSound(2131689509, false);
         }

         QlinkHelper.QRScanInfo info = QlinkHelper.parseQRScanInfo(result);
         if(null == info) {
            DialogUtil.createCustomDialog(this, 230, this.getString(2131763608), this.getString(2131763691), 2131763590, 2131763590, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  QlinkRecvDefaultActivity.this.scannerView.startScan();
                  dialog.dismiss();
               }
            }, null).show();
         } else {
            // The pairKey field must be numeric, since Integer.valueOf throws
            // NumberFormatException otherwise.
            int pairKey = Integer.valueOf(info.pairKey).intValue();
            Intent intent;
            // Device type "2" stops the engine only for the scanned peer and passes the SSID from
            // the QR code with _DEVICE_ 0.
            if("2".equalsIgnoreCase(info.deviceType)) {
               this.appInterface.getLogicEngine().stopForPeer(Long.valueOf(info.peerUin).longValue());
               intent = new Intent(this, QlinkRecvPrepareActivity.class);
               intent.putExtra("_DEVICE_", 0);
               intent.putExtra("string_from", 17);
               intent.putExtra("_PEER_UIN_", info.peerUin);
               intent.putExtra("_PEER_NICK_", info.peerNick);
               intent.putExtra("_SSID_", info.ssid);
               intent.putExtra("_PAIR_KEY_", pairKey);
               intent.putExtra("_FROM_QLINK_START_", true);
               this.startActivity(intent);
               this.overridePendingTransition(0, 0);
               this.finish();
            } else if("1".equalsIgnoreCase(info.deviceType)) {
               this.appInterface.getLogicEngine().stopProcessor();
               intent = new Intent(this, QlinkRecvPrepareActivity.class);
               intent.putExtra("_DEVICE_", 1);
               intent.putExtra("string_from", 17);
               intent.putExtra("_PEER_UIN_", info.peerUin);
               intent.putExtra("_PEER_NICK_", info.peerNick);
               String model = DeviceInfoMonitor.getModel();
               intent.putExtra("_SSID_", "QQ_" + model.substring(0, model.length() < 2?model.length():2) + "_" + QlinkUtil.encodeId(this.appInterface.getLongAccountUin()));
               intent.putExtra("_PAIR_KEY_", pairKey);
               intent.putExtra("_FROM_QLINK_START_", true);
               this.startActivity(intent);
               this.overridePendingTransition(0, 0);
               this.finish();
            } else {
               DialogUtil.createCustomDialog(this, 230, this.getString(2131763608), this.getString(2131763691), 2131763590, 2131763590, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     QlinkRecvDefaultActivity.this.scannerView.startScan();
                     dialog.dismiss();
                  }
               }, null).show();
            }
         }
      } else {
         DialogUtil.createCustomDialog(this, 230, this.getString(2131763628), this.getString(2131763677), 2131763590, 2131763590, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               QlinkRecvDefaultActivity.this.scannerView.startScan();
               dialog.dismiss();
            }
         }, null).show();
      }

   }

   /**
    * In states 2, 4 and 9 the user must confirm leaving; in any other state work stops and the
    * default screen opens at once. It always returns true to consume the event.
    */
   @Override
   protected boolean onBackEvent() {
      if(2 != this.connState && 4 != this.connState && 4 != this.connState && 9 != this.connState) {
         this.appInterface.getLoyalObs().stopWork();
         this.goDefaultActivity();
      } else {
         this.showExitDialog();
      }

      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentViewNoTitle(2131494326);
      this.leftView.setText(2131763629);
      this.setupFileRecordButton();
      this.appInterface.getLogicEngine().addObserver(this.engineListener);
      this.appInterface.getLoyalObs().addObserver(this.loyalListener);
      this.appInterface.getLoyalObs().setInSearchPage(true);
      this.initUI();
      this.appInterface.getLogicEngine().startForAutoDiscover();
      this.startWifiCheckTimer(1500L);
   }

   @Override
   public void onDestroy() {
      this.connAnim.stopAnim();
      this.appInterface.getLogicEngine().deleteObserver(this.engineListener);
      this.appInterface.getLoyalObs().deleteObserver(this.loyalListener);
      this.scannerView.stopCamera();
      this.stopWifiCheckTimer();
      if(!this.qrMode) {
         this.appInterface.getLoyalObs().setInSearchPage(false);
      }

      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back is consumed here and sent to the same handler as the title back button.
      if(keyCode == KeyEvent.KEYCODE_BACK) {
         this.onBackEvent();
         return true;
      } else {
         return false;
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      this.scannerView.stopCamera();
   }

   @Override
   @TargetApi(9)
   protected void onResume() {
      super.onResume();
      if(this.scannerStarted) {
         this.scannerView.startCamera();
      }

   }

   @Override
   public void setContentViewNoTitle(int resId) {
      if(this.mNeedStatusTrans && ImmersiveUtils.isSupporImmersive() == 1) {
         this.mDensity = this.getResources().getDisplayMetrics().density;
         // FEATURE_NO_TITLE must be requested before setContentView.
         this.requestWindowFeature(Window.FEATURE_NO_TITLE);
         View contentViewLay = LayoutInflater.from(this).inflate(resId, null, false);
         int statusBarHeight = ImmersiveUtils.getStatusBarHeight(this);
         ImageView topBgImg = (ImageView)contentViewLay.findViewById(2131297015);
         RelativeLayout.LayoutParams rtAD = (RelativeLayout.LayoutParams)topBgImg.getLayoutParams();
         rtAD.topMargin -= statusBarHeight;
         rtAD.height += statusBarHeight;
         topBgImg.setLayoutParams(rtAD);
         topBgImg.invalidate();
         RelativeLayout topContainer = (RelativeLayout)contentViewLay.findViewById(2131304412);
         ViewGroup.MarginLayoutParams params = (RelativeLayout.LayoutParams)topContainer.getLayoutParams();
         params.topMargin += statusBarHeight;
         topContainer.setLayoutParams(params);
         topContainer.invalidate();
         topContainer = (RelativeLayout)contentViewLay.findViewById(2131305099);
         params = (RelativeLayout.LayoutParams)topContainer.getLayoutParams();
         params.topMargin += statusBarHeight;
         topContainer.setLayoutParams(params);
         topContainer.invalidate();
         this.setContentView(contentViewLay, false);
         this.init(this.getIntent());
      } else {
         super.setContentViewNoTitle(resId);
      }

   }

   /**
    * Routes both a button click and a dialog cancel to a single onAction, so a subclass handles
    * both the same way.
    */
   protected abstract static class QQDialogCancelListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
      public abstract void onAction();

      @Override
      public void onClick(DialogInterface dialog, int which) {
         this.onAction();
      }

      @Override
      public void onCancel(DialogInterface dialog) {
         this.onAction();
      }
   }

   /**
    * Pairs a contact's view data with an int key; addContact always stores key 0, and the refresh
    * methods only log it.
    */
   class SearchEntry {
      int key;
      QlinkContactsRelativeLayout.ContactData contact;

      SearchEntry(int key, QlinkContactsRelativeLayout.ContactData viewinfo) {
         this.key = key;
         this.contact = viewinfo;
      }
   }
}
