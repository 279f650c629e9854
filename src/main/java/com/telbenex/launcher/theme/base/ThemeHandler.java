/*
 * Main-looper handler that brings background results back to the UI thread. A timeout message ends
 * the apply attempt as a failure. A download message shows a toast when its file is null, and
 * otherwise starts the package installer on the downloaded APK.
 */
package com.telbenex.launcher.theme.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.io.File;

class ThemeHandler extends Handler {

    static final int MSG_APPLY_TIMEOUT = 1;
    static final int MSG_DOWNLOAD_DONE = 2;

    private final ThemeDetailActivity activity;

    ThemeHandler(ThemeDetailActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_APPLY_TIMEOUT) {
            new ApplyThemeCallback(activity).onApplied(false);
        } else if (msg.obj == null) {
            Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile((File) msg.obj), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }
}
