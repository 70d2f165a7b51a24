// Stands in for the host app's dialog factory.
package com.tencent.mobileqq.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

/**
 * Button order in every builder: the left button (BUTTON_NEGATIVE) and the right one
 * (BUTTON_POSITIVE) by text, then the right listener, then the left listener; an empty text leaves
 * that button out, and so does the same text on both for the button without a listener.
 */
public class DialogUtil {

    public static QQCustomDialog createCustomDialog(Context context, int theme, String title, String message,
                                                    int leftTextRes, int rightTextRes,
                                                    DialogInterface.OnClickListener rightListener,
                                                    DialogInterface.OnClickListener leftListener) {
        return createCustomDialog(context, theme, title, message, context.getString(leftTextRes),
                context.getString(rightTextRes), rightListener, leftListener);
    }

    public static QQCustomDialog createCustomDialog(Context context, int theme, String title, String message,
                                                    String leftText, String rightText,
                                                    DialogInterface.OnClickListener rightListener,
                                                    DialogInterface.OnClickListener leftListener) {
        QQCustomDialog dialog = new QQCustomDialog(context);
        dialog.setTitleText(title);
        dialog.setMessageText(message);
        // The same text twice asks for one button: the one that has a listener.
        if (leftText != null && leftText.equals(rightText)) {
            if (leftListener == null) {
                leftText = "";
            } else if (rightListener == null) {
                rightText = "";
            }
        }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, leftText, leftListener);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, rightText, rightListener);
        return dialog;
    }

    public static QQCustomDialog i(Context context, int theme, String title, String message,
                                   String leftText, String rightText,
                                   DialogInterface.OnClickListener rightListener,
                                   DialogInterface.OnClickListener leftListener) {
        return createCustomDialog(context, theme, title, message, leftText, rightText, rightListener, leftListener);
    }

    public static QQCustomDialog showCustomDialog(Context context, int theme, String title, String message,
                                                  int leftTextRes, int rightTextRes,
                                                  DialogInterface.OnClickListener rightListener,
                                                  DialogInterface.OnClickListener leftListener) {
        QQCustomDialog dialog = createCustomDialog(context, theme, title, message, leftTextRes, rightTextRes,
                rightListener, leftListener);
        dialog.show();
        return dialog;
    }

    public static QQCustomDialog createDialog(Context context, int theme) {
        return new QQCustomDialog(context);
    }

    /** Asks to turn location on: the left button calls {@code cancel}, the right one {@code openSettings}. */
    public static Dialog createOpenGpsDialog(Context context, View.OnClickListener cancel,
                                             View.OnClickListener openSettings) {
        QQCustomDialog dialog = new QQCustomDialog(context);
        dialog.setTitleText("Location is off");
        dialog.setMessageText("Turn on location to find nearby phones.");
        dialog.setButtonView(DialogInterface.BUTTON_NEGATIVE, "Cancel", cancel);
        dialog.setButtonView(DialogInterface.BUTTON_POSITIVE, "Settings", openSettings);
        return dialog;
    }

    /** Tells the user to grant the permissions in the app's settings page, which the right button opens. */
    public static void showPermissionSettingDialog(final Activity activity, String[] permissions, int[] grantResults) {
        createCustomDialog(activity, 0, "Permission needed",
                "Grant " + deniedNames(permissions, grantResults) + " in the app's settings.", "Cancel", "Settings",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                }, null).show();
    }

    public static void showPermissionDeniedDialog(Activity activity, String[] permissions, int[] grantResults) {
        createCustomDialog(activity, 0, "Permission denied",
                "This needs " + deniedNames(permissions, grantResults) + ".", "", "OK", null, null).show();
    }

    private static String deniedNames(String[] permissions, int[] grantResults) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; permissions != null && i < permissions.length; i++) {
            if (grantResults == null || i >= grantResults.length || grantResults[i] != 0) {
                String name = permissions[i].substring(permissions[i].lastIndexOf('.') + 1);
                names.append(names.length() == 0 ? "" : ", ").append(name);
            }
        }
        return names.length() == 0 ? "the permissions" : names.toString();
    }
}
