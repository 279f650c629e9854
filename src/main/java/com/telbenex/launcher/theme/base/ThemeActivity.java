/*
 * The concrete detail screen. Its theme items are the launcher_preview1, launcher_preview2, …
 * drawables, and its default theme key and label are this package's name and app label.
 */
package com.telbenex.launcher.theme.base;

import com.telbenex.common.utils.AppUtils;

import java.util.List;

public class ThemeActivity extends ThemeDetailActivity {

    @Override
    protected List getThemeItems() {
        return AppUtils.getResourceIds(this, "launcher_preview", "drawable");
    }

    @Override
    protected String getDefaultThemeKey() {
        return getPackageName();
    }

    @Override
    protected String getDefaultThemeLabel() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }
}
