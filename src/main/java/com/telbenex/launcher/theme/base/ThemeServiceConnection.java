/*
 * Tracks the binding to the launcher's theme service by storing its interface on the activity. If
 * an apply was asked for before the service connected, setPendingApply marks it.
 * onServiceConnected then replays the click on the apply button once.
 */
package com.telbenex.launcher.theme.base;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.telbenex.launcher.theme.service.IThemeService;

class ThemeServiceConnection implements ServiceConnection {

    private final ThemeDetailActivity activity;
    private boolean pendingApply;

    ThemeServiceConnection(ThemeDetailActivity activity) {
        this.activity = activity;
    }

    void setPendingApply() {
        pendingApply = true;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.themeService = IThemeService.Stub.asInterface(service);
        if (pendingApply && activity.themeService != null) {
            pendingApply = false;
            activity.onClick(activity.findViewById(R.id.theme_controll));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the field makes ApplyThemeTask report failure instead of calling a binder that
        // is gone.
        activity.themeService = null;
    }
}
