/*
 * Builds ACTION_SEND intents addressed to a chosen app.
 */
package com.telbenex.launcher.theme.base.view.share;

import android.content.Intent;
import android.net.Uri;

public final class ShareIntents {

    private ShareIntents() {
    }

    /** A SEND intent with the text, and the image at imageUrl when there is one. */
    public static Intent createShareIntent(String packageName, String imageUrl, String subject,
            String text, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A null package leaves the intent open to any app that can receive it.
        intent.setPackage(packageName);
        intent.setType(type != null ? type : imageUrl != null ? "image/*" : "text/plain");
        if (imageUrl != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl));
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }
}
