/* Stand-in for the host app's class: the host's head cache, which holds the account's own avatar, fetches others' from a stand-in for the host's server, and answers head requests. */
package com.tencent.mobileqq.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.qphone.base.util.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

public class QQAppInterface {

    /** Where the host keeps a uin's avatar: the HD head folder, under a name made from the uin. */
    public static String getBuddyFaceFilePath(String uin) {
        return AppConstants.PATH_HEAD_HD + MD5.toMD5(MD5.toMD5(MD5.toMD5(uin) + uin) + uin) + ".png";
    }

    /**
     * The host's server of the accounts' avatars: a folder that the instances on this machine
     * share (the setting qlink.head.server, default /tmp/qlink-heads), a file per uin.
     */
    private static File onServer(String uin) {
        return new File(System.getProperty("qlink.head.server", "/tmp/qlink-heads"), uin + ".png");
    }

    /**
     * Puts the account's own avatar in the cache and on the server: the picture file that the
     * setting qlink.avatar names, else the placeholder shipped beside this class.
     */
    public static void keepOwnHead(String account) {
        File head = new File(getBuddyFaceFilePath(account));
        head.getParentFile().mkdirs();
        onServer(account).getParentFile().mkdirs();
        String picture = System.getProperty("qlink.avatar");
        try (InputStream in = picture != null ? new FileInputStream(picture) : QQAppInterface.class.getResourceAsStream("avatar.png")) {
            Files.copy(in, head.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.copy(head.toPath(), onServer(account).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Answers a "com.tencent.qqhead.getheadreq" for the uins of its "uinList" with
     * "com.tencent.qqhead.getheadresp", whose "uinList" and "headPathList" pair those whose head
     * the cache holds with its path; a head missing from the cache is first fetched from the
     * server. Holding none, it does not answer.
     */
    public static class HeadRequestReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<String> uins = new ArrayList<String>();
            ArrayList<String> paths = new ArrayList<String>();
            ArrayList<String> asked = intent.getStringArrayListExtra("uinList");
            for (String uin : asked != null ? asked : uins) {
                File head = new File(getBuddyFaceFilePath(uin));
                try {
                    if (!head.isFile() && onServer(uin).isFile()) {
                        Files.copy(onServer(uin).toPath(), head.toPath());
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                if (head.isFile()) {
                    uins.add(uin);
                    paths.add(head.getPath());
                }
            }
            if (!uins.isEmpty()) {
                context.sendBroadcast(new Intent("com.tencent.qqhead.getheadresp").putStringArrayListExtra("uinList", uins)
                        .putStringArrayListExtra("headPathList", paths));
            }
        }
    }
}
