/*
 * Shows a message with a single confirm button and ignores touches outside it. createWithMessage
 * must call setContentView first, because that override looks up the button and message views.
 * setConfirmListener and setMessage depend on those fields. On confirm, the caller's listener
 * receives which = 1, and the dialog then dismisses itself if it is still showing.
 */
package com.tencent.qlink.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.example.qlink.R;

public class QlinkRecvIosGuideDialog extends Dialog  {

	private TextView confirmButton;
	private TextView messageView;

	public QlinkRecvIosGuideDialog(final Context context, int theme) {
		super(context, theme);
	}

	public static QlinkRecvIosGuideDialog createWithMessage(Context context, String messageStr, DialogInterface.OnClickListener confirmListener) {
		QlinkRecvIosGuideDialog dialog = new QlinkRecvIosGuideDialog(context, 2131821540);

		dialog.setContentView(2131494327);
		dialog.setConfirmListener(confirmListener);
		dialog.setMessage(messageStr);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public void setConfirmListener(final DialogInterface.OnClickListener confirmListener) {
		confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A null listener is allowed; the click still dismisses the dialog.
					if (confirmListener != null) {
						confirmListener.onClick(QlinkRecvIosGuideDialog.this, 1);
					}
					// Any exception from dismissing is caught and dropped, so the click handler
					// never throws.
					try {
						if (isShowing()) {
							dismiss();
						}
					} catch (Exception e) {
					}
				}
				});
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		confirmButton = (TextView)findViewById(R.id.qlink_confirm_got_it);
		// Both fields stay null until this runs.
		messageView = (TextView)findViewById(R.id.qlink_ios_store_guide_1);
	}
}
