// Stands in for the host app's sound player.
package com.tencent.mobileqq.utils;

import android.media.MediaPlayer;

import com.tencent.qphone.base.util.BaseApplication;

public class AudioUtil {

    public static void playSound(int rawResId, boolean loop) {
        try {
            MediaPlayer player = MediaPlayer.create(BaseApplication.getContext(), rawResId);
            if (player == null) {
                return;
            }
            player.setLooping(loop);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        } catch (RuntimeException e) {
            android.util.Log.w("AudioUtil", "playSound " + rawResId + ": " + e);
        }
    }
}
