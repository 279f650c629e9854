/*
 * Detail screen view. After inflation it adds one thumbnail per launcher_preview drawable to the
 * thumbs strip, and from then on it keeps the apply button's label and the install tip in step
 * with the launcher status. setOnThemeClickListener must be called after inflation, because it
 * walks the thumbnails built there. When auto-apply is on, a change of status to CanApply clicks
 * the button by itself.
 */
package com.telbenex.launcher.theme.base.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telbenex.common.utils.AppUtils;
import com.telbenex.launcher.theme.base.LauncherStatus;
import com.telbenex.launcher.theme.base.R;

public class ThemeDetail extends FrameLayout {

    private ViewGroup thumbs;
    private HighlightTextView button;
    private View installTip;
    private boolean autoApply;
    private LauncherStatus status;

    public ThemeDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        thumbs = (ViewGroup) findViewById(R.id.thumbs);
        button = (HighlightTextView) findViewById(R.id.theme_controll);
        installTip = findViewById(R.id.install_tip);
        for (int id : AppUtils.getResourceIds(getContext(), "launcher_preview", "drawable")) {
            ImageView thumb = new ImageView(getContext());
            thumb.setImageResource(id);
            thumb.setAdjustViewBounds(true);
            // The tag is the thumbnail's index, taken from the child count before it is added: 0
            // for launcher_preview1, 1 for launcher_preview2.
            thumb.setTag(thumbs.getChildCount());
            // WRAP_CONTENT width together with adjustViewBounds makes each thumbnail as wide as
            // its aspect ratio allows at the strip's full height.
            thumbs.addView(thumb, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setOnThemeClickListener(final OnThemeClickListener listener) {
        for (int i = 0; i < thumbs.getChildCount(); i++) {
            // The thumbnails and the button share the same onClick; the install tip goes to
            // onInstallClick instead.
            thumbs.getChildAt(i).setOnClickListener(listener);
        }
        button.setOnClickListener(listener);
        installTip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onInstallClick();
            }
        });
    }

    public void setIsAutoApply(boolean autoApply) {
        this.autoApply = autoApply;
    }

    public void setLauncherStatus(LauncherStatus newStatus) {
        LauncherStatus old = status;
        status = newStatus;
        // Only CanApply and UnInstall have labels of their own; NeedUpdate and BigThemeNeedUpdate
        // both show the update label.
        button.setText(newStatus == LauncherStatus.CanApply ? R.string.btn_apply
                : newStatus == LauncherStatus.UnInstall ? R.string.btn_install : R.string.theme_detail_btn_update);
        installTip.setVisibility(newStatus == LauncherStatus.UnInstall ? VISIBLE : GONE);
        // old != null skips the first status set when the screen opens, and old != newStatus skips
        // repeats. Auto-apply therefore fires only on a real change, such as UnInstall to CanApply
        // after the launcher is installed.
        if (autoApply && newStatus == LauncherStatus.CanApply && old != null && old != newStatus) {
            button.performClick();
        }
    }

    public void setBlurBackground(Drawable background) {
        if (background != null) {
            setBackgroundDrawable(background);
        }
    }

    public void showContent() {
        findViewById(R.id.content).setVisibility(VISIBLE);
    }

    public void hideContent() {
        findViewById(R.id.content).setVisibility(INVISIBLE);
    }

    public void onResume() {
        // Clearing the selection removes the highlight that HighlightTextView.highlight turned on.
        button.setSelected(false);
    }

    public void onStop() {
        button.setSelected(false);
    }
}
