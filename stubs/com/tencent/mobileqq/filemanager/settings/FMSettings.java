// Stands in for the host app's file-manager settings.
package com.tencent.mobileqq.filemanager.settings;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mobileqq.util.Utils;
import com.tencent.mobileqq.utils.FileUtils;
import com.tencent.qphone.base.util.BaseApplication;

import java.io.File;
import java.util.ArrayList;

/**
 * The file-manager folders, under the storage root of Utils.getStorageRootPath, and moving files
 * into the receive folder.
 */
public class FMSettings {

    /** The result given to onFailed: a file could not be moved, or there is not room for them all. */
    private static final int RESULT_MOVE_FAILED = 1;

    private static final FMSettings INSTANCE = new FMSettings();

    public static FMSettings getInstance() {
        return INSTANCE;
    }

    /** The file-manager root folder, ending with "/". */
    public String getFileManagerDir() {
        return folder("filemanager/");
    }

    /** The folder received files go to, ending with "/". */
    public String getDefaultDir() {
        return folder("filemanager/recv/");
    }

    /** Bytes free where received files go. */
    public long getFreeSpace() {
        return new File(getDefaultDir()).getUsableSpace();
    }

    /**
     * Moves the files into {@link #getDefaultDir()} on a worker thread, naming a file "name(1).ext"
     * when its name is taken. Reports each moved file through onProgress and the end through
     * onFinished (with the last file's new path) or onFailed.
     */
    public void moveFiles(final long totalSize, final ArrayList<String> paths, Activity activity,
                          final FMSettingInterface.MoveFileCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String dir = getDefaultDir();
                if (getFreeSpace() < totalSize) {
                    postFailed(main, callback);
                    return;
                }
                long moved = 0;
                String last = null;
                for (String path : paths) {
                    File from = new File(path);
                    long size = from.length();
                    File to = freeName(new File(dir, from.getName()));
                    if (!FileUtils.renameFile(from, to)) {
                        postFailed(main, callback);
                        return;
                    }
                    moved += size;
                    last = to.getAbsolutePath();
                    final long current = moved;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(totalSize, current);
                        }
                    });
                }
                final String lastPath = last;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinished(lastPath, null);
                    }
                });
            }
        }, "FMSettings.moveFiles").start();
    }

    private static void postFailed(Handler main, final FMSettingInterface.MoveFileCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(RESULT_MOVE_FAILED);
            }
        });
    }

    private static File freeName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++) {
            file = new File(file.getParentFile(), base + "(" + i + ")" + ext);
        }
        return file;
    }

    private static String folder(String relative) {
        File dir = new File(Utils.getStorageRootPath(BaseApplication.getContext()) + relative);
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }
}
