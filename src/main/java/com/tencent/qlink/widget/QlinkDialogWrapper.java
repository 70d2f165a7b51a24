/*
 * Shows a QQCustomDialog inside a translucent, animation-free activity so callers can open a
 * two-button dialog and track it by an integer id. startDialogActivity puts the texts and a fresh
 * id into the Intent and returns that id; onCreate reads them back, registers loyalListener on the
 * app's QlinkLoyalObs and builds the dialog. A button press reports code 1 with the id and 1 for
 * right or 2 for left. closeDialog broadcasts code 2 with an id, and each open wrapper closes
 * itself only when that id matches its own.
 */
package com.tencent.qlink.widget;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.app.QlinkAppInterface;

public class QlinkDialogWrapper extends QlinkBaseActivity
{
	/**
	 * Shared by all instances and incremented once per successful start, so ids begin at 1 and
	 * never clash with the -1 used for failure.
	 */
	private static int nextDialogId = 1;
	private QQCustomDialog hostedDialog;
	/**
	 * Stays 0 until onCreate copies the id from the Intent; close requests are matched against it.
	 */
	private int dialogId = 0;
	
	public static void closeDialog(QlinkAppInterface app, int dlgId)
	{
		if(null == app) return ;
		
		QlinkLoyalObs obs = app.getLoyalObs();
		obs.notifyDialogObservers(2, new Object[]{dlgId});
	}

	public static int startDialogActivity(QlinkBaseActivity ctx, String title, String content, String strLBtn, String strRBtn)
	{
		if(null == ctx) return -1;
		
		// The first call returns 1 and leaves the counter at 2, the next returns 2.
		int dlgId = nextDialogId++;
		
		Intent intent = new Intent(ctx, QlinkDialogWrapper.class);
		// A null text leaves its extra out, so onCreate reads null for it; the keys must match the
		// ones read there exactly.
		if(null != title)
			intent.putExtra("titleText", title);
		if(null != content)
			intent.putExtra("contentText", content);
		if(null != strLBtn)
			intent.putExtra("strlbtnText", strLBtn);
		if(null != strRBtn)
			intent.putExtra("strrBtnTextl", strRBtn);
		intent.putExtra("dlgId", dlgId);
		
		ctx.startActivity(intent);
		// Zero animations make the dialog appear straight over the calling screen.
		ctx.overridePendingTransition(0, 0);
		return dlgId;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		// Registered for the activity's lifetime and removed again in onDestroy.
		appInterface.getLoyalObs().addDlgListener(loyalListener);
		
		Intent i = getIntent();
		String title = i.getStringExtra("titleText");
		String content = i.getStringExtra("contentText");
		String strLBtn = i.getStringExtra("strlbtnText");
		String strRBtn = i.getStringExtra("strrBtnTextl");
		dialogId = i.getIntExtra("dlgId", -1);
		
		DialogInterface.OnClickListener rightListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				hostedDialog = null;
				QlinkDialogWrapper.this.finish();
				QlinkDialogWrapper.this.overridePendingTransition(0, 0);
				
				QlinkLoyalObs obs = appInterface.getLoyalObs();
				obs.notifyDialogObservers(1, new Object[]{dialogId, 1});
			}
		};

		DialogInterface.OnClickListener leftListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				hostedDialog = null;
				QlinkDialogWrapper.this.finish();
				QlinkDialogWrapper.this.overridePendingTransition(0, 0);
				
				QlinkLoyalObs obs = appInterface.getLoyalObs();
				obs.notifyDialogObservers(1, new Object[]{dialogId, 2});
			}
		};
		
		// A null button text becomes an empty string and that button gets no listener; the
		// right-button listener is passed ahead of the left one.
		hostedDialog = DialogUtil.i(this, 230, title, content,
				(strLBtn != null) ? strLBtn : "",
				(strRBtn != null) ? strRBtn : "",
				(strRBtn == null) ? null : rightListener, (strLBtn != null) ? leftListener : null);
		// Any dismissal, including the one from a button handler, finishes the activity, but only
		// the button handlers report a result.
		hostedDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				hostedDialog = null;
				QlinkDialogWrapper.this.finish();
				QlinkDialogWrapper.this.overridePendingTransition(0, 0);
			}
		});		
		hostedDialog.show();
	}

	@Override
	public void onDestroy()
	{
		appInterface.getLoyalObs().removeDlgListener(loyalListener);
		// A non-null dialog is still showing, so it is dismissed before the activity goes away.
		if(hostedDialog != null)
		{
			hostedDialog.dismiss();
			hostedDialog = null;
		}
		super.onDestroy();
	}

	private QlinkLoyalObs.DlgListener loyalListener = new QlinkLoyalObs.DlgListener()
	{	
		@Override
		protected void onDialogCloseRequest(int dlgId)
		{
			// Requests carrying another id are ignored, so several wrappers can be open at once.
			if(dlgId == dialogId)
			{
				if(hostedDialog != null)
				{
					hostedDialog.dismiss();
					hostedDialog = null;
				}
				
				finish();
				overridePendingTransition(0, 0);
			}
		}
	};
}
