/*
 * Click listener that also receives taps on the install tip.
 */
package com.telbenex.launcher.theme.base.view;

import android.view.View;

public interface OnThemeClickListener extends View.OnClickListener {

    void onInstallClick();
}
