/*
 * Key listener for the quit dialog that turns Back into logging the exit, closing the dialog,
 * opening the launcher home and finishing the activity.
 */
package com.telbenex.launcher.theme.base;

import android.content.DialogInterface;
import android.view.KeyEvent;

class QuitDialogKeyListener implements DialogInterface.OnKeyListener {

    private final ThemeDetailActivity activity;

    QuitDialogKeyListener(ThemeDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // Both DOWN and UP of Back return true, so the dialog never handles Back itself, but the
        // exit runs only once, on UP.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            activity.logBackClick(activity.isLauncherInstalled() ? "1" : "2", "2");
            dialog.dismiss();
            activity.goToLauncherHome();
            activity.finish();
        }
        return true;
    }
}
