/*
 * Alert telling the user that a big theme needs a newer launcher. attach sets the message and an
 * update button whose click runs the activity's install flow, which the tests show opening the
 * store app.
 */
package com.telbenex.launcher.theme.base.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.ThemeDetailActivity;

public class BigThemeUpdateDialog extends AlertDialog {

    public BigThemeUpdateDialog(Context context) {
        super(context);
    }

    public void attach(final ThemeDetailActivity activity) {
        setMessage(activity.getString(R.string.big_theme_msg));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.theme_detail_btn_update), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.onInstallClick();
            }
        });
    }
}
