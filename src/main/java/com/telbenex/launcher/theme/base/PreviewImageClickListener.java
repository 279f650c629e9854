/*
 * A tap on the full-size preview image closes it through the activity's removePreview.
 */
package com.telbenex.launcher.theme.base;

import android.view.View;

class PreviewImageClickListener implements View.OnClickListener {

    private final ThemeDetailActivity activity;

    PreviewImageClickListener(ThemeDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.removePreview();
    }
}
