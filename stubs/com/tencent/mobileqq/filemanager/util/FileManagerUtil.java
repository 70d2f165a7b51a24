// Stands in for the host app's file-manager helpers.
package com.tencent.mobileqq.filemanager.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.mobileqq.filemanager.activity.FileBrowserActivity;
import com.tencent.mobileqq.filemanager.activity.FileSelectorActivity;
import com.tencent.mobileqq.filemanager.settings.FMSettings;
import com.tencent.mobileqq.filemanager.widget.AsyncImageView;
import com.tencent.mobileqq.transfile.filebrowser.MimeTypesTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/** File names, sizes, types, MD5 and session ids, the thumbnails of file rows, and the host's file screens. */
public class FileManagerUtil {

    /** File types: a picture, a video, an installable package; anything else is OTHER. */
    private static final int TYPE_PICTURE = 0;
    private static final int TYPE_VIDEO = 2;
    private static final int TYPE_APK = 5;
    private static final int TYPE_OTHER = -1;

    /** The request code under which the file screens answer. */
    private static final int REQUEST_SELECT_FILE = 106;

    /** The result code of the file browser opened to look at received files. */
    private static final int RESULT_NOTHING_SELECTED = 5;

    private static final AtomicLong SESSION_IDS =
            new AtomicLong((System.currentTimeMillis() << 12) | new Random().nextInt(1 << 12));

    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /** 0 for a picture, 2 for a video, 5 for an APK, -1 for anything else, from the name's extension. */
    public static int getFileType(String nameOrPath) {
        String mime = MimeTypesTools.getMimeType(null, nameOrPath);
        if (mime.startsWith("image/")) {
            return TYPE_PICTURE;
        }
        if (mime.startsWith("video/")) {
            return TYPE_VIDEO;
        }
        if (mime.equals("application/vnd.android.package-archive")) {
            return TYPE_APK;
        }
        return TYPE_OTHER;
    }

    public static int d(String name) {
        return getFileType(name);
    }

    public static long getFileSize(String path) {
        return path == null ? 0 : new File(path).length();
    }

    /** The MD5 of the file's contents, or null when it cannot be read. */
    public static byte[] getFileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                md5.update(buf, 0, n);
            }
            return md5.digest();
        } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
            return null;
        }
    }

    /** A new file session id, unique within this run (all three names draw from one counter). */
    public static long newSessionId() {
        return SESSION_IDS.incrementAndGet();
    }

    public static long generateSessionId() {
        return newSessionId();
    }

    public static long createSessionId() {
        return newSessionId();
    }

    /**
     * Opens the file browser to pick files. It answers under request code 106 with
     * {@code resultCode} and the picked paths as the "string_filepaths" ArrayList extra. The
     * browser lists {@code currentRootPath} when that is a folder (see FileSelectorActivity).
     */
    public static void startFileBrowser(Activity activity, String currentRootPath, int resultCode,
                                        boolean enabled, int requestCode) {
        Intent intent = new Intent(activity, FileBrowserActivity.class);
        if (currentRootPath != null && new File(currentRootPath).isDirectory()) {
            intent.putExtra(FileSelectorActivity.EXTRA_DIR, currentRootPath);
        }
        intent.putExtra(FileSelectorActivity.EXTRA_RESULT_CODE, resultCode);
        activity.startActivityForResult(intent, REQUEST_SELECT_FILE);
    }

    /**
     * Opens the file selector. It answers under request code 106 with RESULT_OK and the picked
     * paths as the "string_filepaths" ArrayList extra.
     */
    public static void startFileSelector(Activity activity, String currentRootPath, int from,
                                         boolean enabled, int mode) {
        Intent intent = new Intent(activity, FileSelectorActivity.class);
        if (currentRootPath != null && new File(currentRootPath).isDirectory()) {
            intent.putExtra(FileSelectorActivity.EXTRA_DIR, currentRootPath);
        }
        activity.startActivityForResult(intent, REQUEST_SELECT_FILE);
    }

    /** Leaves for the host's file record: the file browser on the received files, answering 106 with result 5. */
    public static void finishFileBrowser(Activity activity, boolean isBlockActivity) {
        Intent intent = new Intent(activity, FileBrowserActivity.class);
        intent.putExtra(FileSelectorActivity.EXTRA_DIR, FMSettings.getInstance().getDefaultDir());
        intent.putExtra(FileSelectorActivity.EXTRA_RESULT_CODE, RESULT_NOTHING_SELECTED);
        activity.startActivityForResult(intent, REQUEST_SELECT_FILE);
    }

    /** Shows the thumbnail of the file at {@code path}: an APK's own icon, an image itself, else its type's icon. */
    public static void F1(AsyncImageView view, String path, int fileType) {
        E1(view, path);
        if (!FileUtil.isValidFile(path)) {
            return;
        }
        if (fileType == TYPE_APK) {
            PackageManager pm = view.getContext().getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(path, 0);
            if (info != null && info.applicationInfo != null) {
                info.applicationInfo.sourceDir = path;
                info.applicationInfo.publicSourceDir = path;
                view.setImageDrawable(info.applicationInfo.loadIcon(pm));
            }
        } else {
            view.setAsyncImage(path);
        }
    }

    /** Shows the image at {@code path} as the thumbnail, or its type's icon when it is not a file. */
    public static void H1(AsyncImageView view, String path, boolean isThumb) {
        E1(view, path);
        if (FileUtil.isValidFile(path)) {
            view.setAsyncImage(path);
        }
    }

    /** Shows the icon of the file's type. */
    public static void E1(AsyncImageView view, String fileName) {
        int type = getFileType(fileName);
        int icon;
        if (type == TYPE_PICTURE) {
            icon = android.R.drawable.ic_menu_gallery;
        } else if (type == TYPE_VIDEO) {
            icon = android.R.drawable.ic_media_play;
        } else if (type == TYPE_APK) {
            icon = android.R.drawable.sym_def_app_icon;
        } else {
            icon = android.R.drawable.ic_menu_save;
        }
        view.setDefaultImage(icon);
    }
}
