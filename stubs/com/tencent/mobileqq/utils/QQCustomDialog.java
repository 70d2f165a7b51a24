// Stands in for the host app's dialog: a title, a message and up to two buttons, laid out in code.
package com.tencent.mobileqq.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.qphone.base.util.BaseApplication;

public class QQCustomDialog extends Dialog {

    private TextView titleView;
    private TextView messageView;
    private Button negativeButton;
    private Button positiveButton;

    public QQCustomDialog() {
        this(BaseApplication.getContext());
    }

    public QQCustomDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);

        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setVisibility(View.GONE);
        root.addView(titleView);

        messageView = new TextView(context);
        messageView.setTextSize(15);
        messageView.setPadding(0, pad / 2, 0, pad / 2);
        messageView.setVisibility(View.GONE);
        root.addView(messageView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        negativeButton = new Button(context);
        negativeButton.setId(android.R.id.button2);
        negativeButton.setVisibility(View.GONE);
        buttons.addView(negativeButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        positiveButton = new Button(context);
        positiveButton.setId(android.R.id.button1);
        positiveButton.setVisibility(View.GONE);
        buttons.addView(positiveButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        setContentView(root);
    }

    void setTitleText(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    void setMessageText(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setMessage(int resId) {
        setMessageText(getContext().getString(resId));
    }

    public void setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(textResId), listener);
    }

    /**
     * Shows the button {@code which} (BUTTON_POSITIVE on the right, BUTTON_NEGATIVE on the left)
     * with {@code text}, or hides it when the text is empty. A click calls the listener with
     * {@code which}, then dismisses the dialog.
     */
    void setButton(final int which, CharSequence text, final DialogInterface.OnClickListener listener) {
        setButtonView(which, text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(QQCustomDialog.this, which);
                }
                dismiss();
            }
        });
    }

    /** As {@link #setButton}, but the click only reaches the view listener. */
    void setButtonView(int which, CharSequence text, View.OnClickListener listener) {
        Button button = which == DialogInterface.BUTTON_POSITIVE ? positiveButton : negativeButton;
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
