/*
 * Wraps a share intent in the system chooser with the given title and starts it from the activity
 * passed in.
 */
package com.telbenex.launcher.theme.base.view.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Shows the system chooser for the share intent. */
public class ShareSheet {

    private final Intent shareIntent;
    private final CharSequence title;

    public ShareSheet(Context context, Intent shareIntent, CharSequence title) {
        this.shareIntent = shareIntent;
        this.title = title;
    }

    public void show(Activity activity) {
        // createChooser makes the user pick an app each time, even when a default is set.
        activity.startActivity(Intent.createChooser(shareIntent, title));
    }
}
