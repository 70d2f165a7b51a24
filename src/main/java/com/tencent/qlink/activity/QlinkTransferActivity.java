/*
 * Drives the Qlink transfer screen for one peer, in send mode when the _MODE_ extra is 1 and in
 * receive mode otherwise. onCreate reads the intent extras, registers engineListener with the
 * logic engine and registers loyalObserver and dlgListener with getLoyalObs(), then builds the
 * header, buttons and file list; onDestroy removes all three registrations. Engine and observer
 * callbacks turn connection and message events into showUi types 0 to 6, refresh the size, speed
 * and count figures, and open confirmation dialogs. Each in-app dialog is kept in its own field
 * and is only created while that field is null. Results from the file manager and the file
 * activities arrive in onActivityResult, which usually stops the current work and passes the
 * chosen paths to QlinkSendDefaultActivity. A 30-second stop timer ends idle work when the app
 * goes to the background or the screen turns off with no transfers pending.
 */
package com.tencent.qlink.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.qlink.R;
import com.tencent.mobileqq.filemanager.settings.FMSettingInterface;
import com.tencent.mobileqq.filemanager.settings.FMSettings;
import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.adapter.QlinkTransferFilesAdapter;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.data.QlinkSharedPref;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUIUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qlink.widget.QlinkDialogWrapper;
import com.tencent.qlink.widget.QlinkRecvStoreGuideDialog;
import com.tencent.qlink.widget.QlinkXListView;
import com.tencent.widget.XListView;

import cooperation.qlink.QlAndQQInterface;
import cooperation.qlink.QlinkAgentActivity;
import cooperation.qlink.QlinkStandardDialogActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class QlinkTransferActivity extends QlinkBaseActivity {
  private static String logTag = "QlinkTransferActivity";
  private View headerView;

  private RelativeLayout transferLayout;
  private RelativeLayout waitLayout;
  private LinearLayout sizeLayout;
  /**
   * Four digit images for the transferred size, filled from the right by showSizeDigits; index 3
   * holds the last character.
   */
  private ImageView[] digitViews;
  private TextView sizeText;
  private TextView unitText;
  private TextView speedText;
  private ProgressBar progressBar;
  private LinearLayout connFailLayout;
  private LinearLayout progressLayout;
  private TextView connFailText;
  private TextView statusText;
  private TextView countText;
  private TextView hintText;
  private TextView tipText;
  private TextView stateText;
  private RelativeLayout shortcutGuideLayout;

  private TextView stopSendBtn;
  private TextView sendMoreBtn;
  private TextView viewFilesBtn;
  private TextView disconnBtn;
  private TextView finishBtn;
  private TextView addFilesBtn;
  private RelativeLayout bottomBarLayout;
  private RelativeLayout contentLayout;

  private int touchStartY;
  /**
   * Last type applied by showUi, from 0 to 6. showUi returns early when asked for this same type,
   * so each layout change runs only on a real transition.
   */
  private int uiState = 0;
  /**
   * Screen Y of contentLayout, captured on the first window focus. While it is 0 the scroll
   * listener does nothing, and it is the reference point for header fading and touch interception.
   */
  private int contentTopY = 0;

  private QlinkXListView listView;
  private QlinkTransferFilesAdapter filesAdapter;
  /**
   * True when the _MODE_ extra equals 1. It picks button sets, texts, animations and which
   * messages count as done throughout the class.
   */
  private boolean sendMode;

  private QQCustomDialog stopSendDialog;
  private QQCustomDialog disconnectDialog;
  private QQCustomDialog connFailedDialog;
  private QQCustomDialog peerBusyDialog;
  private QQCustomDialog backConfirmDialog;
  private QlinkRecvStoreGuideDialog recvStoreGuideDialog;
  private QQCustomDialog recvingDialog;
  private QQCustomDialog sendMoreDialog;
  private QQCustomDialog transingDisconnDialog;
  private QQCustomDialog sendToOtherDialog;

  /**
   * Set on the first window focus. Until then a finished transfer only records pendingStoreGuide
   * instead of opening the guide dialog.
   */
  private boolean firstFocusDone = false;

  private String peerUin;
  private String peerNick;

  private int fromType;
  /**
   * When true, the next window focus shows the save-to-album tip once and then clears this flag.
   */
  private boolean recvMediaFile = false;
  private boolean fromSearchPage;
  /**
   * Paths from the latest page-3 bundle. sendSelectedFiles sends them in the current session, or
   * startSendActivity forwards them to the send page.
   */
  private ArrayList<String> filePaths = new ArrayList<String>();

  /**
   * Ids of the open QlinkDialogWrapper dialog activities. -1 means none is open; dlgListener
   * matches a result to one of these by request code and resets it to -1.
   */
  private int sendDialogId = -1;
  private int confirmDialogId = -1;
  private int offlineDialogId = -1;
  /**
   * Count of files chosen before sharing. When it is above 0 and work is active,
   * showRecvConfirmDialog uses the message that includes this count.
   */
  private int preSelectedCount = 0;

  /**
   * Limits maybeShowStoreGuide to one attempt per activity instance, even if the stored counter
   * would still allow it.
   */
  private boolean storeGuideShown = false;

  private boolean fromQlinkStart = false;

  /**
   * Guards moveTmpFiles so that a second bundle arriving during a move is ignored.
   */
  private boolean movingFiles = false;
  /**
   * Ensures onResume handles the extra bundle only on the first resume of this instance.
   */
  private boolean resumed = false;

  private Handler handler;
  /**
   * Pending runnable posted by scheduleStopTimer, or null. Being non-null blocks a second
   * schedule, and cancelStopTimer removes it and clears it.
   */
  private Runnable stopTimerTask;
  /**
   * Together with receive mode, work state 1 and non-empty stop records, this makes
   * initFilesAdapter show the recorded results instead of live ones.
   */
  private boolean backgroundStart;

  /**
   * Manual receive start. onCreate then connects and sends intentFilePaths itself, onUserCome
   * starts sending when the peer appears, and onWaitComeTimeout may show the failed UI.
   */
  private boolean manualRecv = false;
  /**
   * Paths from the intent that onCreate sends when manualRecv is set.
   */
  private ArrayList<String> intentFilePaths = new ArrayList<String>();
  private String urlData;
  private BroadcastReceiver broadcastReceiver;
  /**
   * Set when the transfer completes before first focus, so onWindowFocusChanged can run
   * maybeShowStoreGuide later.
   */
  private boolean pendingStoreGuide = false;


  /**
   * Click handler for the stop/finish button in send mode. Its action depends on the label
   * currently shown on the button.
   */
  private View.OnClickListener leftClickListener =
    new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      String sendBtnText = getString(2131763576);
      String cancelBtnText = getString(2131763771);
      String currentText = stopSendBtn.getText().toString();
      // The label acts as the mode. updateBottomButtons sets text 2131763576 for ui types 3, 5 and
      // 6, and that label leads to finishOrSend. updateButtonsForState sets 2131763771 for types
      // 0, 1, 2 and 4, and that label asks before stopping. Any other label is only logged.
      if (sendBtnText.equalsIgnoreCase(currentText)) {
        finishOrSend();
      } else if (cancelBtnText.equalsIgnoreCase(currentText)) {
        // While the stop dialog exists, a repeated tap does nothing rather than stacking a second
        // dialog.
        if (stopSendDialog != null) {
          return;
        }
        stopSendDialog = DialogUtil.createCustomDialog(QlinkTransferActivity.this, 230, getString(2131763608),
                                                           getString(2131763596),
                                                           2131763588,
                                                           2131763590,
                                                           new DialogInterface.OnClickListener() {
                                                             @Override
                                                             public void onClick(DialogInterface dialog, int which) {
                                                               QlinkProxyForQQ.getInstance().reportAction("0X8004766", 1);
                                                               dismissStopSendDialog();
                                                               // Stopping work comes before switching to the
                                                               // disconnected layout, type 5, so the finished
                                                               // button set shows right away.
                                                               appInterface.getLoyalObs().stopWork();
                                                               showDisconnectedUi();
                                                             }
                                                           },
                                                           new DialogInterface.OnClickListener() {
                                                             @Override
                                                             public void onClick(DialogInterface dialog, int which) {
                                                               dismissStopSendDialog();
                                                             }
                                                           });
        // Dismissing the dialog any other way also runs the helper, which nulls the field so the
        // button can open it again.
        stopSendDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            dismissStopSendDialog();
          }
        });
        stopSendDialog.show();
      } else {
        QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: mStopSendBtn errshowtxt: " + currentText);
      }
    }
  };

  /**
   * In send mode, opens the file manager with code 0 when the engine state is 5, 2 or 4. In any
   * other engine state it offers to reconnect instead.
   */
  private View.OnClickListener sendMoreClickListener =
    new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      QlinkProxyForQQ.getInstance().reportAction("0X8004765", 1);

      if ((5 == appInterface.getLogicEngine().getState())
        || (2 == appInterface.getLogicEngine().getState())
        || (4 == appInterface.getLogicEngine().getState())) {
        // Marking the QQ page as active cancels the stop timer and sets keep-on-finish before
        // leaving this screen.
        setInQQPage(true);
        QlinkUIUtil.openFileManager(appInterface, QlinkTransferActivity.this, peerUin,
                                               0, false, 0);
      } else {
        showSendMoreDisconnDialog();
      }
    }
  };

  /**
   * Asks before dropping the connection. Confirming stops work and shows the disconnected layout,
   * like the stop button does.
   */
  private View.OnClickListener disconnClickListener =
    new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // A dialog that is already showing makes further taps no-ops until it is dismissed.
      if (disconnectDialog != null) {
        return;
      }
      disconnectDialog = DialogUtil.createCustomDialog(QlinkTransferActivity.this, 230, getString(2131763608),
                                                            getString(2131763595),
                                                            2131763588,
                                                            2131763590,
                                                            new DialogInterface.OnClickListener() {
                                                              @Override
                                                              public void onClick(DialogInterface dialog, int which) {
                                                                QlinkProxyForQQ.getInstance().reportAction("0X8004768", 1);
                                                                dismissDisconnectDialog();
                                                                appInterface.getLoyalObs().stopWork();
                                                                showDisconnectedUi();
                                                              }
                                                            },
                                                            new DialogInterface.OnClickListener() {
                                                              @Override
                                                              public void onClick(DialogInterface dialog, int which) {
                                                                dismissDisconnectDialog();
                                                              }
                                                            });
      disconnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          dismissDisconnectDialog();
        }
      });
      disconnectDialog.show();
    }
  };

  private View.OnClickListener finishClickListener =
    new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      finishOrSend();
    }
  };

  /**
   * The value passed to openFileManager, 333 or 666, depends on mForIphone. The same values come
   * back as result codes in onActivityResult.
   */
  private View.OnClickListener addFilesClickListener =
    new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // setInQQPage(true) cancels any pending stop timer, so work survives while the file manager
      // is in front. onActivityResult handles the returned codes under request code 106.
      setInQQPage(true);
      if (appInterface.getLoyalObs().getWorkState().mForIphone) {
        QlinkUIUtil.openFileManager(appInterface, QlinkTransferActivity.this, peerUin,
                                               333, false, 0);
      } else {
        QlinkUIUtil.openFileManager(appInterface, QlinkTransferActivity.this, peerUin,
                                               666, false, 0);
      }
      QlinkProxyForQQ.getInstance().reportAction("0X800566A", 1);
    }
  };

  /**
   * Opens a received file in QlinkAgentActivity, but only for messages in state 103. Other states
   * are logged. The click is reported in both cases.
   */
  private View.OnClickListener fileItemClickListener =
    new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The row view's tag must be the adapter's ItemViewHolder; its message supplies the state
      // and session id.
      QlinkTransferFilesAdapter.ItemViewHolder holder = (QlinkTransferFilesAdapter.ItemViewHolder) v.getTag();
      QlinkMessage message = holder.message;
      QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: click fileItem.sessionid" + message.getSessionId());

      if (103 == message.getState()) {
        Intent intent = new Intent(appInterface.getApp().getApplicationContext(), QlinkAgentActivity.class);
        intent.putExtra("what", 1);
        intent.putExtra("param.sessionid", message.getSessionId());
        // Request code 1000 is matched in onActivityResult, where result 10 can turn the opened
        // file into a new send.
        startActivityForResult(intent, 1000);
        setInQQPage(true);
      } else {
        QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: click fileItem. is not suc. sessionid" + message.getSessionId());
      }
      QlinkProxyForQQ.getInstance().reportAction("0X800476B", 1);
    }
  };

  /**
   * Reacts to logic-engine events by switching the ui type, refreshing figures and opening
   * dialogs.
   */
  private QlinkLogicEngineListenser engineListener =
    new QlinkLogicEngineListenser() {
    @Override
    public void onWaitComeTimeout(String uin) {
      // Only a manual receive that is still in work state 21, which onCreate forces, treats this
      // timeout as a connection failure.
      if ((manualRecv) && (21 == appInterface.getLoyalObs().getWorkState().mState)) {
        showConnectFailedUi();
      }
    }

    @Override
    public void onConnectedFailed(int errorCode) {
      QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onConnectedFailed:" + errorCode);
      showConnectFailedUi();
    }

    @Override
    public void onConnectedPeerBusy() {
      QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onConnectedPeerBusy:");
      // The peer-busy path mirrors work state 34 in initUiByWorkState: failure layout type 6, the
      // figures, then the dialog that ends work.
      showUi(6);
      refreshTransferInfo();
      showPeerBusyDialog();
    }

    @Override
    public void onConnectedSuccess() {
      QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onConnectedSuccess");
      showConnectSuccessUi();
    }

    @Override
    public void onDisConnected(long uin) {
      QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onDisConnected:");

      // The layout switches to type 5 before the dialog choice, so the finished buttons show under
      // any dialog.
      showUi(5);

      // restoreNetworkInfo runs on every disconnect, whatever the work state.
      appInterface.getLogicEngine().restoreNetworkInfo();

      // A dialog appears only in work state 33. Message trans state 1 picks a text by mode. State
      // 2 shows a dialog in send mode only. Any other value uses one shared text.
      if (33 == appInterface.getLoyalObs().getWorkState().mState) {
        if (1 == appInterface.getLoyalObs().getMessageTransState()) {
          if (sendMode) {
            showTransingDisconnDialog(getString(2131763687));
          } else {
            showTransingDisconnDialog(getString(2131763688));
          }
        } else if (2 == appInterface.getLoyalObs().getMessageTransState()) {
          if (sendMode) {
            showTransingDisconnDialog(getString(2131763686));
          }
        } else {
          showTransingDisconnDialog(getString(2131763668));
        }
      }
    }

    @Override
    public void onUserCome(Set<Long> uins) {
      QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onUserCome: firstUin:" + uins.iterator().next());

      // peerUin is parsed to a Long because the set holds Longs. Sending starts only for a manual
      // receive whose peer has just appeared.
      if (manualRecv && (uins.contains(Long.valueOf(peerUin)))) {
        appInterface.getLoyalObs().startSend(false, peerUin, peerNick);
      }
    }

    // Runs when the engine's message store changes. It may show receive tips, builds the adapter
    // if needed, picks the transfer or finished layout from the pending count, and pushes new
    // messages into the list.
    @Override
    public void onMessageStoreChanged(boolean add, ArrayList<QlinkMessage> messages) {
      int messagesSize = 0;
      if (add) {

        if (null != messages) {
          messagesSize = messages.size();
        }

        QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onMessageStoreChanged addmsg size:" + messagesSize);

        // Receive-side tips run only when messages were added. The toast shows only while the QQ
        // page is in front, and firstRecv records that it was shown.
        if (!sendMode) {
          boolean firstRecv = false;
          if (isInQQPage()) {
            QlinkUIUtil.showToast(2131763702, 3);
            firstRecv = true;
          }

          // The save-to-album tip needs all three: the prompt flag still set, the app in the
          // foreground, and the screen on.
          if ((appInterface.getLoyalObs().isNeedPromptSaveToAlbum()) && (!appInterface.isInBackground()) && (appInterface.getLoyalObs().isScreenOn())) {
            boolean hasFile = false;
            if (messages != null) {
              for (QlinkMessage message : messages) {
                QlinkMessage.NBFileSendInfo sendInfo = message.getFileInfo();
                if (sendInfo != null) {
                  int fileType = FileManagerUtil.getFileType(sendInfo.getSendName());
                  // Only file types 0 and 2 from FileManagerUtil.getFileType qualify. The scan
                  // stops at the first match, and messages without file info are skipped.
                  if ((fileType == 0) || (2 == fileType)) {
                    hasFile = true;
                    break;
                  }
                }
              }
            }

            // The stored save-album count must be below 3. finishFirstRecvTip increments it, so
            // the tip can appear at most three times.
            if ((hasFile) && (QlinkSharedPref.getInstance().getSaveAlbumCount() < 3)) {
              // When the receive toast has just shown, the tip is posted 3000 ms later on a new
              // main-thread Handler; otherwise it shows at once.
              if (firstRecv) {
                new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    finishFirstRecvTip();
                  }
                }, 3000L);
              } else {
                finishFirstRecvTip();
              }
            }
          }
        }
      }

      // Messages are added to the adapter only if it existed before this call. A freshly created
      // adapter starts from the engine's own list instead.
      boolean needAddToAdapter = true;
      if (filesAdapter == null) {
        QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onMessageStoreChanged mTransferFilesAdapter=null");
        needAddToAdapter = false;
      }

      // initFilesAdapter does nothing if an adapter exists. It can still leave the field null when
      // getMessages() returns null, which the next check handles.
      initFilesAdapter();

      if (filesAdapter == null) {
        QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onMessageStoreChanged init failed mTransferFilesAdapter=null");
        return;
      }

      // A pending count of 0 means no transfer is running. The finished layout replaces any stop,
      // disconnect or back dialog, since they no longer apply.
      if (appInterface.getLogicEngine().getPendingCount() == 0) {
        showDisconnectedUi();
        dismissStopSendDialog();
        dismissDisconnectDialog();
        dismissBackConfirmDialog();

        // Before first focus the guide is deferred. onWindowFocusChanged opens it once the window
        // is ready.
        if (firstFocusDone) {
          if (!isFinishing()) {
            maybeShowStoreGuide();
          }
        } else {
          pendingStoreGuide = true;
        }
      } else {
        // Activity in progress cancels the idle stop timer and switches to the transfer layout,
        // type 4.
        cancelStopTimer();
        showUi(4);
      }

      // Work state 1 skips the live refresh. In that state initFilesAdapter may have shown figures
      // recorded on stop, and this avoids overwriting them.
      if (1 != appInterface.getLoyalObs().getWorkState().mState) {
        refreshTransferInfo();
      }

      if ((messages != null) && (messages.size() > 0) && (needAddToAdapter)) {
        filesAdapter.addMessages(messages);
      }
      filesAdapter.notifyDataSetChanged();

      // refreshListView runs only on additions, not on removals.
      if (add) {
        refreshListView();
      }
    }

    // Shows a toast, then moves the temporary files named in the bundle. A null bundle passes a
    // null list, which moveTmpFiles ignores.
    @Override
    public void onExtraBundle(Bundle bundle) {
      QlinkUtil.showShortToast(appInterface, 2131763674);
      ArrayList<String> tmpFiles = null;
      long tmpFileDirSize = 0L;
      if (bundle != null) {
        tmpFiles = bundle.getStringArrayList("tmpfile_list");
        tmpFileDirSize = bundle.getLong("tmpfile_size", 0L);
      }

      moveTmpFiles(tmpFiles, tmpFileDirSize);
    }
  };

  /**
   * Receives LoyalObs events: peer info, file insertion, shared bundles, background and screen
   * changes, count changes and dialog clicks.
   */
  private QlinkLoyalObs.Cb loyalObserver =
    new QlinkLoyalObs.Cb() {
    @Override
    protected void onUserInfo(QlAndQQInterface.UserInfo info) {
      // Only info for this peer with a non-null nick updates the title and peerNick, which later
      // feed the add-friend extras.
      if ((null != info) && (peerUin.equalsIgnoreCase(info.uin))
        && (null != info.nick)) {
        centerView.setText(info.nick);

        peerNick = info.nick;
      }
    }

    @Override
    protected void onFileInserted(QlAndQQInterface.InsertFMFileInfo fileInfo) {
      hideTipView(true);
    }

    @Override
    protected void onBundle(Bundle extraBundle) {
      if (null == extraBundle) {
        return;
      }

      // Only bundles with _PgIndex_ 3 are handled; a missing key reads as -1 and is ignored.
      if (3 != extraBundle.getInt("_PgIndex_", -1)) {
        return;
      }

      fromType = extraBundle.getInt("string_from", -1);
      filePaths = extraBundle.getStringArrayList("string_filepaths");
      preSelectedCount = extraBundle.getInt("string_beforeshare_selectedfile_count", 0);

      // In engine states 5, 2, 4, 6 and 7 the files can join the current session. Stale wrapper
      // dialogs close first, then a confirm appears while work is active, or an offline confirm
      // otherwise.
      if ((5 == appInterface.getLogicEngine().getState())
        || (2 == appInterface.getLogicEngine().getState())
        || (4 == appInterface.getLogicEngine().getState())
        || (6 == appInterface.getLogicEngine().getState())
        || (7 == appInterface.getLogicEngine().getState())) {
        cancelDialogs();
        if (appInterface.getLoyalObs().getWorkState().mWorking) {
          showRecvConfirmDialog();
        } else {
          showOfflineConfirmDialog();
        }
      } else {
        // In any other engine state, the work stops and the paths go straight to the send page.
        // The destroy broadcast is sent after that.
        appInterface.getLoyalObs().stopWork();
        startSendActivity(filePaths, fromType, false);
        sendDestroyBroadcast();
      }
    }

    @Override
    protected void onBackground() {
      // Going to the background arms the 30 s stop timer only when nothing is pending and the QQ
      // page is not in front.
      if (appInterface.getLogicEngine().getPendingCount() == 0) {
        if (!isInQQPage()) {
          QlinkProxyForQQ.getInstance().reportAction("0X800476E", 1);
          scheduleStopTimer();
        } else {
          QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onRunningBackground finish. but inQQpage:");
        }
      }
    }

    @Override
    protected void onForeground() {
      cancelStopTimer();
    }

    @Override
    protected void onScreenState(boolean screenOn) {
      // Screen on cancels the timer only in the foreground. Screen off arms it when nothing is
      // pending; with transfers pending it only reports an action.
      if (screenOn) {
        if (appInterface.isInBackground()) {
          QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onScreenOn ON.but is background. do nothing");
        } else {
          cancelStopTimer();
        }
      } else if (appInterface.getLogicEngine().getPendingCount() == 0) {
        scheduleStopTimer();
      } else {
        QlinkProxyForQQ.getInstance().reportAction("0X800476F", 1);
      }
    }

    @Override
    protected void onCountChanged(int count) {
      // A count of exactly 1 closes this screen without a transition animation.
      if (count == 1) {
        overridePendingTransition(0, 0);
        finish();
      }
    }

    @Override
    protected void onDialogClick(QlAndQQInterface.DailogClickInfo info) {
      QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onUserClickDailog: type:" + info.type);
      // Dialog click type 4 closes the screen without animation; other types are only logged.
      if (info.type == 4) {
        overridePendingTransition(0, 0);
        finish();
      }
    }
  };

  /**
   * Routes results from QlinkDialogWrapper dialog activities by request code. Each branch resets
   * its id to -1 before acting, so a later dialog can open.
   */
  private QlinkLoyalObs.DlgListener dlgListener = new QlinkLoyalObs.DlgListener() {
    @Override
    protected void onDialogButton(int requestCode, int resultCode) {
      if (sendDialogId == requestCode) {
        sendDialogId = -1;
        if (1 == resultCode) {
          // Result 1 sends the pending paths in the current session for engine states 5, 2, 4 and
          // 6. Unlike onBundle, state 7 is not in this list, so it stops work and opens the send
          // page instead.
          if ((5 == appInterface.getLogicEngine().getState())
            || (2 == appInterface.getLogicEngine().getState())
            || (4 == appInterface.getLogicEngine().getState())
            || (6 == appInterface.getLogicEngine().getState())) {
            sendSelectedFiles();
          } else {
            appInterface.getLoyalObs().stopWork();
            startSendActivity(filePaths, fromType, false);
          }

          // The destroy broadcast follows result 1 on either path. Other results only clear the
          // id.
          sendDestroyBroadcast();
        }
      } else if (confirmDialogId == requestCode) {
        confirmDialogId = -1;

        if (1 == resultCode) {
          dismissAllDialogs();
          sendDestroyBroadcast();
          // Result 1 first closes every in-app dialog and sends the broadcast. The files join the
          // session in engine states 5, 2, 4 and 6; in any other state the reconnect offer
          // appears.
          if ((5 == appInterface.getLogicEngine().getState())
            || (2 == appInterface.getLogicEngine().getState())
            || (4 == appInterface.getLogicEngine().getState())
            || (6 == appInterface.getLogicEngine().getState())) {
            sendSelectedFiles();
          } else {
            showSendMoreDisconnDialog();
          }
        } else if (2 == resultCode) {
          dismissAllDialogs();
        }
      } else if (offlineDialogId == requestCode) {
        // Both result 1 and result 2 close every in-app dialog; the offline notice has nothing
        // else to act on.
        offlineDialogId = -1;

        if (1 == resultCode) {
          dismissAllDialogs();
        } else if (2 == resultCode) {
          dismissAllDialogs();
        }
      }
    }
  };

  private void showDisconnectedUi() {
    showUi(5);
  }

  /**
   * Returns to QlinkDefaultActivity and finishes. Entries from the Qlink start screen use one
   * animation pair, and other entries use a second pair.
   */
  private void goToDefaultPage() {
    Intent intent = new Intent(this, QlinkDefaultActivity.class);
    if (fromQlinkStart) {
      // The add-friend extras go out at most once per account and peer. The stored flag is set
      // before they are attached, and peers with a cache flag never get them.
      if ((!appInterface.getLoyalObs().hasCacheFlag(peerUin)) && (!QlinkSharedPref.getInstance().getAddFriendFlag(appInterface.getAccount(), peerUin))) {
        QlinkSharedPref.getInstance().setAddFriendFlag(appInterface.getAccount(), peerUin);
        intent.putExtra("_ADD_UIN_", peerUin);
        String nick = peerNick;
        // A nick that is missing or equal to the uin falls back to the name LoyalObs holds for
        // that uin.
        if ((nick == null) || (nick.equalsIgnoreCase(peerUin))) {
          nick = appInterface.getLoyalObs().getNick(peerUin);
        }
        intent.putExtra("_ADD_UIN_NICK_", nick);
      }
      startActivity(intent);
      overridePendingTransition(2130771993, 2130771994);
    } else {
      startActivity(intent);
      overridePendingTransition(2130771996, 2130771997);
    }
    finish();
  }

  /**
   * Opens the default receive screen and finishes, using the same animation pair as the
   * Qlink-start path of goToDefaultPage.
   */
  private void goToRecvPage() {
    Intent intent = new Intent(this, QlinkRecvDefaultActivity.class);
    startActivity(intent);
    finish();
    overridePendingTransition(2130771993, 2130771994);
  }

  /**
   * Reopens the file manager to start over. Code 444 is used for iPhone peers and 555 otherwise;
   * onActivityResult maps both to stop work, then send with from type 13.
   */
  private void reconnectTransfer() {
    setInQQPage(true);
    if (appInterface.getLoyalObs().getWorkState().mForIphone)
      QlinkUIUtil.openFileManager(appInterface, QlinkTransferActivity.this, peerUin,
                                             444, false, 0);
    else
      QlinkUIUtil.openFileManager(appInterface, QlinkTransferActivity.this, peerUin,
                                             555, false, 0);
  }

  /**
   * Opens the send screen with the paths, the from type and the iOS option, then finishes this
   * one. fromQlinkStart is passed along so the send screen can choose the same exit route.
   */
  private void startSendActivity(ArrayList<String> paths, int fromType, boolean reqIosPcOpt)
  {
    Intent intent = new Intent(this, QlinkSendDefaultActivity.class);
    intent.putExtra("string_from", fromType);
    intent.putStringArrayListExtra("string_filepaths", paths);
    intent.putExtra("_INIT_SEND_IOS_", reqIosPcOpt);
    intent.putExtra("_FROM_QLINK_START_", fromQlinkStart);
    startActivity(intent);

    if (sendMode) {
      overridePendingTransition(2130771993, 2130771994);
    } else {
      overridePendingTransition(2130771996, 2130771997);
    }
    finish();
  }

  /**
   * Starts an FMSettings move of the given temporary files. A null or empty list, or a move
   * already running, returns without doing anything.
   */
  private void moveTmpFiles(ArrayList<String> tmpFilesList, long tmpFileDirSize) {
    // Only one move runs at a time; the flag is cleared when the move fails, is cancelled or
    // finishes.
    if (this.movingFiles) {
      return;
    }
    if ((tmpFilesList != null) && (tmpFilesList.size() > 0)) {
      FMSettings.getInstance().moveFiles(tmpFileDirSize, tmpFilesList, this, new FMSettingInterface.MoveFileCallback() {
        public void onFailed(int result) {
          // Result codes 12 and 16 end the move silently; any other failure shows a toast. Every
          // outcome clears the flag so a later bundle can move files again.
          if ((result != 12) && (result != 16)) {
            QlinkUtil.showShortToast(appInterface, 2131763802);
          }
          movingFiles = false;
        }

        public void onCancel() {
          movingFiles = false;
        }

        public void onFinished(String fileName, String sessionid) {
          movingFiles = false;
        }

        public void onProgress(long total, long current) {
        }
      });
      this.movingFiles = true;
    }
  }

  /**
   * Sets up the shortcut banner in the header. It is hidden when createShortcuts reports true, and
   * otherwise shown on at most three screen creations, counted by the stored ask count.
   */
  private void initShortcutGuide() {
    final String shortcutName = getString(2131763599);
    shortcutGuideLayout = ((RelativeLayout)headerView.findViewById(R.id.shortcut_guide_layout));
    shortcutGuideLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        QlinkProxyForQQ.getInstance().reportAction("0X8004AF6", 1);
        // On click, a true result from createShortcuts only shows a toast. Otherwise
        // addLauncherShortcut runs, the banner hides, and a second check 3000 ms later shows a
        // success toast if it now reports true.
        if (QlinkUtil.createShortcuts(appInterface.getApp(), new String[] { shortcutName })) {
          QlinkUIUtil.showToastText("创建快捷方式已经存在", 3);
          return;
        }
        QlinkUIUtil.showToastText("开始创建快捷方式", 3);
        QlinkUtil.addLauncherShortcut(appInterface.getApp());
        shortcutGuideLayout.setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (QlinkUtil.createShortcuts(appInterface.getApp(), new String[] { shortcutName }))
              QlinkUIUtil.showToastText("创建快捷方式成功", 1);
          }
        }, 3000L);
      }
    });
    // The banner starts hidden, so every early return below leaves it hidden.
    shortcutGuideLayout.setVisibility(View.GONE);
    if (QlinkUtil.createShortcuts(appInterface.getApp(), new String[] { shortcutName })) {
      return;
    }

    // The count is incremented before showing, so the banner appears on at most three visits with
    // the counter below 3.
    if (QlinkSharedPref.getInstance().getAskCount() < 3) {
      QlinkSharedPref.getInstance().incrementAskCount();
      shortcutGuideLayout.setVisibility(View.VISIBLE);

      RelativeLayout shortcutCloseLayout = (RelativeLayout)headerView.findViewById(R.id.shortcut_guide_close_layout);
      shortcutCloseLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          shortcutGuideLayout.setVisibility(View.GONE);
          QlinkProxyForQQ.getInstance().reportAction("0X8004AF5", 1);
        }
      });
      QlinkProxyForQQ.getInstance().reportAction("0X8004AF4", 1);
    }
  }

  /**
   * Builds the adapter once. Later calls return at the first check, so the list's source is fixed
   * for the life of the screen.
   */
  private void initFilesAdapter() {
    if (filesAdapter == null) {
      List list = appInterface.getLogicEngine().getMessages();
      if (list == null) {
        QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: initTransferFileListIfNo list = null");
      } else {
        QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: initTransferFileListIfNo: size:" + list.size());
      }
      // The adapter gets its own LinkedList. Live messages are copied into it rather than shared.
      List adapterList = new LinkedList();
      List records = appInterface.getLoyalObs().getRecordInfoOnStop().msgs;
      QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose,
        "UI_LOG: initTransferFileListIfNo: mSendMode:" + sendMode + 
        " mBackgroundStart:" + backgroundStart + " s:" + records.size());

      // With no live messages, the recorded stop results are used only in receive mode, after a
      // background start, in work state 1, with at least one record. Otherwise a null list leaves
      // no adapter and an empty list gives an empty one.
      if ((list == null) || (list.size() == 0)) {
        if ((sendMode) || (!backgroundStart) || (1 != appInterface.getLoyalObs().getWorkState().mState) || (records.size() <= 0)) {
          if (list == null) {
            return;
          }
        } else {
          QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: background finish!!");
          showBackgroundFinishInfo();
          adapterList.addAll(records);
        }
      }
      else {
        // Each message is inserted at index 0, so the adapter order is the reverse of the engine's
        // list. For engine order A, B, C the list shows C, B, A.
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
          QlinkMessage message = (QlinkMessage)iterator.next();
          adapterList.add(0, message);
        }
      }
      filesAdapter = new QlinkTransferFilesAdapter(this, sendMode, adapterList, fileItemClickListener);
      listView.setAdapter(filesAdapter);
      filesAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Maps the LoyalObs work state to a ui type: 1 to 0, 21 to 1, 22 to 2, 32 to 3, 34 to 6, 23 to
   * 4, and 31 and 33 to 5. The busy, transfer and done states also refresh the figures.
   */
  private void initUiByWorkState() {
    int mState = appInterface.getLoyalObs().getWorkState().mState;
    QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: initUI_ByWorkState:" + mState);
    switch (mState) {
    case 1:
      showUi(0);
      break;
    case 21:
      showUi(1);
      break;
    case 22:
      showUi(2);
      break;
    case 32:
      showUi(3);
      // The failure dialog for state 32 appears only for a send started from the search page.
      if ((fromSearchPage) && (sendMode))
        showConnFailedDialog();
      break;
    case 34:
      showUi(6);
      refreshTransferInfo();
      showPeerBusyDialog();
      break;
    case 23:
      showUi(4);
      refreshTransferInfo();
      break;
    case 31:
      showUi(5);
      refreshTransferInfo();
      break;
    case 33:
      showUi(5);
      refreshTransferInfo();
      if (sendMode)
        showSendMoreDisconnDialog();
      break;
    default:
      QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: initUI_ByWorkState. unkonw state: " + mState);
    }
  }

  /**
   * Answers only for receive mode; send mode gives false without looking. A single message in
   * state 103 is enough, and updateBottomButtons uses this to enable the finish button.
   */
  private boolean hasCompletedFile() {
    boolean ret = false;
    if (!sendMode) {
      if (filesAdapter != null) {
        List list = filesAdapter.getMessages();
        if ((list != null) && (list.size() > 0)) {
          for (int i = 0; i < list.size(); i++) {
            QlinkMessage msg = (QlinkMessage)list.get(i);
            if (103 != msg.getState())
              continue;
            ret = true;
            break;
          }
        }
      }
    }
    return ret;
  }

  private void refreshListView() {
    QlinkXListView view = listView;
  }

  /**
   * With nothing pending, the engine processor stops and the listed files go to a new send screen,
   * or the default screen opens if the list is empty. While a transfer is still pending, a notice
   * dialog shows instead.
   */
  private void finishOrSend()
  {
    if (appInterface.getLogicEngine().getPendingCount() == 0) {
      appInterface.getLogicEngine().stopProcessor();
      // filesAdapter must be non-null here, since its messages are read directly.
      List<QlinkMessage> messages = filesAdapter.getMessages();
      if ((messages != null) && (messages.size() > 0)) {
        ArrayList paths = new ArrayList();

        for (QlinkMessage message : messages) {
          String path = message.getFileInfo().getSendPath();
          // Send mode forwards every listed file, while receive mode forwards only those in state
          // 103. If none is in that state, the send screen still opens with an empty list.
          if (sendMode) {
            paths.add(path);
          }
          else if (103 == message.getState()) {
            paths.add(path);
          }

        }

        // From type 14 marks this route. The later _FROM_QLINK_START_ put replaces the earlier
        // true with fromQlinkStart, because the key is the same.
        Intent intent = new Intent(this, QlinkSendDefaultActivity.class);
        intent.putExtra("_FROM_QLINK_START_", true);
        intent.putExtra("string_from", 14);
        intent.putExtra("string_filepaths", paths);
        intent.putExtra("_FROM_QLINK_START_", fromQlinkStart);
        startActivity(intent);
        overridePendingTransition(2130771996, 2130771997);
        finish();
      } else {
        Intent intent = new Intent(this, QlinkDefaultActivity.class);
        startActivity(intent);
        overridePendingTransition(2130771996, 2130771997);
        finish();
      }
    } else {
      showTransingOnSendDialog();
    }
  }

  /**
   * Sends the latest page-3 paths to the peer of the current work state. Each file gets a new
   * session id and its size from FileManagerUtil. A null or empty list sends nothing.
   */
  private void sendSelectedFiles() {
    if ((filePaths != null) && (filePaths.size() > 0)) {
      QlAndQQInterface.SendFileInfos infos = new QlAndQQInterface.SendFileInfos();
      infos.strUin = appInterface.getLoyalObs().getWorkState().mPeerUin;
      for (String path : filePaths) {
        QlAndQQInterface.SendFileInfo info = new QlAndQQInterface.SendFileInfo();
        info.sessionid = FileManagerUtil.createSessionId();

        info.filePath = path;
        info.fileSize = FileManagerUtil.getFileSize(path);
        infos.infos.add(info);
      }
      appInterface.getLogicEngine().sendFiles(infos);
    }
  }

  /**
   * View.setAlpha exists from API 11, so on older releases the header keeps full opacity.
   */
  @TargetApi(11)
  private void setHeaderAlpha(float alpha) {
    if ((headerView != null) && (Build.VERSION.SDK_INT >= 11))
      headerView.setAlpha(alpha);
  }

  /**
   * Shows a byte count on the four digit images plus the unit text. Under 1,073,741,824 bytes the
   * value is in MB (divided by 1,048,576), otherwise in GB.
   */
  private void showSizeDigits(long fileSize)
  {
    double size = fileSize;
    String unit = "GB";
    double value;
    String baseUnit;
    if (size < 1.073741824E09) {
      value = size / 1.048576E06;
      baseUnit = "MB";
    } else {
      value = size / 1.073741824E09;
      baseUnit = "GB";
    }
    String sampleDigits = "##0.0";
    String allDigits = "##0.00";
    DecimalFormat decimalFormat0 = new DecimalFormat(sampleDigits);
    DecimalFormat decimalFormat1 = new DecimalFormat(allDigits);
    // The whole part picks the format so the text fits four images. Under 10 it uses two decimals:
    // 5,242,880 bytes gives 5.0 MB, shown as "5.00". From 10 to 99 it uses one decimal, like
    // "50.5", and from 100 to 999 the bare integer, like "150".
    long quotient = (long) value;
    String sizeData;
    if (quotient < 10L) {
      sizeData = decimalFormat1.format(value);
      unit = baseUnit;
    }
    else if (quotient < 100L) {
      sizeData = decimalFormat0.format(value);
      unit = baseUnit;
    }
    else if (quotient < 1000L) {
      sizeData = String.valueOf(quotient);
      unit = baseUnit;
    }
    else if (quotient <= 1024L) {
      // close to the next unit: show as a fraction of a gigabyte
      sizeData = decimalFormat1.format(value / 1024.0);
    } else {
      // A whole part above 1024 only happens with GB values, since the MB path stays below 1024.
      // Those values are capped to the text 1024.
      sizeData = "1024";
      unit = baseUnit;
    }

    // The last character goes into the last image. "150" fills images 3, 2 and 1 with 0, 5 and 1,
    // and image 0 is hidden. Only the last four characters of a longer text are shown.
    int dataLen = sizeData.length();
    if (dataLen <= 0)
      return;

    int numIndex = 3;
    --dataLen;

    while ((dataLen >= 0) && (numIndex >= 0)) {
      setDigitImage(sizeData.charAt(dataLen), digitViews[numIndex]);
      --dataLen;
      --numIndex;
    }

    // Images left over on the left are hidden, and their content description is cleared so
    // accessibility does not read stale digits.
    while (numIndex >= 0) {
      digitViews[numIndex].setVisibility(View.GONE);
      digitViews[numIndex].setContentDescription("");
      --numIndex;
    }

    unitText.setText(unit);
  }

  /**
   * Maps one character of the size text to its digit drawable and sets the matching content
   * description. Only '.' and '0' to '9' are handled.
   */
  private void setDigitImage(char numChar, ImageView imageView)
  {
    int numId = 0;

    imageView.setVisibility(View.VISIBLE);
    switch (numChar) {
    case '.':
      imageView.setContentDescription(".");

      numId = 2131235080;
      break;
    case '0':
      imageView.setContentDescription("0");

      numId = 2131235070;
      break;
    case '1':
      imageView.setContentDescription("1");

      numId = 2131235071;
      break;
    case '2':
      imageView.setContentDescription("2");

      numId = 2131235072;
      break;
    case '3':
      imageView.setContentDescription("3");

      numId = 2131235073;
      break;
    case '4':
      imageView.setContentDescription("4");

      numId = 2131235074;
      break;
    case '5':
      imageView.setContentDescription("5");

      numId = 2131235075;
      break;
    case '6':
      imageView.setContentDescription("6");

      numId = 2131235076;
      break;
    case '7':
      imageView.setContentDescription("7");

      numId = 2131235077;
      break;
    case '8':
      imageView.setContentDescription("8");

      numId = 2131235078;
      break;
    case '9':
      imageView.setContentDescription("9");

      numId = 2131235079;
      break;
    // For any other character the view is made visible, but its background and description keep
    // whatever they had before.
    default:
      return;
    }

    imageView.setBackgroundResource(numId);
  }

  /**
   * Arms a one-shot, 30,000 ms check that stops work if the app is still in the background or the
   * screen is off, and nothing is pending. Only one check can be armed at a time.
   */
  private void scheduleStopTimer() {
    QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: set StopTimer");
    if (stopTimerTask != null) {
      QlinkAppUtil.Log.warn(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: StopTimer had be setted");
      return;
    }
    stopTimerTask = new Runnable() {
      @Override
      public void run() {
        QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: StopTimer running...");
        // The conditions are checked again when the timer fires, because things may have changed
        // during the 30 s. If nothing qualifies, the runnable ends without stopping work.
        if (((appInterface.isInBackground()) || (!appInterface.getLoyalObs().isScreenOn())) && (appInterface.getLogicEngine().getPendingCount() == 0))
        {
          appInterface.getLoyalObs().stopWork();
        }
        // Clearing the field lets a later background or screen-off event arm a new check.
        stopTimerTask = null;
      }
    };
    handler.postDelayed(stopTimerTask, 30000L);
  }

  /**
   * Asks before leaving while a transfer is pending. Confirming only finishes the screen with the
   * exit animation; stopWork is not called on this path.
   */
  private void showBackConfirmDialog() {
    if (backConfirmDialog != null) {
      return;
    }

    // Dialogs are not opened on a closing activity, whether detected by isFinishing() or by the
    // inherited finishing flag. The same check appears in every show method below.
    if ((isFinishing()) || (finishing)) {
      QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: showBackConfirmDailog but activity be closed");
      return;
    }
    backConfirmDialog = DialogUtil.createCustomDialog(this, 230, getString(2131763608),
                                                          getString(2131763635),
                                                          2131763588,
                                                          2131763590,
                                                          new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                              QlinkProxyForQQ.getInstance().reportAction("0X800476A", 1);
                                                              dismissBackConfirmDialog();
                                                              overridePendingTransition(2130771993, 2130771994);
                                                              finish();
                                                            }
                                                          },
                                                          new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                              dismissBackConfirmDialog();
                                                            }
                                                          });
    backConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        backConfirmDialog = null;
      }
    });
    backConfirmDialog.show();
  }

  /**
   * The failure dialog has one button listener, which reconnects through the file manager.
   * Dismissing it any other way only clears the field.
   */
  private void showConnFailedDialog() {
    if (connFailedDialog != null) {
      return;
    }

    if ((isFinishing()) || (finishing)) {
      QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: showConnFailedDailog but activity be closed");
      return;
    }
    connFailedDialog = DialogUtil.createCustomDialog(this, 230, getString(2131763608),
                                           getString(2131763575),
                                           2131763590,
                                           2131763590,
                                           new DialogInterface.OnClickListener() {
                                             @Override
                                             public void onClick(DialogInterface dialog, int which) {
                                               dismissConnFailedDialog();
                                               reconnectTransfer();
                                             }
                                           },
                                           null);
    connFailedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        dismissConnFailedDialog();
      }
    });
    connFailedDialog.show();
  }

  /**
   * Button set for finished or failed layouts, ui types 3, 5 and 6. Send mode offers stop, send
   * more and view. Receive mode offers view, finish and add files.
   */
  private void updateBottomButtons() {
    if (sendMode) {
      sendMoreBtn.setVisibility(View.VISIBLE);
      stopSendBtn.setVisibility(View.VISIBLE);
      viewFilesBtn.setVisibility(View.VISIBLE);
      disconnBtn.setVisibility(View.GONE);
      finishBtn.setVisibility(View.GONE);

      addFilesBtn.setVisibility(View.GONE);

      // This label makes leftClickListener call finishOrSend instead of asking to stop.
      stopSendBtn.setText(2131763576);
      sendMoreBtn.setText(2131763582);
    }
    else {
      sendMoreBtn.setVisibility(View.GONE);
      stopSendBtn.setVisibility(View.GONE);
      viewFilesBtn.setVisibility(View.VISIBLE);
      disconnBtn.setVisibility(View.GONE);
      finishBtn.setVisibility(View.VISIBLE);
      addFilesBtn.setVisibility(View.VISIBLE);

      addFilesBtn.setClickable(true);
      addFilesBtn.setTextColor(getResources().getColor(2131100581));

      finishBtn.setText(2131763576);
      // In receive mode the finish button is clickable and highlighted only when a message has
      // reached state 103; otherwise it is greyed and ignores taps.
      if (hasCompletedFile()) {
        finishBtn.setTextColor(getResources().getColor(2131100581));
        finishBtn.setClickable(true);
      }
      else {
        finishBtn.setTextColor(getResources().getColor(2131100048));
        finishBtn.setClickable(false);
      }
    }
  }

  /**
   * Fills the header from the figures LoyalObs recorded when work stopped, in the same way
   * refreshTransferInfo fills it from the live engine. It also switches to the finished layout.
   */
  private void showBackgroundFinishInfo()
  {
    showUi(5);

    // Recorded bytes go to the digit images, average speed to the speed texts, and transCount to
    // the progress bar.
    long finishSize = appInterface.getLoyalObs().getRecordInfoOnStop().jsLiuliang;
    long speed = appInterface.getLoyalObs().getRecordInfoOnStop().pjSpeed;
    int progress = appInterface.getLoyalObs().getRecordInfoOnStop().transCount;

    List messages = appInterface.getLoyalObs().getRecordInfoOnStop().msgs;
    int msgSize = messages != null ? messages.size() : 0;

    int sucMsgSize = appInterface.getLoyalObs().getSuccessCount();

    showSizeDigits(finishSize);
    sizeText.setText(QlinkUtil.formatSizeNumber(speed));
    speedText.setText(QlinkUtil.getSizeUnit(speed) + "/s");
    progressBar.setProgress(progress);
    countText.setText("(" + (sucMsgSize > 0 ? sucMsgSize : 0) + "/" + msgSize + ")");
  }

  /**
   * The peer-busy dialog has a single action: stop work and go back to the default screen.
   */
  private void showPeerBusyDialog() {
    if (peerBusyDialog != null) {
      return;
    }

    if ((isFinishing()) || (finishing)) {
      QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: showPeerBusyDailog but activity be closed");
      return;
    }
    peerBusyDialog = DialogUtil.createCustomDialog(this, 230, getString(2131763608),
                                          getString(2131763685),
                                          2131763590,
                                          2131763590,
                                          new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                              dismissPeerBusyDialog();
                                              appInterface.getLoyalObs().stopWork();
                                              goToDefaultPage();
                                            }
                                          },
                                          null);
    peerBusyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        dismissPeerBusyDialog();
      }
    });
    peerBusyDialog.show();
  }

  /**
   * Opens the receive store guide. Its button and any dismissal both clear the field through
   * dismissStoreGuideDialog.
   */
  private void showRecvStoreGuideDialog() {
    if (recvStoreGuideDialog != null) {
      return;
    }

    if ((isFinishing()) || (finishing)) {
      QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: showRecvStoreGuideDialog but activity be closed");
      return;
    }
    recvStoreGuideDialog = QlinkRecvStoreGuideDialog.create(this, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dismissStoreGuideDialog();
      }
    });
    recvStoreGuideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        dismissStoreGuideDialog();
      }
    });
    recvStoreGuideDialog.show();
  }

  /**
   * Shows the store guide at most once per screen and only in receive mode. Across runs it is
   * limited by the stored guide count, which must be below 3 before it is incremented.
   */
  private void maybeShowStoreGuide() {
    if ((storeGuideShown) || (sendMode))
    {
      return;
    }
    // The flag is set before the count check, so even a refused guide is not tried again on this
    // screen.
    storeGuideShown = true;
    int guideCount = QlinkSharedPref.getInstance().getRecvStoreGuideCount();
    if (guideCount >= 3) {
      return;
    }

    QlinkSharedPref.getInstance().incrementRecvStoreGuideCount();
    showRecvStoreGuideDialog();
  }

  /**
   * Asks before sending while a receive is still pending. Confirming stops the receive and opens
   * the send screen with from type 12 and the chosen iOS option.
   */
  private void showRecvingOnSendDialog(final ArrayList<String> paths, final boolean reqIosPcOpt) {
    if (recvingDialog != null) {
      return;
    }

    if ((isFinishing()) || (finishing)) {
      QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: showRecvingOnWillSendDailog but activity be closed");
      return;
    }
    String msgTxt = "你正在接收来自" + appInterface.getLoyalObs().getWorkState().mPeerNick + "的文件，继续发送将终止接收文件，确定发送？";
    recvingDialog = DialogUtil.createCustomDialog(this, 230, getString(2131763608),
                                          msgTxt,
                                          2131763588, 2131763590, new DialogInterface.OnClickListener()
                                          {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                              dismissRecvingDialog();
                                              appInterface.getLoyalObs().stopWork();
                                              startSendActivity(paths, 12, reqIosPcOpt);
                                            }
                                          }, new DialogInterface.OnClickListener()
                                          {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                              dismissRecvingDialog();
                                            }
                                          });
    recvingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        dismissRecvingDialog();
      }
    });
    recvingDialog.show();
  }

  /**
   * Opens the confirm dialog activity for adding files and stores its id for dlgListener. It does
   * nothing while a confirm is already open.
   */
  private void showRecvConfirmDialog()
  {
    if (-1 != sendDialogId) {
      return;
    }
    String peerName = appInterface.getLoyalObs().getPeerNick();
    Resources res = getResources();
    String msgTxt = res.getString(2131763750) + peerName + res.getString(2131763751);
    // The count version of the message is used only when files were pre-selected and work is
    // active. Otherwise the text wraps only the peer nick.
    if ((preSelectedCount > 0) && 
      (appInterface.getLoyalObs().getWorkState().mWorking)) {
      msgTxt = res.getString(2131763752) + preSelectedCount + res.getString(2131763754) + peerName + res.getString(2131763753);
    }

    sendDialogId = QlinkDialogWrapper.startDialogActivity(this, res.getString(2131763610), msgTxt, res
      .getString(2131763755), res.getString(2131763756));
  }

  /**
   * Offers to reconnect by reopening the file manager when more files cannot be sent in the
   * current state.
   */
  private void showSendMoreDisconnDialog()
  {
    if (sendMoreDialog != null) {
      return;
    }

    if ((isFinishing()) || (finishing)) {
      QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: showSendMoreAndDisconnDailog but activity be closed");
      return;
    }

    sendMoreDialog = DialogUtil.createCustomDialog(this, 230, getString(2131763608),
                                           getString(2131763747),
                                           2131763588,
                                           2131763592,
                                           new DialogInterface.OnClickListener() {
                                             @Override
                                             public void onClick(DialogInterface dialog, int which) {
                                               dismissSendMoreDialog();
                                               reconnectTransfer();
                                             }
                                           },
                                           new DialogInterface.OnClickListener() {
                                             @Override
                                             public void onClick(DialogInterface dialog, int which) {
                                               dismissSendMoreDialog();
                                             }
                                           });
    sendMoreDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        dismissSendMoreDialog();
      }
    });
    sendMoreDialog.show();
  }

  /**
   * Reports a disconnect during a transfer, with the given message. The confirm label differs by
   * mode, chosen just below.
   */
  private void showTransingDisconnDialog(String msg)
  {
    if (transingDisconnDialog != null) {
      return;
    }

    if ((isFinishing()) || (finishing)) {
      QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: showTransingDisconnDailog but activity be closed");
      return;
    }

    int confirmId = 2131763591;
    if (sendMode) {
      confirmId = 2131763592;
    }
    transingDisconnDialog = DialogUtil.createCustomDialog(this, 230, getString(2131763608), msg, confirmId, 2131763590, 
      new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dismissTransingDisconnDialog();
      }
    }, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dismissTransingDisconnDialog();
        // Only this second listener acts. Send mode reconnects through the file manager; receive
        // mode stops work and goes to the receive screen. The first listener only dismisses.
        if (sendMode) {
          reconnectTransfer();
        } else {
          appInterface.getLoyalObs().stopWork();
          goToRecvPage();
        }
      }
    });
    transingDisconnDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        dismissTransingDisconnDialog();
      }
    });
    transingDisconnDialog.show();
  }

  /**
   * Notice shown by finishOrSend while transfers are pending. Its only button closes it.
   */
  private void showTransingOnSendDialog()
  {
    if (sendToOtherDialog != null) {
      return;
    }

    if ((isFinishing()) || (finishing)) {
      QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: showTransingOnSendToOtherDlg but activity be closed");
      return;
    }
    sendToOtherDialog = DialogUtil.createCustomDialog(this, 230, getString(2131763608),
                                                      getString(2131763772),
                                                      2131763600,
                                                      2131763600,
                                                      new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                          dismissSendToOtherDialog();
                                                        }
                                                      },
                                                      null);
    sendToOtherDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        dismissSendToOtherDialog();
      }
    });
    sendToOtherDialog.show();
  }

  /**
   * Button set for waiting and transferring layouts, ui types 0, 1, 2 and 4. Send mode gets the
   * stop label that makes leftClickListener ask for confirmation.
   */
  private void updateButtonsForState()
  {
    if (sendMode) {
      stopSendBtn.setVisibility(View.VISIBLE);
      sendMoreBtn.setVisibility(View.VISIBLE);
      viewFilesBtn.setVisibility(View.VISIBLE);
      disconnBtn.setVisibility(View.GONE);
      finishBtn.setVisibility(View.GONE);
      stopSendBtn.setText(2131763771);
      sendMoreBtn.setText(2131763729);

      addFilesBtn.setVisibility(View.GONE);
    } else {
      sendMoreBtn.setVisibility(View.GONE);
      stopSendBtn.setVisibility(View.GONE);
      viewFilesBtn.setVisibility(View.VISIBLE);
      disconnBtn.setVisibility(View.VISIBLE);
      finishBtn.setVisibility(View.GONE);

      addFilesBtn.setVisibility(View.VISIBLE);
      // In receive mode, add files stays visible but is disabled and takes the same colour as a
      // disabled finish button.
      addFilesBtn.setClickable(false);
      addFilesBtn.setTextColor(getResources().getColor(2131100048));
    }
  }

  /**
   * Switches the header and bottom bar to one of seven ui types. Types 0 to 2 show the waiting
   * panel with a status line, 3 and 6 the failure panel, 4 the live transfer and 5 the finished
   * transfer.
   */
  private void showUi(int uiType)
  {
    // uiState starts at 0, so a first request for type 0 returns here and leaves the views as the
    // layout inflated them.
    if (uiState == uiType) {
      return;
    }
    QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: showUI type:" + uiType);
    uiState = uiType;
    switch (uiType) {
    case 0:
      updateButtonsForState();

      transferLayout.setVisibility(View.GONE);
      waitLayout.setVisibility(View.VISIBLE);
      progressLayout.setVisibility(View.VISIBLE);
      statusText.setText("准备中，请稍候...");
      connFailLayout.setVisibility(View.GONE);
      progressBar.setVisibility(View.INVISIBLE);

      bottomBarLayout.setBackgroundColor(getResources().getColor(2131100579));
      contentLayout.setBackgroundColor(getResources().getColor(2131100579));
      break;
    case 1:
      updateButtonsForState();

      transferLayout.setVisibility(View.GONE);
      waitLayout.setVisibility(View.VISIBLE);
      progressLayout.setVisibility(View.VISIBLE);
      statusText.setText("连接中，请稍候...");
      connFailLayout.setVisibility(View.GONE);
      progressBar.setVisibility(View.INVISIBLE);

      bottomBarLayout.setBackgroundColor(getResources().getColor(2131100579));
      contentLayout.setBackgroundColor(getResources().getColor(2131100579));
      break;
    case 2:
      updateButtonsForState();

      transferLayout.setVisibility(View.GONE);
      waitLayout.setVisibility(View.VISIBLE);
      progressLayout.setVisibility(View.VISIBLE);
      statusText.setText("连接成功");
      connFailLayout.setVisibility(View.GONE);
      progressBar.setVisibility(View.INVISIBLE);

      bottomBarLayout.setBackgroundColor(getResources().getColor(2131100579));
      contentLayout.setBackgroundColor(getResources().getColor(2131100579));

      break;
    // Failure and peer-busy share one layout and differ only in the text, with 6 used for busy.
    // Both take the finished button set and the second background colour.
    case 3:
    case 6:
      updateBottomButtons();

      transferLayout.setVisibility(View.GONE);
      waitLayout.setVisibility(View.VISIBLE);
      progressLayout.setVisibility(View.GONE);
      connFailLayout.setVisibility(View.VISIBLE);

      if (6 == uiType)
        connFailText.setText("对方忙碌");
      else {
        connFailText.setText("连接失败");
      }
      progressBar.setVisibility(View.INVISIBLE);

      bottomBarLayout.setBackgroundColor(getResources().getColor(2131100582));
      contentLayout.setBackgroundColor(getResources().getColor(2131100582));
      break;
    // Only the live transfer shows the progress bar; every other type hides it with INVISIBLE,
    // which keeps its space in the layout.
    case 4:
      updateButtonsForState();
      transferLayout.setVisibility(View.VISIBLE);
      waitLayout.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);

      bottomBarLayout.setBackgroundColor(getResources().getColor(2131100579));
      contentLayout.setBackgroundColor(getResources().getColor(2131100579));
      break;
    // The finished layout keeps the transfer figures visible, switches to the finished buttons and
    // uses the same background colour as the failure layout.
    case 5:
      updateBottomButtons();
      transferLayout.setVisibility(View.VISIBLE);
      waitLayout.setVisibility(View.GONE);
      progressBar.setVisibility(View.INVISIBLE);

      bottomBarLayout.setBackgroundColor(getResources().getColor(2131100582));
      contentLayout.setBackgroundColor(getResources().getColor(2131100582));
      break;
    default:
      QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: showUI err type:");
    }
  }

  /**
   * Opens a wrapper dialog when files arrive while work is not active. Send mode tracks it with
   * confirmDialogId and two buttons. Receive mode uses offlineDialogId and passes null for the
   * first button.
   */
  private void showOfflineConfirmDialog()
  {
    String peerName = appInterface.getLoyalObs().getPeerNick();

    Resources res = getResources();
    String titleTxt = res.getString(2131763610);

    String msgTxt = peerName;

    // Each mode's id guard returns if that dialog is already open.
    if (sendMode) {
      if (-1 != confirmDialogId) {
        return;
      }
      msgTxt = res.getString(2131763742) + 
        peerName + res.getString(2131763743);

      confirmDialogId = QlinkDialogWrapper.startDialogActivity(this, titleTxt, msgTxt, 
        res.getString(2131763744), res.getString(2131763745));
    } else {
      if (-1 != offlineDialogId) {
        return;
      }
      msgTxt = msgTxt + res.getString(2131763741);
      offlineDialogId = QlinkDialogWrapper.startDialogActivity(this, titleTxt, msgTxt, null, 
        res.getString(2131763740));
    }
  }

  /**
   * Clears the prompt flag so this receive does not tip again, adds one to the stored save-album
   * count that caps tips at three, and shows the toast.
   */
  private void finishFirstRecvTip()
  {
    appInterface.getLoyalObs().setNeedPromptSaveToAlbum(false);
    QlinkSharedPref.getInstance().incrementSaveAlbumCount();

    QlinkUIUtil.showToast(2131763710, 3);
  }

  /**
   * Copies live engine figures into the header: bytes done, average speed, progress and the
   * "(successes/total)" count.
   */
  private void refreshTransferInfo()
  {
    long finishSize = appInterface.getLogicEngine().getTransferredBytes();
    long speed = appInterface.getLogicEngine().getAverageSpeed();
    int progressNum = appInterface.getLogicEngine().getProgress();
    List messages = appInterface.getLogicEngine().getMessages();
    int msgSize = messages != null ? messages.size() : 0;

    int sucMsgSize = appInterface.getLoyalObs().getSuccessCount();

    int transferCount = appInterface.getLogicEngine().getPendingCount();

    showSizeDigits(finishSize);
    sizeText.setText(QlinkUtil.formatSizeNumber(speed));
    speedText.setText(QlinkUtil.getSizeUnit(speed) + "/s");
    progressBar.setProgress(progressNum);
    // Two successes out of five messages reads "(2/5)". A success count of zero or below is shown
    // as 0.
    countText.setText("(" + (sucMsgSize > 0 ? sucMsgSize : 0) + "/" + msgSize + ")");

    // The state line has three texts: one when nothing is pending, and otherwise one per mode.
    if (transferCount == 0) {
      stateText.setText(2131763561);
    } else if (sendMode) {
      stateText.setText(2131763652);
    } else {
      stateText.setText(2131763649);
    }
  }

  /**
   * Builds the list header and footer, finds every view, wires the buttons, resolves the peer's
   * display name, resets the figures, then applies the work-state layout and the adapter.
   */
  private void initUI() {
    listView = ((QlinkXListView)findViewById(R.id.file_listview));
    listView.setContentBackground(null, false);
    LayoutInflater inflater = LayoutInflater.from(this);
    headerView = inflater.inflate(2131494332, listView, false);
    // The header is added as not selectable; it holds the size digits, the status panels and the
    // shortcut banner that scroll with the list.
    listView.addHeaderView(headerView, null, false);
    View footerView = inflater.inflate(2131494331, listView, false);
    listView.addFooterView(footerView, null, false);

    transferLayout = ((RelativeLayout)headerView.findViewById(R.id.qlink_transfer_layout));
    waitLayout = ((RelativeLayout)headerView.findViewById(R.id.qlink_wait_layout));
    sizeLayout = ((LinearLayout)headerView.findViewById(R.id.size_digits_layout));
    // The four ids are stored left to right, so index 3 is the rightmost digit used by
    // showSizeDigits.
    digitViews = new ImageView[4];

    digitViews[0] = ((ImageView)headerView.findViewById(R.id.digit_1));
    digitViews[1] = ((ImageView)headerView.findViewById(R.id.digit_2));
    digitViews[2] = ((ImageView)headerView.findViewById(R.id.digit_3));
    digitViews[3] = ((ImageView)headerView.findViewById(R.id.digit_4));

    sizeText = ((TextView)headerView.findViewById(R.id.file_size_text));
    unitText = ((TextView)headerView.findViewById(R.id.file_size_unit));
    speedText = ((TextView)headerView.findViewById(R.id.file_speed_text));
    progressBar = ((ProgressBar)headerView.findViewById(R.id.progressBar));

    connFailLayout = ((LinearLayout)headerView.findViewById(R.id.qlink_connect_fail_info));
    progressLayout = ((LinearLayout)headerView.findViewById(R.id.qlink_connect_progress_info));
    connFailText = ((TextView)headerView.findViewById(R.id.qlink_connect_fail_text));

    statusText = ((TextView)headerView.findViewById(R.id.status_info));
    countText = ((TextView)headerView.findViewById(R.id.file_count_info));

    hintText = ((TextView)headerView.findViewById(R.id.qlink_files_hint));
    if (sendMode)
      hintText.setText(2131763651);
    else {
      hintText.setText(2131763648);
    }
    tipText = ((TextView)headerView.findViewById(R.id.qlink_last_time_tip_text));

    stateText = ((TextView)headerView.findViewById(R.id.qlink_web_state_text));
    initShortcutGuide();

    stopSendBtn = ((TextView)findViewById(R.id.qlink_bottom_option_cancel));
    sendMoreBtn = ((TextView)findViewById(R.id.qlink_bottom_option_again));
    viewFilesBtn = ((TextView)findViewById(R.id.qlink_bottom_option_view));
    disconnBtn = ((TextView)findViewById(R.id.qlink_bottom_option_disconn));
    finishBtn = ((TextView)findViewById(R.id.qlink_bottom_option_finish));

    addFilesBtn = ((TextView)findViewById(R.id.qlink_bottom_add_files));

    bottomBarLayout = ((RelativeLayout)findViewById(R.id.qlink_bottom_ctrl_layout));
    contentLayout = ((RelativeLayout)findViewById(R.id.qlink_foot_action_container));

    stopSendBtn.setOnClickListener(leftClickListener);
    sendMoreBtn.setOnClickListener(sendMoreClickListener);
    disconnBtn.setOnClickListener(disconnClickListener);
    finishBtn.setOnClickListener(finishClickListener);

    addFilesBtn.setOnClickListener(addFilesClickListener);

    // Name order: the engine's name if it differs from the uin, saved into LoyalObs; otherwise
    // LoyalObs' name if it differs; otherwise the uin itself. peerUin must parse as a long here.
    String mapNick = appInterface.getLogicEngine().getPeerNick(Long.valueOf(peerUin));
    if ((mapNick != null) && (!peerUin.equalsIgnoreCase(mapNick))) {
      appInterface.getLoyalObs().setNick(peerUin, mapNick);
    } else {
      mapNick = appInterface.getLoyalObs().getNick(peerUin);
      if ((mapNick != null) && (!peerUin.equalsIgnoreCase(mapNick)))
        ;
      else {
        mapNick = peerUin;
      }
    }
    // The info request may later reach onUserInfo, which replaces the title and peerNick with a
    // fresher nick.
    QlinkProxyForQQ.getInstance().getUserInfo(peerUin);
    centerView.setText(mapNick);
    peerNick = mapNick;

    // A size of 0 renders as "0.00", so all four digit images start out visible.
    showSizeDigits(0L);
    sizeText.setText("0.0");
    unitText.setText("MB");
    speedText.setText("MB/s");
    progressBar.setProgress(0);
    countText.setText("(0/0)");

    if (sendMode) {
      stateText.setText(2131763652);
    } else {
      stateText.setText(2131763649);
    }
    // The work-state layout is applied here and again on first window focus. initFilesAdapter
    // follows, so the record-based figures from a background finish can still replace these
    // placeholders.
    initUiByWorkState();
    initFilesAdapter();

    // Records the press Y on down. On move it compares the header's screen Y with contentTopY to
    // decide whether to return true.
    listView.setMotionEventInterceptor(new XListView.MotionEventInterceptor() {
      public boolean intercept(View view, MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
          touchStartY = ((int)ev.getRawY());
          break;
        case MotionEvent.ACTION_MOVE:
          ev.getRawY();
          int[] location = new int[4];
          headerView.getLocationOnScreen(location);
          // The offset is negative when the header sits below the content's resting top, and the
          // method then returns true. With contentTopY 300 and the header at 340, the offset is
          // -40. An offset of exactly 0, or a positive one, returns false.
          int offset = contentTopY - location[1];
          if (offset <= 0) {
            return offset != 0;
          }
          break;
        }

        return false;
      }
    });
    // Fades the header as it scrolls up. Nothing happens until contentTopY has been measured.
    listView.setScrollChangedLis(new QlinkXListView.IScrollChangedLis()
    {
      @Override
      public void onScrollChanged(int scrollX, int scrollY, int oldscrollX, int oldScrollY) {
        if (contentTopY <= 0) {
          return;
        }
        // Alpha rises linearly from 0.2 at header Y -20 to 1.0 at contentTopY. With contentTopY
        // 200 the step is 0.8 / 220, so Y 90 gives 0.2 + 110 × 0.8 / 220 = 0.6.
        float step = 0.8F / (contentTopY + 20);

        if (headerView != null) {
          int[] location = new int[4];
          QlinkTransferActivity.this.headerView.getLocationOnScreen(location);
          // Above -20 the alpha is not touched and keeps its last value. Below contentTopY it is
          // faded, and any lower position means full opacity.
          if (location[1] >= -20) {
            if (location[1] <= contentTopY)
            {
              float alpha = 0.2F + step * (location[1] + 20);

              QlinkTransferActivity.this.setHeaderAlpha(alpha);
            }
            else
              QlinkTransferActivity.this.setHeaderAlpha(1.0F);
          }
        }
      }
    });
  }

  /**
   * Removes the pending stop check, if any, and clears the field so scheduleStopTimer can arm a
   * new one.
   */
  private void cancelStopTimer()
  {
    if (stopTimerTask != null) {
      QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: cancel setted StopTimer");
      handler.removeCallbacks(stopTimerTask);
      stopTimerTask = null;
    }
  }

  /**
   * Closes every in-app dialog field. The store guide is closed separately by onDestroy, and
   * dismissDialog belongs to the base class.
   */
  private void dismissAllDialogs() {
    dismissStopSendDialog();
    dismissDisconnectDialog();
    dismissConnFailedDialog();
    dismissPeerBusyDialog();
    dismissSendMoreDialog();
    dismissTransingDisconnDialog();
    dismissBackConfirmDialog();
    dismissDialog();
    dismissRecvingDialog();
    dismissSendToOtherDialog();
  }

  /**
   * Closes any open wrapper dialog activity by its id and resets the id to -1, so a replacement
   * can open and late results are not matched.
   */
  private void cancelDialogs() {
    if (-1 != sendDialogId) {
      QlinkDialogWrapper.closeDialog(appInterface, sendDialogId);
      sendDialogId = -1;
    }
    if (-1 != confirmDialogId) {
      QlinkDialogWrapper.closeDialog(appInterface, confirmDialogId);
      confirmDialogId = -1;
    }
    if (-1 != offlineDialogId) {
      QlinkDialogWrapper.closeDialog(appInterface, offlineDialogId);
      offlineDialogId = -1;
    }
  }

  /**
   * The dismiss helpers share one pattern: dismiss if present, then null the field. Each dialog's
   * own dismiss listener calls its helper, so repeated calls are harmless.
   */
  private void dismissBackConfirmDialog() {
    if (backConfirmDialog != null) {
      backConfirmDialog.dismiss();
      backConfirmDialog = null;
    }
  }

  private void dismissConnFailedDialog() {
    if (connFailedDialog != null) {
      connFailedDialog.dismiss();
      connFailedDialog = null;
    }
  }

  private void dismissPeerBusyDialog()
  {
    if (peerBusyDialog != null) {
      peerBusyDialog.dismiss();
      peerBusyDialog = null;
    }
  }

  private void dismissStoreGuideDialog() {
    if (recvStoreGuideDialog != null) {
      recvStoreGuideDialog.dismiss();
      recvStoreGuideDialog = null;
    }
  }

  private void dismissRecvingDialog()
  {
    if (recvingDialog != null) {
      recvingDialog.dismiss();
      recvingDialog = null;
    }
  }

  private void dismissSendMoreDialog() {
    if (sendMoreDialog != null) {
      sendMoreDialog.dismiss();
      sendMoreDialog = null;
    }
  }

  private void dismissDisconnectDialog() {
    if (disconnectDialog != null) {
      disconnectDialog.dismiss();
      disconnectDialog = null;
    }
  }

  private void dismissStopSendDialog() {
    if (stopSendDialog != null) {
      stopSendDialog.dismiss();
      stopSendDialog = null;
    }
  }

  private void dismissTransingDisconnDialog() {
    if (transingDisconnDialog != null) {
      transingDisconnDialog.dismiss();
      transingDisconnDialog = null;
    }
  }

  private void dismissSendToOtherDialog()
  {
    if (sendToOtherDialog != null) {
      sendToOtherDialog.dismiss();
      sendToOtherDialog = null;
    }
  }

  private void showConnectFailedUi() {
    showUi(3);
  }

  private void showConnectSuccessUi() {
    showUi(2);
  }

  /**
   * Keeps LoyalObs' keep-on-finish flag equal to the in-QQ-page flag. Entering a QQ page also
   * cancels the stop timer, so work is not stopped while the user is picking files.
   */
  @Override
  public void setInQQPage(boolean inQQPage)
  {
    super.setInQQPage(inQQPage);
    appInterface.getLoyalObs().setKeepOnFinish(inQQPage);
    if (inQQPage)
      cancelStopTimer();
  }

  /**
   * Handles returns from the file manager (request 106), from the agent activity for a received
   * file (1000) and from request 108.
   */
  @Override
  protected void onActivityResult(int requestCode, final int resultCode, final Intent data)
  {
    QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);

    // Request 106 first clears pending-select and the QQ-page flag. Result 666 or 333 chooses a
    // send, with 333 asking for the iOS option. Result 444 or 555 comes from a reconnect. Any
    // other result except 5, in engine state 8 or 1, offers a reconnect.
    if (106 == requestCode) {
      appInterface.getLoyalObs().setPendingSelectFile(false);
      setInQQPage(false);

      if ((666 == resultCode) || 
        (333 == resultCode)) {
        // Without data there are no paths, so nothing happens.
        if (data == null)
          return;
        final boolean reqIosPcOpt = 333 == resultCode;
        final ArrayList paths = data.getStringArrayListExtra("string_filepaths");
        // After 900 ms, sending starts at once if nothing is pending, with from type 12. Otherwise
        // a dialog asks before stopping the receive.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            int transferCount = appInterface.getLogicEngine().getPendingCount();
            if (transferCount == 0) {
              QlinkProxyForQQ.getInstance().reportAction("0X800566B", 1);
              appInterface.getLoyalObs().stopWork();
              startSendActivity(paths, 12, reqIosPcOpt);
            } else {
              showRecvingOnSendDialog(paths, reqIosPcOpt);
            }
          }
        }
        , 900L);
      }
      else if ((444 == resultCode) || 
        (555 == resultCode)) {
        // A reconnect stops work right away, while the send screen opens 900 ms later with from
        // type 13 and no iOS option.
        appInterface.getLoyalObs().stopWork();

        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            ArrayList<String> paths = data.getStringArrayListExtra("string_filepaths");
            startSendActivity(paths, 13, false);
          }
        }
        , 900L);
      }
      else if ((5 != resultCode) && (
        (8 == appInterface.getLogicEngine().getState()) || 
        (1 == appInterface.getLogicEngine().getState())))
        showSendMoreDisconnDialog();
    }
    else if (1000 == requestCode) {
      setInQQPage(false);
      // Result 10 leads to a new send only when the engine state is not 5. A continue flag in the
      // data offers a reconnect instead of stopping work.
      if ((10 == resultCode) && (5 != appInterface.getLogicEngine().getState()))
        if (data != null) {
          boolean isContinueToSend = data.getBooleanExtra("STRING_CONTINUE_SEND_TO_", false);
          if (isContinueToSend) {
            showSendMoreDisconnDialog();
            return;
          }

          // Stops work and sends the single returned file with from type 6. A null _FILE_PATH_
          // still adds one null entry to the list.
          appInterface.getLoyalObs().stopWork();
          String filePath = data.getStringExtra("_FILE_PATH_");
          ArrayList<String> paths = new ArrayList<String>();
          paths.add(filePath);

          startSendActivity(paths, 6, false);
        } else {
          QlinkAppUtil.Log.error(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: RESULT_CODE_SEND_QLINKFILE: data=null");
        }
    }
    else if (108 == requestCode) {
      setInQQPage(false);
      // Request 108 follows the same stop-and-send path for result 10 as request 1000, but it has
      // no engine-state check.
      if (10 == resultCode) {
        appInterface.getLoyalObs().stopWork();
        String filePath = data.getStringExtra("_FILE_PATH_");
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(filePath);
        startSendActivity(paths, 6, false);
      }
    }
  }

  /**
   * Handles back. While transfers are pending outside work states 32 and 33 it asks first;
   * otherwise it stops work and leaves.
   */
  @Override
  protected boolean onBackEvent()
  {
    boolean needFinish = true;
    int transferCount = appInterface.getLogicEngine().getPendingCount();
    QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onBackEvent: transCount:" + transferCount);

    // Pending transfers in work state 32 or 33 do not block leaving; any other state with a
    // pending count asks for confirmation.
    if ((transferCount != 0) && (32 != appInterface.getLoyalObs().getWorkState().mState) && (33 != appInterface.getLoyalObs().getWorkState().mState)) {
      showBackConfirmDialog();
      needFinish = false;
    }

    if (needFinish) {
      appInterface.getLoyalObs().stopWork();
      if (fromQlinkStart) {
        goToDefaultPage();
      } else {
        // Entries not from the Qlink start screen may open the add-friend dialog, at most once per
        // account and peer, using the same flag as goToDefaultPage. The screen then finishes.
        if ((!appInterface.getLoyalObs().hasCacheFlag(peerUin)) && (!QlinkSharedPref.getInstance().getAddFriendFlag(appInterface.getAccount(), peerUin))) {
          QlinkSharedPref.getInstance().setAddFriendFlag(appInterface.getAccount(), peerUin);
          Intent intent = new Intent(appInterface.getApp().getApplicationContext(), QlinkStandardDialogActivity.class);
          intent.putExtra("_ADD_UIN_", peerUin);

          String nick = peerNick;
          if ((nick == null) || (nick.equalsIgnoreCase(peerUin))) {
            nick = appInterface.getLoyalObs().getNick(peerUin);
          }
          intent.putExtra("_ADD_UIN_NICK_", nick);
          intent.putExtra("str_type", 10);
          startActivity(intent);
        }
        finish();
      }
    }
    // The result is false on both paths. onKeyDown returns true on its own after calling this.
    return false;
  }

  /**
   * Sets up the layout and title, reads the intent extras, registers the three listeners, builds
   * the UI, and for a manual receive starts the connection and sends the intent's files.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentViewNoTitle(2131494330);

    leftView.setText(2131763629);

    setupFileRecordButton();
    this.filerecordView.setVisibility(View.INVISIBLE);

    // Only mode 1 means send; a missing or any other value means receive.
    int mode = getIntent().getIntExtra("_MODE_", 0);
    peerUin = getIntent().getStringExtra("_UIN_");
    fromSearchPage = getIntent().getBooleanExtra("_FROM_SEARCH_PAGE_", false);
    backgroundStart = getIntent().getBooleanExtra("_BACKGROUND_START_", false);
    recvMediaFile = getIntent().getBooleanExtra("_RECV_MEDIAFILE_", false);
    fromQlinkStart = getIntent().getBooleanExtra("_FROM_QLINK_START_", false);
    manualRecv = getIntent().getBooleanExtra("_MANUAL_RECV_", false);
    intentFilePaths = getIntent().getStringArrayListExtra("string_filepaths");
    urlData = getIntent().getStringExtra("_URL_DATA_");
    preSelectedCount = getIntent().getIntExtra("string_beforeshare_selectedfile_count", 0);
    sendMode = mode == 1;

    // The Handler is created on the main thread here, before any stop timer can be scheduled.
    handler = new Handler();
    // These registrations and setInTransPage(true) are undone one for one in onDestroy; without
    // that, later events would still reach this closed screen.
    appInterface.getLogicEngine().addObserver(engineListener);
    appInterface.getLoyalObs().addObserver(loyalObserver);
    appInterface.getLoyalObs().addDlgListener(dlgListener);
    appInterface.getLoyalObs().setInTransPage(true);

    QlinkAppUtil.normalizeText(peerUin);
    QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, 
      "UI_LOG: onCreate mUin:" + peerUin + 
      " mSendMode:" + sendMode + " mFromSearchPage" + fromSearchPage);

    initUI();
    // A manual receive starts the engine for the peer with the URL data, then shows the connecting
    // layout. peerUin must parse as a long.
    if (manualRecv) {
      appInterface.getLogicEngine().startSendFiles(Long.valueOf(peerUin), urlData);
      showUi(1);
      // Forces work state 21, keeping every other field of the current state, so
      // onWaitComeTimeout reacts while this manual connect is pending.
      QlAndQQInterface.WorkState ws = new QlAndQQInterface.WorkState(appInterface.getLoyalObs().getWorkState().mWorking, 21, peerUin, appInterface.getLoyalObs().getNick(peerUin), appInterface.getLoyalObs().getWorkState().mMode, appInterface.getLoyalObs().getWorkState().mTransferingCount, appInterface.getLoyalObs().getWorkState().mForIphone);

      appInterface.getLoyalObs().setWorkState(ws);

      // Each intent path gets a fresh session id and its size. intentFilePaths must be non-null
      // here, because it is iterated directly.
      QlAndQQInterface.SendFileInfos infos = new QlAndQQInterface.SendFileInfos();
      infos.strUin = peerUin;
      for (String path : intentFilePaths) {
        QlAndQQInterface.SendFileInfo info = new QlAndQQInterface.SendFileInfo();
        info.sessionid = FileManagerUtil.createSessionId();
        info.filePath = path;
        info.fileSize = FileManagerUtil.getFileSize(path);
        infos.infos.add(info);
      }
      appInterface.getLogicEngine().sendFiles(infos);
    }

    // Only entries from the search page add to the stored transfer count.
    if (fromSearchPage)
      QlinkSharedPref.getInstance().incrementTransCount();
  }

  /**
   * Undoes onCreate's registrations and the in-trans-page flag, cancels the stop timer, and closes
   * both in-app and wrapper dialogs before the base class runs.
   */
  @Override
  public void onDestroy()
  {
    appInterface.getLogicEngine().deleteObserver(engineListener);
    appInterface.getLoyalObs().deleteObserver(loyalObserver);
    appInterface.getLoyalObs().removeDlgListener(dlgListener);

    if (broadcastReceiver != null) {
      unregisterReceiver(broadcastReceiver);
      broadcastReceiver = null;
    }
    appInterface.getLoyalObs().setInTransPage(false);
    cancelStopTimer();

    dismissAllDialogs();
    cancelDialogs();

    dismissStoreGuideDialog();

    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The back key is always consumed here.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      onBackEvent();
      return true;
    }
    return false;
  }

  /**
   * Moves any temporary files in LoyalObs' extra bundle once per screen, then marks it resumed so
   * later resumes skip this.
   */
  @Override
  @TargetApi(9)
  protected void onResume()
  {
    Bundle extraData = appInterface.getLoyalObs().getExtraBundle();
    if ((extraData != null) && (!resumed)) {
      QlinkUtil.showShortToast(appInterface, 2131763674);
      ArrayList<String> tmpFiles = extraData.getStringArrayList("tmpfile_list");
      long tmpFileDirSize = extraData.getLong("tmpfile_size", 0L);
      moveTmpFiles(tmpFiles, tmpFileDirSize);
    }

    if (!resumed) {
      resumed = true;
    }
    super.onResume();
  }

  /**
   * On focus, measures contentTopY once, reapplies the work-state layout on first focus, runs a
   * deferred store guide, and shows the save-album tip once if requested.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Measured only after the window has focus, when contentLayout has a real screen position; a
    // value of 0 keeps it eligible to be measured again.
    if ((contentTopY == 0) && (hasFocus) && 
      (contentLayout != null)) {
      int[] location = new int[4];
      contentLayout.getLocationOnScreen(location);
      contentTopY = location[1];
      QlinkAppUtil.Log.info(logTag, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onWindowFocusChanged:" + location[1]);
    }

    if ((!firstFocusDone) && (hasFocus)) {
      firstFocusDone = true;

      // showUi skips a type equal to uiState, so only a changed state redraws. The dialogs in the
      // 32, 33 and 34 branches are requested again and only blocked if still open.
      initUiByWorkState();

      if (pendingStoreGuide) {
        maybeShowStoreGuide();
        pendingStoreGuide = false;
      }
    }

    // The flag is cleared first, so the tip runs once even though focus may change many times.
    if ((recvMediaFile) && (hasFocus)) {
      recvMediaFile = false;

      finishFirstRecvTip();
    }
  }
}
