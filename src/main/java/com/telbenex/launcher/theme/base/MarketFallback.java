/*
 * Opens the launcher's details page through a market: URI in the store app. Returns true when the
 * activity started and false when no activity handles the intent.
 */
package com.telbenex.launcher.theme.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.telbenex.common.utils.PackageUtils;

final class MarketFallback {

    private MarketFallback() {
    }

    static boolean open(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + ThemeDetailActivity.LAUNCHER_PACKAGE));
        // Pinning the package stops other apps that handle market: links from answering; NEW_TASK
        // lets the store start outside the caller's task.
        intent.setPackage(PackageUtils.getMarketPackage());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
