/*
 * Keeps the app's theme settings in one process-wide instance backed by the private
 * "theme_settings" preferences file. The big-theme check looks up two drawable names among this
 * package's resources. The notice flag is written in the background with apply().
 */
package com.cm.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.telbenex.common.utils.AppUtils;

public final class ThemeSettings {

    private static ThemeSettings instance;

    private final Context context;
    private final SharedPreferences prefs;

    private ThemeSettings(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("theme_settings", Context.MODE_PRIVATE);
    }

    public static synchronized ThemeSettings getInstance(Context context) {
        if (instance == null) {
            // Holding the application context rather than the caller's lets the single instance
            // outlive whichever activity asked for it first.
            instance = new ThemeSettings(context.getApplicationContext());
        }
        return instance;
    }

    /** A big theme ships a DIY part: a lock screen or a contacts preview. */
    public boolean isBigTheme() {
        // getResourceId gives 0 for a name that is not packaged, so either drawable being present
        // is enough.
        return AppUtils.getResourceId(context, "lockscreen_new_preview", "drawable") > 0
                || AppUtils.getResourceId(context, "contacts_preview", "drawable") > 0;
    }

    public void setBigThemeNotice(boolean notice) {
        prefs.edit().putBoolean("big_theme_notice", notice).apply();
    }
}
