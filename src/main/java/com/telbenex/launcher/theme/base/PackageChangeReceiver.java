/*
 * Broadcast receiver that refreshes the detail view's launcher status whenever a package broadcast
 * names the launcher package; broadcasts about other packages are ignored.
 */
package com.telbenex.launcher.theme.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PackageChangeReceiver extends BroadcastReceiver {

    private final ThemeDetailActivity activity;

    PackageChangeReceiver(ThemeDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts carry a package: URI whose scheme-specific part is the package name.
        if (intent.getData() != null
                && ThemeDetailActivity.LAUNCHER_PACKAGE.equals(intent.getData().getSchemeSpecificPart())) {
            activity.themeDetailView.setLauncherStatus(activity.getLauncherStatus());
        }
    }
}
