/* Stand-in for the host app's class: marks an Intent as one that opens the chat screen. */
package com.tencent.mobileqq.activity.aio;

import android.content.Intent;

public class AIOUtils {

    public static Intent setOpenAIOIntent(Intent intent, int[] flags) {
        intent.putExtra("open_aio_flags", flags);
        return intent;
    }
}
