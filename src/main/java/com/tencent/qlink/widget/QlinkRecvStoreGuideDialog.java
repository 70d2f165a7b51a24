/*
 * Shows a fixed guide layout with a single confirm button and ignores touches outside it. create
 * sets the content view before the listener, because the setContentView override is what finds the
 * confirm button. On confirm, the caller's listener, if any, receives which = 1. The dialog then
 * dismisses itself if still showing, and any exception from that is swallowed.
 */
package com.tencent.qlink.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.example.qlink.R;

public class QlinkRecvStoreGuideDialog extends Dialog  {

	private TextView confirmButton;

	public QlinkRecvStoreGuideDialog(final Context context, int theme) {
		super(context, theme);
	}

	public static QlinkRecvStoreGuideDialog create(Context context, DialogInterface.OnClickListener confirmListener) {
		QlinkRecvStoreGuideDialog dialog = new QlinkRecvStoreGuideDialog(context, 2131821540);

		dialog.setContentView(2131494328);
		dialog.setConfirmListener(confirmListener);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public void setConfirmListener(final DialogInterface.OnClickListener confirmListener) {
		confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (confirmListener != null) {
						confirmListener.onClick(QlinkRecvStoreGuideDialog.this, 1);
					}
					try {
						if (isShowing()) {
							dismiss();
						}
					} catch (Exception e) {
					}
				}
				});
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// setConfirmListener relies on this lookup having run first.
		confirmButton = (TextView)findViewById(R.id.qlink_confirm_got_it);
	}
}
