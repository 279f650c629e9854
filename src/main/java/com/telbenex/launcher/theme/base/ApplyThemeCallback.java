/*
 * Ends an apply attempt on the main thread: it stops the timeout timer and closes the loading
 * dialog, then either goes home and finishes the activity or shows the failure toast.
 */
package com.telbenex.launcher.theme.base;

import android.widget.Toast;

class ApplyThemeCallback {

    private final ThemeDetailActivity activity;

    ApplyThemeCallback(ThemeDetailActivity activity) {
        this.activity = activity;
    }

    void onApplied(boolean applied) {
        if (activity.timeoutTimer != null) {
            activity.timeoutTimer.cancel();
        }
        if (activity.loadingDialog != null) {
            activity.loadingDialog.dismiss();
        }
        if (applied) {
            activity.goHome();
            activity.finish();
        } else {
            Toast.makeText(activity, R.string.apply_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
