/* Stand-in for the host app's class: the host dialog the plug-in opens; a click goes back to the plug-in as "qlink.dialogclick", and confirming type 10 opens the add-friend screen. */
package cooperation.qlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mobileqq.activity.AddFriendLogicActivity;
import com.tencent.mobileqq.pluginsdk.PluginInterfaceHelper;

public class QlinkStandardDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int type = getIntent().getIntExtra("str_type", 0);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming the add-friend dialog opens the host's add-friend screen for the peer.
                if (type == 10 && which == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(AddFriendLogicActivity.startAddFriend(QlinkStandardDialogActivity.this, 1,
                            getIntent().getStringExtra("_ADD_UIN_"), null, 3020, 0,
                            getIntent().getStringExtra("_ADD_UIN_NICK_"), null, null, null, null));
                }
                // The click is reported with the kind of dialog that was clicked.
                QlAndQQInterface.DailogClickInfo info = new QlAndQQInterface.DailogClickInfo();
                info.type = type;
                SendMsg msg = new SendMsg("qlink.dialogclick");
                msg.extraData.putSerializable(QlAndQQInterface.DATA_KEY, info);
                PluginInterfaceHelper.sendMsgToPlugin(getApplicationContext(), msg);
                finish();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message(getIntent(), type))
                .setPositiveButton(android.R.string.ok, clickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
        if (type == 10) {
            builder.setNegativeButton(android.R.string.cancel, clickListener);
        }
        builder.show();
    }

    private static String message(Intent intent, int type) {
        Bundle extras = intent.getExtras();
        switch (type) {
            case 7:
                return "Transfer interrupted. " + intent.getStringExtra("_DLG_CONTENT_");
            case 8:
                return "Transfer finished with " + extras.get("param_nick") + " (" + extras.get("param_uin") + ")"
                        + "\nFiles: " + extras.get("param_transcount")
                        + "\nData: " + extras.get("param_jsliuliang")
                        + "\nAverage speed: " + extras.get("param_pjspeed");
            case 9:
                return "Connection failed.";
            case 10:
                return "Add " + intent.getStringExtra("_ADD_UIN_NICK_") + " (" + intent.getStringExtra("_ADD_UIN_") + ") as a friend?";
            default:
                return "";
        }
    }
}
