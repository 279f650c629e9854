/*
 * Full-size image view on a black background that shows one theme item. bind expects the list to
 * hold drawable resource ids as Integer, and index to be within range.
 */
package com.telbenex.launcher.theme.base;

import android.content.Context;
import android.widget.ImageView;

import java.util.List;

public class ThemePreviewView extends ImageView {

    public ThemePreviewView(Context context) {
        super(context);
        setBackgroundColor(0xFF000000);
    }

    public void bind(int index, List items) {
        setImageResource((Integer) items.get(index));
    }

    public void setImageClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }
}
