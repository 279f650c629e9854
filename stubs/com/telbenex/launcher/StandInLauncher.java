/*
 * Stand-in for the launcher app com.telbenex.launcher under Robolectric: installs the
 * launcher package at a given versionCode, offers its theme service for the action
 * android.service.theme.ManagerService, binds that service, and removes the launcher again.
 */
package com.telbenex.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telbenex.launcher.theme.service.IThemeService;

public class StandInLauncher extends IThemeService.Stub {

    public static final String PACKAGE = "com.telbenex.launcher";
    public static final String ACTION = "android.service.theme.ManagerService";
    private static final ComponentName SERVICE = new ComponentName(PACKAGE, PACKAGE + ".theme.ThemeManagerService");

    private final Application app;
    /** The key of the theme that the launcher applied last, or null. */
    public String appliedTheme;

    private StandInLauncher(Application app) {
        this.app = app;
    }

    public static StandInLauncher install(Application app, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(SERVICE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(SERVICE, new IntentFilter(ACTION));
        StandInLauncher launcher = new StandInLauncher(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(PACKAGE), SERVICE, launcher);
        return launcher;
    }

    public void remove() {
        shadowOf(app.getPackageManager()).removeService(SERVICE);
        shadowOf(app.getPackageManager()).removePackage(PACKAGE);
    }

    /** Applies the theme only when a package of that name is installed. */
    @Override
    public boolean applyTheme(String themeKey) {
        try {
            app.getPackageManager().getPackageInfo(themeKey, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        appliedTheme = themeKey;
        return true;
    }
}
