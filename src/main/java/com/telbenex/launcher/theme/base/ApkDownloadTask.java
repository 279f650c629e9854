/*
 * Downloads the launcher APK to launcher.apk in the app's external files directory. It then posts
 * MSG_DOWNLOAD_DONE to the activity's handler, carrying the file on success or null on failure.
 */
package com.telbenex.launcher.theme.base;

import com.telbenex.common.utils.AppUtils;

import java.io.File;

class ApkDownloadTask implements Runnable {

    private final ThemeDetailActivity activity;
    private final String url;
    private volatile boolean cancelled;

    ApkDownloadTask(ThemeDetailActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        File file = new File(AppUtils.getStorageDir(activity), "launcher.apk");
        boolean ok = ThemeDetailActivity.downloadFile(url, file);
        // cancel only suppresses this message; the download itself still runs to the end.
        if (!cancelled) {
            activity.handler.obtainMessage(ThemeHandler.MSG_DOWNLOAD_DONE, ok ? file : null).sendToTarget();
        }
    }
}
