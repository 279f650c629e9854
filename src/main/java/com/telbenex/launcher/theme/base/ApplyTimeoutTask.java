/*
 * Timer task that posts MSG_APPLY_TIMEOUT to the main-thread handler, so the timeout is handled on
 * the UI thread and not on the timer's thread.
 */
package com.telbenex.launcher.theme.base;

import java.util.TimerTask;

class ApplyTimeoutTask extends TimerTask {

    private final ThemeDetailActivity activity;

    ApplyTimeoutTask(ThemeDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.handler.sendEmptyMessage(ThemeHandler.MSG_APPLY_TIMEOUT);
    }
}
