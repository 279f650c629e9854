/*
 * Button listener for the guide dialog: it dismisses that dialog and then starts the activity's
 * install flow, the same flow the install tip and the update dialog lead to.
 */
package com.telbenex.launcher.theme.base;

import android.content.DialogInterface;

import com.telbenex.launcher.theme.base.view.GuideDialog;

class GuideDialogClickListener implements DialogInterface.OnClickListener {

    private final ThemeDetailActivity activity;
    private final GuideDialog guideDialog;

    GuideDialogClickListener(ThemeDetailActivity activity, boolean notInstalled, GuideDialog guideDialog) {
        this.activity = activity;
        this.guideDialog = guideDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        guideDialog.dismiss();
        activity.onInstallClick();
    }
}
