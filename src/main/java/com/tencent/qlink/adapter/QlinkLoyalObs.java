/*
 * Tracks one file-transfer session and turns logic-engine callbacks into state changes, dialogs
 * and observer events. The engine listener registered in the constructor moves workState forward
 * through setWorkState. setWorkState copies only the fields that differ and, when any did, sends
 * the whole state as a bundle through the proxy singleton. Pages report where the user is through
 * the setIn...Page setters, and inSearchPage and inTransPage decide whether a failure or finish
 * starts a standalone dialog activity or is left to the open page. Observers of this object get
 * Object[]{type, values} payloads, which Cb unwraps on the main thread, while a separate
 * EventDispatcher carries dialog events to DlgListener instances. A cache keyed by uin holds the
 * peers' head paths and nicknames.
 */
package com.tencent.qlink.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mobileqq.app.QQAppInterface;
import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.filemanager.util.FileUtil;
import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.app.QlinkLiveManager;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUIUtil;
import com.tencent.qlink.util.QlinkUtil;

import cooperation.qlink.QlAndQQInterface;
import cooperation.qlink.QlinkHelper;
import cooperation.qlink.QlinkStandardDialogActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;


/**
 * Each notification here calls setChanged first, because Observable.notifyObservers skips delivery
 * while the changed flag is clear and then clears it again.
 */
public class QlinkLoyalObs extends Observable{
  private static String LOG_TAG = "QlinkLoyalObs";

  private QlinkAppInterface appInterface;
  /**
   * Mirrors a per-account stored flag: init loads it, and setHasRecvFileUnread writes both this
   * field and the stored flag.
   */
  private boolean hasRecvFileUnread;
  private boolean inDefaultPage;
  /**
   * The page flags are set by the pages themselves. The engine callbacks test inSearchPage and
   * inTransPage to choose between leaving an event to the open page and starting a dialog
   * activity.
   */
  private boolean inSearchPage;
  private boolean inReadySendPage;
  private boolean inTransPage;
  /**
   * When true, onNormalFinish and its delayed stop check treat a background app like a foreground
   * one.
   */
  private boolean keepOnFinish;

  /**
   * Allows at most one quit dialog: showQuitDialog returns early while this is non-null, and both
   * the dismiss wrapper and dismissDialog reset it.
   */
  private QQCustomDialog dialog;

  /**
   * Last page entered, per the setters: 1 default, 2 search, 4 trans, 8 ready-send. Leaving a page
   * does not change it.
   */
  private int workPage = 1;

  /**
   * The single session state, with arguments in the order working, state, peer uin, peer nick,
   * mode, count and mForIphone. setWorkState mutates this instance in place, so a reference from
   * getWorkState stays current.
   */
  private QlAndQQInterface.WorkState workState = new QlAndQQInterface.WorkState(false,
          1, null, null,
          0,
          0, false);

  /**
   * Pending count seen by the previous onMessageStoreChanged call. A different count triggers a
   * status notification, and stopWork resets it to 0.
   */
  private int lastTransCount = 0;
  /**
   * Completed count, sampled from the engine whenever the pending count changes. recordMsgsOnStop
   * copies it into the snapshot.
   */
  private int successCount = 0;

  /**
   * Reset to true on disconnect and in stopWork.
   */
  private boolean needPromptSaveToAlbum = true;
  /**
   * Cleared by selectFileReceiver when the select-file-over broadcast arrives.
   */
  private boolean pendingSelectFile = false;

  /**
   * Created in the constructor with reference counting turned off. acquireKeepLock and
   * releaseKeepLock drive it.
   */
  private QlinkLiveManager.KeepLock keepLock = null;

  /**
   * The same snapshot instance is reused on every stop and returned by getRecordInfoOnStop, so a
   * caller holding it sees it refilled by the next stop.
   */
  private RecordInfoOnStop recordInfoOnStop = new RecordInfoOnStop();

  /**
   * Latest bundle from onExtraBundle; getExtraBundle returns it until stopWork sets it back to
   * null.
   */
  private Bundle extraBundle = null;

  /**
   * Each callback builds a complete WorkState from the current one with a few fields changed and
   * hands it to setWorkState. Setting the changed fields one by one would not broadcast.
   */
  private QlinkLogicEngineListenser engineListener = new QlinkLogicEngineListenser(){
    @Override
    public void onWaitComeTimeout(String uin) {
      QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onWaitComeTimeout.:");

      // This first write clears only mWorking, so the finish check below still sees the state from
      // before the timeout.
      QlAndQQInterface.WorkState oldState = new QlAndQQInterface.WorkState(
              false,
              getWorkState().mState,
              getWorkState().mPeerUin,
              getWorkState().mPeerNick,
              getWorkState().mMode,
              getWorkState().mTransferingCount,
              getWorkState().mForIphone
      );

      setWorkState(oldState);

      // An ended session (31, 32 or 33) keeps its outcome, and no status code is sent.
      if( isFinishState() ) {
        QlinkAppUtil.Log.warn(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onWaitComeTimeout. but had finish state:"+getWorkState().mState);
        return;
      }

      // Mutating oldState after setWorkState is harmless because setWorkState copies the fields. This
      // second call changes only the state.
      oldState.mState = 32;
      setWorkState(oldState);

      QlinkProxyForQQ.getInstance().notifyStatusCode(0);
    }


    @Override
    public void onConnectedFailed(int errcode) {
      QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onConnectedFailed. errcode:" + errcode);

      // Same pattern as the timeout: stop working, keep any finished outcome, otherwise move to 32
      // and send status 0.
      QlAndQQInterface.WorkState oldState = new QlAndQQInterface.WorkState(false,
              getWorkState().mState,
              getWorkState().mPeerUin,
              getWorkState().mPeerNick,
              getWorkState().mMode,
              getWorkState().mTransferingCount,
              getWorkState().mForIphone
      );
      setWorkState(oldState);//先停止工作

      if( isFinishState() ) {
        QlinkAppUtil.Log.warn(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onConnectedFailed. but had finish state:"+getWorkState().mState);
        return;
      }

      oldState.mState = 32;
      setWorkState(oldState);
      QlinkProxyForQQ.getInstance().notifyStatusCode(0);

      // The dialog is shown only when neither the search page nor the trans page is open. stopWork
      // runs after the extras are filled, because it clears the mode.
      if( ! (inSearchPage || inTransPage ) ) {

        QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onConnectedFailed. no in search or trans page show dailog");
        Intent intent = new Intent( appInterface.getApp().getApplicationContext(), QlinkStandardDialogActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("param_send", (workState.mMode == 1));
        intent.putExtra("str_type", 9);
        stopWork();
        appInterface.getApp().startActivity(intent);
      }
    }

    @Override
    public void onConnectedSuccess() {
      // Only the disconnect and failure paths clear mWorking. Here it is carried over, and the
      // state becomes 22.
      String peerUin = workState.mPeerUin;
      QlinkAppUtil.normalizeText(peerUin);
      QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onConnectedSuccess: uin:"+peerUin);

      QlAndQQInterface.WorkState st = new QlAndQQInterface.WorkState(getWorkState().mWorking,
              22,
              getWorkState().mPeerUin,
              getWorkState().mPeerNick,
              getWorkState().mMode,
              getWorkState().mTransferingCount,
              getWorkState().mForIphone);
      setWorkState(st);

      // Long.valueOf needs mPeerUin to be a decimal number; a null uin is only logged.
      if( workState.mPeerUin != null ) {
        appInterface.getLogicEngine().getPeerHeadPath(Long.valueOf(workState.mPeerUin));
      }else{
        QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onConnectedSuccess no uin");
      }
    }

    @Override
    public void onHeadPathChanged(long peerUin) {
      String headPath = appInterface.getLogicEngine().getPeerHeadPath(peerUin);

      // Nothing is cached or announced unless the file exists, so observers never get a path that
      // is not there.
      if( ! FileUtil.fileExists(headPath) ) {
        QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onHeadPathChanged: but is null." + QlinkAppUtil.formatLong(peerUin));
        return;
      }

      // The cache key is the uin in decimal form, which is what getHeadPath and getContactHead
      // look it up by.
      setHeadPath( String.valueOf(peerUin), headPath);

      setChanged();
      // A type 8 payload {uin, path} reaches Cb.onHeadChanged.
      notifyObservers( new Object[]{ 8, new Object[]{String.valueOf(peerUin), headPath }} );
    }

    @Override
    public void onDisConnected(long peerUin) {
      QlinkAppUtil.Log.warn(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onDisConnected: peerUin:"+QlinkAppUtil.formatLong
              (peerUin));
      // mWorking is cleared and the album prompt re-armed before the checks, so both happen even
      // when an early return below fires.
      QlAndQQInterface.WorkState oldState = new QlAndQQInterface.WorkState(false,
              getWorkState().mState,
              getWorkState().mPeerUin,
              getWorkState().mPeerNick,
              getWorkState().mMode,
              getWorkState().mTransferingCount,
              getWorkState().mForIphone);
      setWorkState(oldState);
      setNeedPromptSaveToAlbum(true);

      // stopWork leaves state 1, so a disconnect that arrives after a stop is ignored.
      if( 1 == getWorkState().mState ) {
        QlinkAppUtil.Log.warn(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onDisConnected. but had stop");
        return;
      }

      if( isFinishState() ) {
        QlinkAppUtil.Log.warn(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onDisConnected. but had finish state:"+getWorkState().mState);
        return;
      }

      QlinkAppUtil.Log.warn(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onDisConnected. state:"+getWorkState().mState
              +" mInTransPage:"+inTransPage+" mInSearchPage:"+inSearchPage);

      // State 33 and status 0 are published before deciding about the dialog, so an open page also
      // sees them.
      oldState.mState = 33;
      setWorkState(oldState);
      QlinkProxyForQQ.getInstance().notifyStatusCode(0);

      // An open trans or search page handles the disconnect itself. No dialog is shown, and
      // stopWork is not called on this path.
      if( inTransPage || inSearchPage ) {
        return ;
      }

      Intent intent = new Intent( appInterface.getApp().getApplicationContext(), QlinkStandardDialogActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("param_send", (workState.mMode == 1) );
      intent.putExtra("str_type", 7);
      // The mForIphone flag rides along so the dialog can tell the peer kind.
      intent.putExtra("_INIT_SEND_IOS_", getWorkState().mForIphone);

      String strReason;

      // 0 means no message in state 123, 1 means the first such message succeeded, and 2 means
      // it failed.
      int ret = getMessageTransState();

      // Example: mode 1 with a state-123 message that succeeded picks the first string, and mode 2
      // in the same case picks the second.
      if(1 == ret){
        if( 1 == workState.mMode ) {
          strReason = appInterface.getApp().getResources().getString(2131763687);
        }else{
          strReason = appInterface.getApp().getResources().getString(2131763688);
        }
      }else if(2 == ret ) {
        if( 1 == workState.mMode ) {
          strReason = appInterface.getApp().getResources().getString(2131763686);
        }else{
          // For a failed state-123 message outside mode 1, the dialog content is an empty string.
          strReason = "";
        }
      }else{
        // Also used when no state-123 message exists (ret 0).
        strReason = appInterface.getApp().getResources().getString(2131763668);
      }

      intent.putExtra("_DLG_CONTENT_", strReason);
      // stopWork runs only after every extra is set, because it resets mode and peer; the activity
      // starts last.
      stopWork();
      appInterface.getApp().startActivity(intent);
    }

    @Override
    public void onConnectedPeerBusy() {
      QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onConnectedPeerBusy: ");

      // A busy peer ends the attempt: not working, state 34 and count 0. 34 is not one of the
      // states isFinishState counts as finished.
      QlAndQQInterface.WorkState st = new QlAndQQInterface.WorkState(
              false,
              34,
              getWorkState().mPeerUin,
              getWorkState().mPeerNick,
              getWorkState().mMode,
              0,
              getWorkState().mForIphone
      );

      setWorkState(st);

      // Reports the action code with a count of 1.
      QlinkProxyForQQ.getInstance().reportAction("0X8004764", 1);
    }

    @Override
    public void onExtraBundle(Bundle bundle) {
      // Stores the reference as given. A later callback replaces it, and stopWork clears it.
      extraBundle = bundle;
    }

    @Override
    public void onMessageStoreChanged(boolean addMsgOrClear, ArrayList<QlinkMessage> addMsgs) {
      // true means messages were added; the size falls back to 0 for a null list.
      if( addMsgOrClear ) {
        int size = (addMsgs != null) ? addMsgs.size() : 0;
        QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onMessageStoreChanged addmsg size:"+ size);

        // In mode 2 the number of added messages is reported, with a different action code when
        // mForIphone is set.
        if( 2 == workState.mMode ) {
          if( workState.mForIphone ) {
            QlinkProxyForQQ.getInstance().reportAction("0X8004771", size);
          } else {
            QlinkProxyForQQ.getInstance().reportAction("0X8004770", size);
          }
        }

        int state = appInterface.getLogicEngine().getState();

        // Engine states 5, 6 and 7 mark the session as working again and take the engine's pending
        // count.
        if( 5 == state ||
                6 == state ||
                7 == state
                ) {
          QlAndQQInterface.WorkState st = new QlAndQQInterface.WorkState(true,
                  getWorkState().mState,
                  getWorkState().mPeerUin,
                  getWorkState().mPeerNick,
                  getWorkState().mMode,
                  appInterface.getLogicEngine().getPendingCount(),
                  getWorkState().mForIphone);

          setWorkState(st);
        }

      }

      // The count is written straight into workState rather than through setWorkState, so this
      // change alone broadcasts nothing. The setWorkState calls below compare against the count
      // already written.
      int transCount = appInterface.getLogicEngine().getPendingCount();
      workState.mTransferingCount = transCount;
      boolean needNotifyNormalFinish = false;

      // Zero transfers left means the batch has ended. The outcome is 31 when no state-123 message
      // exists, and 30 otherwise.
      if (transCount == 0) {
        QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onMessageStoreChanged trans finish mWorkMode:"
                +workState.mMode
                +" workState:"
                +getWorkState().mState
                +" mInTransPage:"
                +inTransPage
                +" mInSearchPage:"
                +inSearchPage
        );

        // A finished or stopped session keeps its state. Only a live one moves to 31 or 30.
        if( isFinishState() ) {
          QlinkAppUtil.Log.warn(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onMessageStoreChanged trans finish. but had finish state:"+getWorkState().mState);
        }else if( 1 == getWorkState().mState ) {
          QlinkAppUtil.Log.warn(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onMessageStoreChanged. but had stop");
        }else {
          QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onMessageStoreChanged trans finish");
          // needNotifyNormalFinish is set only for outcome 31, so onNormalFinish runs only when no
          // state-123 message exists.
          if( getMessageTransState() == 0 ) {
            QlAndQQInterface.WorkState st = new QlAndQQInterface.WorkState(
                    getWorkState().mWorking,
                    31,
                    getWorkState().mPeerUin,
                    getWorkState().mPeerNick,
                    getWorkState().mMode,
                    getWorkState().mTransferingCount,
                    getWorkState().mForIphone);

            setWorkState(st);
            needNotifyNormalFinish = true;
          }else{
            QlAndQQInterface.WorkState st = new QlAndQQInterface.WorkState(
                    getWorkState().mWorking,
                    30,
                    getWorkState().mPeerUin,
                    getWorkState().mPeerNick,
                    getWorkState().mMode,
                    getWorkState().mTransferingCount,
                    getWorkState().mForIphone);

            setWorkState(st);
          }
        }
      }else if( ! ( ( 32 == getWorkState().mState ) || ( 33 == getWorkState().mState ) )) {

        // Messages added outside mode 2 leave state 21 as it is; every other live case moves to
        // 23. Example: a sender in 21 after startSend stays in 21 while messages are added.
        if (addMsgOrClear && 2 != getWorkState().mMode) {
          if( 21 != getWorkState().mState && 32 != getWorkState().mState ) {
            QlAndQQInterface.WorkState st = new QlAndQQInterface.WorkState(getWorkState().mWorking,
                    23,
                    getWorkState().mPeerUin,
                    getWorkState().mPeerNick,
                    getWorkState().mMode,
                    getWorkState().mTransferingCount,
                    getWorkState().mForIphone);

            setWorkState(st);
          }
        } else {
          QlAndQQInterface.WorkState st = new QlAndQQInterface.WorkState(getWorkState().mWorking,
                  23,
                  getWorkState().mPeerUin,
                  getWorkState().mPeerNick,
                  getWorkState().mMode,
                  getWorkState().mTransferingCount,
                  getWorkState().mForIphone);

          setWorkState(st);
        }
      }else{
        QlinkAppUtil.Log.warn(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onMessageStoreChanged has ProcessingMsg. but conn dis state:"+getWorkState().mState);
      }

      // The status is sent only when the pending count changed. At a normal finish with no trans
      // or search page open it is skipped, because onNormalFinish shows the finish dialog instead.
      // Example: count 3 to 0 with outcome 31 and no page open sends nothing here.
      if( lastTransCount != transCount ) {
        successCount = appInterface.getLogicEngine().getCompletedCount();
        if (!needNotifyNormalFinish || inTransPage || inSearchPage) {
          QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onMessageStoreChanged notifyGoingonTransChanged:" + transCount);
          QlinkProxyForQQ.getInstance().notifyStatusCode(transCount);
        }
      }

      // Updated after the comparison so the next call compares against this count.
      lastTransCount = transCount;
      if( needNotifyNormalFinish ) {
        // The argument is whether a trans or search page is open.
        onNormalFinish( (inTransPage || inSearchPage ) );
      }
    }
  };

  /**
   * One cache entry per uin. headPath and nick are filled independently by setHeadPath and
   * setNick.
   */
  class PeerHeadInfo{
    String headPath;
    String nick;
    boolean cacheFlag = false;
  }

  /**
   * Keys are uin strings exactly as passed, so the same uin written in two different text forms
   * makes two entries.
   */
  private HashMap<String, PeerHeadInfo> headCache = new HashMap<String, PeerHeadInfo>();

  /**
   * Non-null while a head receiver is registered. fetchAvatarAsync registers at most one, and
   * stopFetchAvatar unregisters it.
   */
  private BroadcastReceiver avatarReceiver;

  /**
   * Turns screen-on and screen-off broadcasts into type 5 events carrying true or false.
   */
  private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (Intent.ACTION_SCREEN_ON.equals(action)) {
        QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: SCREEN ON");
        setChanged();
        notifyObservers(new Object[]{5, new Object[]{true}});
      }else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
        QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: SCREEN OFF");
        setChanged();
        notifyObservers(new Object[]{5, new Object[]{false}});
      }
    }
  };

  private BroadcastReceiver selectFileReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The action is compared ignoring case.
      if( "com.tencent.qlink.selectfileover".equalsIgnoreCase(intent.getAction()) ) {
        setPendingSelectFile(false);
      }
    }
  };

  /**
   * Holds the values recordMsgsOnStop copies: bytes transferred, average speed, success count,
   * progress and the message list.
   */
  public static class RecordInfoOnStop{
    public List<QlinkMessage> msgs = new LinkedList<QlinkMessage>();
    public long jsLiuliang = 0;
    public long pjSpeed = 0;
    public int sucCount = 0;
    public int transCount = 0;
  }

  /**
   * Observable.setChanged is protected, so this subclass sets the changed flag inside
   * notifyObservers itself, and callers such as notifyDialogObservers need no separate call.
   */
  class EventDispatcher extends Observable {

    @Override
    public void notifyObservers(Object data) {
      setChanged();
      super.notifyObservers(data);
    }
  }

  private EventDispatcher dispatcher = new EventDispatcher();

  /**
   * Registers the engine listener and two receivers when the object is created. Both receivers are
   * registered with a permission string, so only senders holding that permission reach them.
   */
  public QlinkLoyalObs(QlinkAppInterface app){
    this.appInterface = app;
    appInterface.getLogicEngine().addObserver(engineListener);

    keepLock = appInterface.getLiveManager().createLock("_KeepLockOfLocalFileBrowser_");
    // Created before any acquire or release call can reach it, since those methods use keepLock
    // without a null check.
    keepLock.setRefCounted(false);

    IntentFilter screenFilter = new IntentFilter();
    screenFilter.addAction(Intent.ACTION_SCREEN_ON);
    screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
    appInterface.getApp().registerReceiver(screenReceiver, screenFilter, "com.qidian.permission", null);

    IntentFilter selectFileFilter = new IntentFilter();
    selectFileFilter.addAction("com.tencent.qlink.selectfileover");
    appInterface.getApp().registerReceiver(selectFileReceiver, selectFileFilter, "com.qidian.permission", null);
  }

  public int getWorkPage(){
    return workPage;
  }

  public void setInDefaultPage(boolean in){
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: inDefaultPage: "+ inDefaultPage + " -> "+in);
    this.inDefaultPage = in;
    // Only entering a page sets workPage; leaving keeps the last value.
    if( in ) {
      workPage = 1;
    }
  }

  public void setKeepOnFinish(boolean isKeep){
    keepOnFinish = isKeep;
  }

  public boolean isScreenOn(){
    boolean isScreenOn = QlinkUIUtil.isScreenOn(appInterface.getApp().getApplicationContext());
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: isScreenOn? "+ isScreenOn );
    return isScreenOn;
  }

  /**
   * Returns null when the uin has no entry or its entry has no path yet.
   */
  public String getHeadPath(String uin){
    PeerHeadInfo info = headCache.get(uin);
    if( info != null ) {
      return info.headPath;
    }

    return null;
  }

  public void setHeadPath( String uin, String path ){
    QlinkAppUtil.normalizeText(uin);
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: setHeadOf: uin:"+uin+" headPath:"+path);
    // The entry is created on first use, so a nick and a path can arrive in either order.
    PeerHeadInfo info = headCache.get(uin);
    if( info == null ) {
      info = new PeerHeadInfo();
      headCache.put(uin, info);
    }

    info.headPath = path;
  }

  public void setInReadySendPage(boolean in){
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: inReadySendPage: "+ inReadySendPage + " -> "+in);
    this.inReadySendPage = in;
    if( in ) {
      workPage = 8;
    }
  }

  public void setInSearchPage(boolean in){
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: inSearchPage: "+ inSearchPage + " -> "+in);
    this.inSearchPage = in;
    if( in ) {
      workPage = 2;
    }
  }
  public void setInTransPage(boolean in){
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: inTransPage: "+ inTransPage + " -> "+in);
    this.inTransPage = in;
    if( in ) {
      workPage = 4;
    }
  }

  public void setNick(String uin, String nick){
    QlinkAppUtil.normalizeText(uin);
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: setNickOf: uin:"+uin+" nick:"+nick);
    PeerHeadInfo info = headCache.get(uin);
    if( info == null ) {
      info = new PeerHeadInfo();
      headCache.put(uin, info);
    }

    info.nick = nick;
  }

  /**
   * Falls back to the uin itself when no nick is stored, so callers always get something to
   * display for a known uin.
   */
  public String getNick(String uin){
    PeerHeadInfo info = headCache.get(uin);
    if( info != null && info.nick != null ) {
      return info.nick;
    }else{
      return uin;
    }
  }

  public void init(){
    // Loads the stored unread flag for the current account into the field.
    hasRecvFileUnread = QlinkHelper.hasRecvFileUnreadFlag(appInterface.getAccount());
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: init.  mHasRecvFileUnreadFlag:"+hasRecvFileUnread);
  }


  public boolean isInDefaultPage(){
    return inDefaultPage;
  }
  public boolean isInReadySendPage(){
    return inReadySendPage;
  }
  public boolean isInSearchPage(){
    return inSearchPage;
  }

  public boolean isInTransPage(){
    return inTransPage;
  }

  public boolean hasCacheFlag(String uin){
    PeerHeadInfo info = headCache.get(uin);
    if( info != null ) {
      return  info.cacheFlag;
    }

    return false;
  }

  public boolean isNeedPromptSaveToAlbum() {
    return needPromptSaveToAlbum;
  }

  /**
   * 0: no message of type 123, 1: first such message succeeded, 2: it failed (result -1).
   */
  public int getMessageTransState() {
    // Only the first message in state 123 decides the result. An empty or null list gives 0.
    List<QlinkMessage> msgs = appInterface.getLogicEngine().getMessages();

    if( msgs == null || msgs.size() == 0 ) {
      return 0;
    }

    Iterator<QlinkMessage> it = msgs.iterator();
    QlinkMessage msg;
    while(it.hasNext()) {
      msg = it.next();
      // Example: messages in states [100, 123 with result -1, 123 with result 0] give 2; the later
      // 123 message is never read.
      if( 123 == msg.getState() ) {
        if( -1 == msg.getResultCode() ) {
          return 2;
        }else{
          return 1;
        }
      }
    }
    return 0;
  }




  /**
   * Tries three sources in order: the buddy face file, this object's cache, then the engine. A
   * path is used only when FileUtil reports that the file exists, and the engine step needs uin to
   * parse as a long.
   */
  public String getContactHead(String uin){

    String path = QQAppInterface.getBuddyFaceFilePath(uin);
    if( FileUtil.fileExists(path) ){
      QlinkAppUtil.normalizeText(uin);
      QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose,
              "UI_LOG: getContactHead from qq. setHeadd uin:" + uin);
      return path;
    }

    path = getHeadPath(uin);

    if( FileUtil.fileExists(path) ) {
      QlinkAppUtil.normalizeText(uin);
      QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose,
              "UI_LOG: getContactHead from cache. setHeadd uin:" + uin);
      return path;
    }

    path = appInterface.getLogicEngine().getPeerHeadPath(Long.valueOf(uin));
    if( FileUtil.fileExists(path) ) {
      QlinkAppUtil.normalizeText(uin);
      QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose,
            "UI_LOG: getContactHead from qlinklogic. setHeadd uin:" + uin);

      return path;
    }

    // Returns null when none of the three files exists.
    return null;

  }

  /**
   * DlgListener.update casts value to Object[]: type 1 expects {dialogId, button} and type 2
   * expects {dialogId}, both as Integers.
   */
  public void notifyDialogObservers(int type, Object value){
    dispatcher.notifyObservers(new Object[]{type, value});
  }

  /**
   * A null peer uin is looked up as 0. When the engine nick is null or equals the uin ignoring
   * case, the cached nick is used, which itself falls back to the uin.
   */
  public String getPeerNick(){

    String peerUin = workState.mPeerUin;
    long uin = 0;
    if( peerUin!= null ) {
      uin = Long.valueOf(peerUin);
    }

    String nick = appInterface.getLogicEngine().getPeerNick( uin );
    if( nick == null || nick.equalsIgnoreCase(workState.mPeerUin)  ) {
      return appInterface.getLoyalObs().getNick(workState.mPeerUin);
    }
    return nick;
  }

  /**
   * Enters send mode (working, state 1, mode 1, mForIphone false) before starting the engine.
   * rePrepare chooses startEngine over startForCreateAp.
   */
  public void prepareSend(int pin, String cipherKey, String ssid, boolean rePrepare){
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: pepareSend.  ssid:"+ssid+" rePepare:"+rePrepare);
    QlAndQQInterface.WorkState sendState = new QlAndQQInterface.WorkState(true,
            1,
            getWorkState().mPeerUin,
            getWorkState().mPeerNick,
            1,
            getWorkState().mTransferingCount,
            false);

    setWorkState(sendState);

    if( rePrepare ) {
      appInterface.getLogicEngine().startEngine(pin, ssid);
    }else{
      appInterface.getLogicEngine().startForCreateAp(pin, ssid);
    }
  }

  /**
   * Connects first, then records state 21 with the given peer. The mode stays as prepareSend set
   * it.
   */
  public void startSend( boolean isIOS, String uin, String nick ){
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: startSend. peerUin: "
            +uin+" peerNick:"+nick
            +" forIphone:"+isIOS);

    appInterface.getLogicEngine().connect(Long.valueOf(uin));

    setWorkState(new QlAndQQInterface.WorkState(true,
            21,
            uin,
            nick,
            getWorkState().mMode,
            getWorkState().mTransferingCount,
            isIOS));
  }

  /**
   * isIOS chooses which engine start runs; the state is then set to 1 in mode 2 with the given
   * peer.
   */
  public void startRecv( String uin, String nick, boolean isIOS, int pin, String ssid ){
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: " +
            "startRecv. peerUin: "+uin+" peerNick:"+nick+" forIphone:"+isIOS + " ssid:"+ssid );

    if( isIOS ) {
      appInterface.getLogicEngine().startForRecvFromIos(pin, ssid);
    }else{
      appInterface.getLogicEngine().startForRecvFromAndroid(pin, ssid);
    }

    setWorkState(new QlAndQQInterface.WorkState(true,
            1,
            uin,
            nick,
            2,
            getWorkState().mTransferingCount,
            isIOS ));
  }

  public void setPendingSelectFile(boolean pending){
    pendingSelectFile = pending;
  }

  public boolean isPendingSelectFile(){
    return pendingSelectFile;
  }

  public void setNeedPromptSaveToAlbum(boolean need){
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: setNeedPromptSavaToAlbum: "+needPromptSaveToAlbum+" -> "+need);
    needPromptSaveToAlbum = need;
  }

  /**
   * Copies the incoming values field by field into the held instance and logs each change. Strings
   * compare ignoring case, and null against non-null counts as a change. The state is broadcast
   * under "wstate" only when something differed, so repeating an identical state sends nothing.
   */
  public void setWorkState(QlAndQQInterface.WorkState workState){
    boolean bChanged = false;

    if( this.workState.mForIphone != workState.mForIphone ){
      QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: setWState. mForIphone: "+ this.workState.mForIphone + " -> "+workState.mForIphone);
      this.workState.mForIphone = workState.mForIphone;
      bChanged = true;
    }

    if( this.workState.mWorking != workState.mWorking ){
      QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: setWState. mWorking: "+ this.workState.mWorking + " -> "+workState.mWorking);
      this.workState.mWorking = workState.mWorking;
      bChanged = true;
    }

    if( this.workState.mMode != workState.mMode ){
      QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: setWState. mMode: "+ this.workState.mMode + " -> "+workState.mMode);
      this.workState.mMode = workState.mMode;
      bChanged = true;
    }

    if( this.workState.mState != workState.mState ){
      QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: setWState. mState: "+ this.workState.mState + " -> "+workState.mState);
      this.workState.mState = workState.mState;
      bChanged = true;
    }

    if( this.workState.mTransferingCount != workState.mTransferingCount ){
      QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: setWState. mTransferingCount: "+ this.workState.mTransferingCount + " -> "+workState.mTransferingCount);
      this.workState.mTransferingCount = workState.mTransferingCount;
      bChanged = true;
    }


    // Example: a stored nick "Bob" and a new "bob" count as equal, so the stored spelling stays
    // and no change is flagged.
    if( this.workState.mPeerNick == null ) {
      if( workState.mPeerNick != null ) {
        QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: setWState. mPeerNick: "+ this.workState.mPeerNick + " -> "+workState.mPeerNick);
        this.workState.mPeerNick = workState.mPeerNick;
        bChanged = true;
      }
    }else {
      if( ( workState.mPeerNick == null ) || ! ( this.workState.mPeerNick.equalsIgnoreCase(workState.mPeerNick)) ) {
        QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: setWState. mPeerNick: "+ this.workState.mPeerNick + " -> "+workState.mPeerNick);
        this.workState.mPeerNick = workState.mPeerNick;
        bChanged = true;
      }
    }

    if( this.workState.mPeerUin == null ) {
      if( workState.mPeerUin != null ) {
        QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: setWState. mPeerUin: "+ this.workState.mPeerUin + " -> "+workState.mPeerUin);
        this.workState.mPeerUin = workState.mPeerUin;
        bChanged = true;
      }
    }else {
      if( ( workState.mPeerUin == null ) || ! ( this.workState.mPeerUin.equalsIgnoreCase(workState.mPeerUin)) ) {
        QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: setWState. mPeerUin: "+ this.workState.mPeerUin + " -> "+workState.mPeerUin);
        this.workState.mPeerUin = workState.mPeerUin;
        bChanged = true;
      }
    }

    if( bChanged ) {
      Bundle b = new Bundle();
      b.putSerializable("wstate", this.workState);
      QlinkProxyForQQ.getInstance().sendBundleEvent(b);
    }

  }

  /**
   * Returns the live instance that setWorkState and onMessageStoreChanged mutate.
   */
  public QlAndQQInterface.WorkState getWorkState(){
    return workState;
  }

  public void showQuitDialog( final QlinkBaseActivity activity,
                       DialogInterface.OnClickListener sendListener,
                       DialogInterface.OnClickListener cancelListener,
                       DialogInterface.OnClickListener okListener,
                       final DialogInterface.OnDismissListener dismissListener ){

    // Does nothing for a null activity or while a dialog is already showing.
    if( activity == null ) {
      return;
    }
    if( dialog != null ) {
      return;
    }

    String peerNick = getPeerNick();
    final String content;

    // Mode 1 offers the send and cancel listeners. Mode 2 uses okListener for its only listener.
    // Any other mode creates no dialog, so nothing is shown.
    if( getWorkState().mMode == 1 ) {

      content = activity.getResources().getString(2131763742) + peerNick +
                activity.getResources().getString(2131763743) ;

      dialog = DialogUtil.createCustomDialog(activity, 230, activity.getResources()
              .getString(2131763610),
              content,
              activity.getResources().getString(2131763744),
              activity.getResources().getString(2131763745),
              sendListener, cancelListener);
    }else if(getWorkState().mMode == 2) {

      content = peerNick + activity.getResources().getString(2131763741);

      dialog = DialogUtil.createCustomDialog(activity, 230, activity.getResources()
              .getString(2131763610),
              content,
              activity.getResources().getString(2131763740),
              activity.getResources().getString(2131763740),
              okListener, null);
    }

    if( dialog != null ) {
      // The wrapper clears the field before forwarding, so the caller's dismiss listener can open
      // a new dialog right away.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          QlinkLoyalObs.this.dialog = null;
          if( dismissListener != null ) {
            dismissListener.onDismiss(dialog);
          }
        }
      });
      dialog.show();
    }

  }

  public void dismissDialog(){
    if( dialog != null ) {
      // The field is cleared here directly rather than waiting for the dismiss wrapper to run.
      dialog.dismiss();
      dialog = null;
    }
  }

  /**
   * Raises a host event (user info 2, dialog click 3, count 10) on the Cb observers.
   */
  public void notifyEvent(int type, Object... args){
    setChanged();
    notifyObservers(new Object[]{type, args});
  }

  public Bundle getExtraBundle(){
    return extraBundle;
  }

  public void releaseKeepLock(){
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "<LiveKeeper> releaseKeepLockOfLocalFileBrowser...");
    keepLock.release();
  }

  public void acquireKeepLock(){
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "<LiveKeeper> acquireKeepLockOfLocalFileBrowser...");
    keepLock.acquire();
  }

  /**
   * States 31, 32 and 33 count as finished; 30 and 34 do not.
   */
  private boolean isFinishState(){
    return 31 == getWorkState().mState ||
           33 == getWorkState().mState ||
           32 == getWorkState().mState;
  }

  public void addDlgListener(DlgListener listener){
    dispatcher.addObserver(listener);
  }

  public void removeDlgListener(DlgListener listener){
    dispatcher.deleteObserver(listener);
  }

  private void recordMsgsOnStop(){
    // Recording is skipped when already stopped (state 1) or in mode 1, which keeps the previous
    // snapshot unchanged.
    if( 1 == getWorkState().mState || 1 == getWorkState().mMode ) {
      QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: reRecordMsgsOnStop not record. mWorkMode:"+getWorkState().mMode+" mWorkState:"+getWorkState().mState);
      return;
    }

    // All fields are reset first, so a null message list leaves zeros and an empty list.
    recordInfoOnStop.msgs.clear();
    recordInfoOnStop.jsLiuliang = 0;
    recordInfoOnStop.pjSpeed = 0;
    recordInfoOnStop.sucCount = 0;
    recordInfoOnStop.transCount = 0;

    List<QlinkMessage> msgs = appInterface.getLogicEngine().getMessages();
    if( msgs != null ) {
      recordInfoOnStop.jsLiuliang = appInterface.getLogicEngine().getTransferredBytes();
      recordInfoOnStop.pjSpeed = appInterface.getLogicEngine().getAverageSpeed();
      recordInfoOnStop.transCount = appInterface.getLogicEngine().getProgress();
      recordInfoOnStop.sucCount = successCount;

      // addAll copies the element references into the snapshot's own list, so later changes to the
      // engine's list do not change it.
      recordInfoOnStop.msgs.addAll(msgs);
      QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: reRecordMsgsOnStop size:"+msgs.size()
              +" mJsSm:"+recordInfoOnStop.jsLiuliang
              +" mPjSpeed:"+recordInfoOnStop.pjSpeed
              +" mSucCount:"+recordInfoOnStop.sucCount);
    }
  }

  /**
   * Order matters: the snapshot is taken before stopProcessor runs, and before setWorkState sets
   * state 1, which would make recordMsgsOnStop skip. Count, mode and peer are reset, mForIphone is
   * kept, extraBundle is cleared, and peer state 1 is reported last.
   */
  public void stopWork(){
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: stop work: ");

    recordMsgsOnStop();

    appInterface.getLogicEngine().stopProcessor();
    lastTransCount = 0;

    QlinkProxyForQQ.getInstance().notifyStatusCode(0);

    setNeedPromptSaveToAlbum(true);

    setWorkState(new QlAndQQInterface.WorkState(false,
            1,
            null,
            null,
            0,
            0,
            getWorkState().mForIphone));

    extraBundle = null;

    QlinkProxyForQQ.getInstance().notifyPeerState(1);
  }

  public void stopFetchAvatar(){
    if (avatarReceiver != null) {
      appInterface.getApp().unregisterReceiver(avatarReceiver);
      avatarReceiver = null;
    }
  }

  /**
   * The first call registers one shared receiver, and later calls reuse it and only request
   * another head. The callback stores the path and raises type 8 only when the file exists.
   */
  public void fetchAvatarAsync( String uin ){
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: fetchAvatarAsync head of " + uin);

    if (avatarReceiver == null) {
      avatarReceiver = QlinkUtil.registerHeadReceiver(appInterface.getApp(), new QlinkUtil.QlinkAvatarCallBack() {
        @Override
        public void onAvatarReceived(String uin, String path) {
          QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onAvatarCome " + uin + " path:" + path);
          if (FileUtil.fileExists(path)) {
            appInterface.getLoyalObs().setHeadPath(uin, path);
            setChanged();
            notifyObservers(new Object[]{8, new Object[]{uin, path}});
          } else {
            QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onAvatarCome but head err");
          }
        }
      });
    }

    ArrayList<String> arrayList = new ArrayList<String>();
    arrayList.add(uin);
    QlinkUtil.requestHeads(appInterface, arrayList);
  }

  /**
   * Sent with a receiver permission, so only receivers holding it get the intent.
   */
  public void sendFinishDialogBroadcast(){
    Intent intent = new Intent("com.tencent.qlink.finishdlg");
    appInterface.getApp().sendBroadcast(intent, "com.qidian.permission");
  }

  public void sendFinishWorkingDialogBroadcast(){
    Intent intent = new Intent("com.tencent.qlink.finishworkingdlg");
    appInterface.getApp().sendBroadcast(intent, "com.qidian.permission");
  }

  public int getSuccessCount(){
    return successCount;
  }

  public RecordInfoOnStop getRecordInfoOnStop(){
    return recordInfoOnStop;
  }

  /**
   * Reads completed count, average speed and bytes from the engine and formats each with a size
   * unit, adding "/s" to the speed. With no peer uin it returns without starting the str_type 8
   * dialog.
   */
  private void notifyQQNormalFinish(){
    int curTransCount = appInterface.getLogicEngine().getCompletedCount();
    long pjspeedValue = appInterface.getLogicEngine().getAverageSpeed();
    String strPjspeed = QlinkUtil.formatSizeNumber(pjspeedValue) + QlinkUtil.getSizeUnit(pjspeedValue) + "/s";
    long jsliuliang = appInterface.getLogicEngine().getTransferredBytes();
    String strJsLiuliang = QlinkUtil.formatSizeNumber(jsliuliang) + QlinkUtil.getSizeUnit(jsliuliang);

    String strQQNick;

    if (workState.mPeerUin == null) {
      QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: notifyQQNormalFinish. but peerUin=null");
      return;
    }

    // A null engine nick falls back to the cache, and from there to the uin.
    strQQNick = appInterface.getLogicEngine().getPeerNick(Long.valueOf(workState.mPeerUin));
    if (strQQNick == null) {
      strQQNick = getNick(workState.mPeerUin);
    }

    QlinkAppUtil.normalizeText(workState.mPeerUin);
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: notifyQQNormalFinish. show finish dailog. mWorkMode:" + workState.mMode + " uin:" + workState.mPeerUin + " strNick:" + strQQNick + " transCunt:" + curTransCount
            + " strJSm:" + strJsLiuliang + " strPjSpeed:" + strPjspeed);

    Intent intent = new Intent(appInterface.getApp().getApplicationContext(), QlinkStandardDialogActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("param_send", (workState.mMode == 1));
    intent.putExtra("param_uin", workState.mPeerUin);
    intent.putExtra("param_nick", strQQNick);
    intent.putExtra("param_transcount", curTransCount);
    intent.putExtra("param_jsliuliang", strJsLiuliang);
    intent.putExtra("param_pjspeed", strPjspeed);

    intent.putExtra("str_type", 8);

    appInterface.getApp().startActivity(intent);
  }

  private void onNormalFinish( boolean inQlinkPage ){
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: doSomeThingOnNormalFinish. inQlinkPage:"+inQlinkPage);

    boolean needGoOnTimer = true;
    // needGoOnTimer turns false only when a trans or search page is open, the app is in the
    // foreground or keepOnFinish is set, and the screen is on.
    if(  inQlinkPage  && ( ! appInterface.isInBackground() || keepOnFinish ) && appInterface.getLoyalObs().isScreenOn() ) {
      needGoOnTimer = false;
    }

    // The finish dialog is shown only when neither the trans nor the search page is open.
    if( ! inTransPage && ! inSearchPage ) {
      notifyQQNormalFinish();
    }

    if( needGoOnTimer ) {
      QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: doSomeThingOnNormalFinish. need to stop and start stop timer:");
      // A Handler built without arguments binds to the calling thread's Looper, so this must run
      // on a thread that has one.
      final Handler h = new Handler();
      h.postDelayed(new Runnable() {
        @Override
        public void run() {
          QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: stop timer runing...");
          int transCount = appInterface.getLogicEngine().getPendingCount();
          // Transfers that started during the wait cancel the stop and republish the pending
          // count.
          if (transCount != 0) {
            QlinkAppUtil.Log.warn(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: stop timer runing. but is transing!");
            QlinkProxyForQQ.getInstance().notifyStatusCode(transCount);
            return;
          }

          QlinkProxyForQQ.getInstance().notifyStatusCode(0);

          // Example: trans page open, app in the background and keepOnFinish false makes this
          // check fail, so stopWork runs after 10000 ms.
          if( inTransPage || inSearchPage ) {
            if( ( ! appInterface.isInBackground() || keepOnFinish ) && appInterface.getLoyalObs().isScreenOn() ) {
              return;
            }
          }

          stopWork();
        }
      }, 10000);

    }
  }

  public void setHasRecvFileUnread(boolean b){
    hasRecvFileUnread = b;
    QlinkHelper.setRecvFileUnreadFlag(appInterface.getAccount(), b);
  }

  /**
   * Only received files (bSend false) are handled: the type is taken from the path, types 0 and 2
   * go into the media store, the unread flag is stored, and a type 4 event carries info. Sent
   * files and null info do nothing.
   */
  public void handleFileTransferSuccess(QlAndQQInterface.InsertFMFileInfo info){
    if( info == null ) {
      return;
    }

    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: handleFileTransferSucess. bSend: "+info.bSend+" sessionid:"
            +info.sessionId);
    if( ! info.bSend ) {
      info.fileType = FileManagerUtil.getFileType(info.filePath);

      if( info.fileType == 0 || 2 == info.fileType ){
        QlinkUtil.insertMediaStore(appInterface.getApp(), info.filePath, info.fileType);
      }

      setHasRecvFileUnread(true);
      setChanged();
      notifyObservers(new Object[]{4, new Object[]{info}});
    }
  }

  public void onRunningBackground(){
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onRunningBackground. isBackground_Pause:"+appInterface.isBackground_Pause
            +" isBackground_Stop:"+appInterface.isBackground_Stop
    );
    // Type 6 and type 7 below carry an empty values array; Cb does not read it for them.
    setChanged();
    notifyObservers(new Object[]{6, new Object[]{}});

  }

  public void onRunningForeground(){
    QlinkAppUtil.Log.info(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: onRunningForeground. isBackground_Pause:"+appInterface.isBackground_Pause
            +" isBackground_Stop:"+appInterface.isBackground_Stop
    );
    setChanged();
    notifyObservers(new Object[]{7, new Object[]{}});

  }

  /**
   * Observer for the dispatcher. Type 1 calls onDialogButton and type 2 calls
   * onDialogCloseRequest; other types are ignored. Values that are not boxed Integers make the
   * casts throw ClassCastException.
   */
  public static class DlgListener implements Observer{

    @Override
    public void update(Observable observable, Object data) {
      Object[] obs = (Object[]) data;
      int type = (Integer) obs[0];
      Object[] values = (Object[]) obs[1];

      if( type == 1 ) {
        onDialogButton((Integer) values[0], (Integer) values[1]);
      }else if( type == 2 ) {
        onDialogCloseRequest((Integer) values[0]);
      }
    }

    /**
     * Empty default; subclasses override the hooks they need.
     */
    protected void onDialogCloseRequest(int dialogId){

    }



    protected void onDialogButton(int dialogId, int button){

    }

  }

  public void notifyBundleChanged(Bundle b){
    setChanged();
    // Type 9 delivers the bundle to Cb.onBundle.
    notifyObservers(new Object[]{9, new Object[]{b}});
  }

  /**
   * update is final, so subclasses override only the hooks. Null data is dropped, and calls from
   * other threads are re-posted to the main looper, so every hook runs on the main thread.
   */
  public static class Cb implements Observer{

    @Override
    public final void update(Observable observable, Object data) {

      if (data == null) {
        QlinkAppUtil.Log.error(LOG_TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: update data = null");
        return;
      }

      Looper current = Looper.getMainLooper();
      if (Thread.currentThread() != current.getThread()) {
        // Posting makes delivery asynchronous: the hook runs after the notifying call has
        // returned.
        Handler h = new Handler(current);
        h.post(new Runnable() {
          @Override
          public void run() {
            dispatch(data);
          }
        });
      } else {
        dispatch(data);
      }
    }

    private void dispatch(Object data){

      // Payload is {type, Object[] values}. This class sends types 4 to 9, and notifyEvent the host's
      // 2, 3 and 10, while unknown types are ignored.
      Object[] obs = (Object[]) data;
      int type = (Integer) obs[0];
      Object[] values = (Object[]) obs[1];

      if( type == 2 ) {
        onUserInfo((QlAndQQInterface.UserInfo) values[0]);
      }else if( type == 3 ) {
        onDialogClick(((QlAndQQInterface.DailogClickInfo) values[0]));
      }else if( type == 4 ) {
        onFileInserted((QlAndQQInterface.InsertFMFileInfo) values[0]);
      }else if( type == 5 ) {
        onScreenState((Boolean) values[0]);
      }else if( type == 6 ) {
        onBackground();
      }else if( type == 7 ) {
        onForeground();
      }else if( type == 8 ) {
        onHeadChanged((String) values[0], (String) values[1]);
      }else if( type == 9 ) {
        onBundle((Bundle) values[0]);
      }else if( type == 10 ) {
        onCountChanged(((Integer) values[0]));
      }
    }

    /**
     * Empty defaults; a subclass overrides only the events it handles.
     */
    protected void onUserInfo(QlAndQQInterface.UserInfo info){

    }
    protected void onHeadChanged(String uin, String path){

    }

    protected void onFileInserted(QlAndQQInterface.InsertFMFileInfo info){

    }

    protected void onBundle(Bundle b){

    }

    protected void onBackground(){

    }

    protected void onForeground(){

    }

    protected void onScreenState(boolean screenOn){

    }

    protected void onDialogClick(QlAndQQInterface.DailogClickInfo info){

    }

    protected void onCountChanged(int count){

    }
  }

}
