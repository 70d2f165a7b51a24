/* Stand-in for the host app's class: the host's add-friend screen. */
package com.tencent.mobileqq.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/** Shows whom the user is about to add as a friend. */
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(16, 16, 16, 16);
        text.setText("Add friend: " + getIntent().getStringExtra("nick") + " (" + getIntent().getStringExtra("uin") + ")");
        setContentView(text);
    }
}
