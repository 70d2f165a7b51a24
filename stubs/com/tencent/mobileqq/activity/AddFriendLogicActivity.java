/* Stand-in for the host app's class: the host's add-friend screen. */
package com.tencent.mobileqq.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class AddFriendLogicActivity extends Activity {

    /** Builds (does not start) the Intent that opens the screen for the uin. */
    public static Intent startAddFriend(Context context, int type, String uin, String extraUin, int sourceId, int subSourceId,
                                        String nick, String message, String remark, String backText, String extra) {
        Intent intent = new Intent(context, AddFriendLogicActivity.class);
        intent.putExtra("uin", uin);
        intent.putExtra("nick", nick);
        intent.putExtra("leftViewText", backText);
        return intent;
    }
}
