/*
 * Caches a few usage counters in one lazily created instance, backed by several private
 * SharedPreferences files. Each counter starts at -1, meaning not yet read; its getter or
 * incrementer loads it from storage first, and each increment writes the new value straight back.
 * The ask and transfer counts share one file and are loaded together, so the first access to
 * either fills both. Add-friend flags are not cached and go to storage on every call.
 */
package com.tencent.qlink.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.tencent.qphone.base.util.BaseApplication;

/**
 * Qlink中的Prefs封装类
 *
 */
public class QlinkSharedPref
{
    /**
     * -1 marks a counter not yet read from storage; after a load it holds the stored value, or 0
     * if none or if the read failed.
     */
    private int askCount = -1;
    private int transCount = -1;
    private int saveAlbumCount = -1;
    private int recvStoreGuideCount = -1;

    private static QlinkSharedPref sInstance = null;

    private QlinkSharedPref() {
    }

    /**
     * Synchronized so that concurrent first calls still create one instance; later calls return
     * that same instance.
     */
    public synchronized static QlinkSharedPref getInstance() {
        if (sInstance == null) {
            sInstance = new QlinkSharedPref();
        }

        return sInstance;
    }

    private void loadSaveAlbumCount() {
        // Set to 0 before reading, so a failed read still clears the -1 marker and the load is not
        // retried.
        if (saveAlbumCount == -1) {
            saveAlbumCount = 0;
            try {
                Context context = BaseApplication.getContext();
                SharedPreferences sp = context.getSharedPreferences("_SAVE_ALBUM_FLAG_", 0);
                saveAlbumCount  = sp.getInt("_SAVETOALBUM_COUNT_", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Has no -1 check of its own, so callers guard it; on any exception both the ask and transfer
     * counts fall back to 0.
     */
    private void loadShortcutPrefs() {
        try {
            Context context = BaseApplication.getContext();
            SharedPreferences sp = context.getSharedPreferences("_shortcut_pref", 0);
            askCount = sp.getInt("_ASKCOUNT_", 0);
            transCount = sp.getInt("_TRANS_COUNT_", 0);
            int isAdded = sp.getInt("_ADDED_SHORTCUT_", 0);
            int mNotTipsCreateShortCut = sp.getInt("_NOT_TIPS_CREATE_SHORTCUT_", 0);
        } catch (Exception e) {
            askCount = 0;
            transCount = 0;
            e.printStackTrace();
        }
    }

    private void loadRecvStoreGuideCount() {
        if (recvStoreGuideCount == -1) {
            recvStoreGuideCount = 0;
            try {
                Context context = BaseApplication.getContext();
                SharedPreferences sp = context.getSharedPreferences("_MISC_DATA_PREF_", 0);
                recvStoreGuideCount  = sp.getInt("_RECV_STORE_GUIDE_", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The type picks the key: 1 ask, 2 transfer, 3 added-shortcut, 4 not-tips; any other type
     * returns without writing.
     */
    @TargetApi(9)
    private void saveShortcutCount(int type, int count) {
        try {
            Context context = BaseApplication.getContext();
            SharedPreferences sp = context.getSharedPreferences("_shortcut_pref", 0);
            SharedPreferences.Editor editor = sp.edit();
            switch (type) {
                case 1:
                    editor.putInt("_ASKCOUNT_", count);
                    break;
                case 2:
                    editor.putInt("_TRANS_COUNT_", count);
                    break;
                case 3:
                    editor.putInt("_ADDED_SHORTCUT_", count);
                    break;
                case 4:
                    editor.putInt("_NOT_TIPS_CREATE_SHORTCUT_", count);
                    break;
                default:
                    return;
            }

            // Below API 9 only the blocking commit exists; from 9 on, apply updates memory at once
            // and writes to disk in the background.
            if (Build.VERSION.SDK_INT < 9) {
                editor.commit();
            } else {
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getAskCount() {
        if (-1 == askCount) {
            loadShortcutPrefs();
        }
        return askCount;
    }
    
    public int getSaveAlbumCount() {
        loadSaveAlbumCount();
        return saveAlbumCount;
    }
    
    /**
     * Calls the loader every time, but the loader reads storage only while the value is still -1.
     */
    public int getRecvStoreGuideCount() {
        loadRecvStoreGuideCount();
        return recvStoreGuideCount;
    }
    
    /**
     * Example: with 3 stored, the first call loads 3, raises it to 4 and persists 4 under the ask
     * key.
     */
    public void incrementAskCount() {
        if (-1 == askCount) {
            loadShortcutPrefs();
        }
        askCount ++;
        saveShortcutCount(1, askCount);
    }

    @TargetApi(9)
    public void incrementSaveAlbumCount() {
        loadSaveAlbumCount();
        saveAlbumCount ++;
        try {
            Context context = BaseApplication.getContext();
            SharedPreferences sp = context.getSharedPreferences("_SAVE_ALBUM_FLAG_", 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("_SAVETOALBUM_COUNT_", saveAlbumCount);
            if (Build.VERSION.SDK_INT < 9) {
                editor.commit();
            } else {
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void incrementTransCount() {
        if (-1 == transCount) {
            loadShortcutPrefs();
        }

        //最多累计到2次
        if (transCount > 1) {
            // Example: 0 becomes 1, 1 becomes 2, and at 2 the call returns here without writing.
            return;
        }

        transCount ++;
        saveShortcutCount(2, transCount);
    }

    @TargetApi(9)
    public void incrementRecvStoreGuideCount() {
        loadRecvStoreGuideCount();
        recvStoreGuideCount ++;
        try {
            Context context = BaseApplication.getContext();
            SharedPreferences sp = context.getSharedPreferences("_MISC_DATA_PREF_", 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("_RECV_STORE_GUIDE_", recvStoreGuideCount);
            if (Build.VERSION.SDK_INT < 9) {
                editor.commit();
            } else {
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key joins both ids with a hyphen, so order matters: (a, b) and (b, a) are separate
     * flags; an absent key or any exception gives false.
     */
    public boolean getAddFriendFlag(String localUin, String friendUin) {
        boolean ret = false;
        try {
            Context context = BaseApplication.getContext();
            SharedPreferences sp = context.getSharedPreferences("_ADDFREND_DATA_PREF_", 0);
            ret = sp.getBoolean(localUin + "-" + friendUin, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @TargetApi(9)
    public void setAddFriendFlag(String localUin, String friendUin) {
        try {
            Context context = BaseApplication.getContext();
            SharedPreferences sp = context.getSharedPreferences("_ADDFREND_DATA_PREF_", 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(localUin + "-" + friendUin, true);
            if (Build.VERSION.SDK_INT < 9) {
                editor.commit();
            } else {
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
