/*
 * The launcher states that set the detail button's label and the install tip.
 */
package com.telbenex.launcher.theme.base;

public enum LauncherStatus {
    CanApply, UnInstall, NeedUpdate, BigThemeNeedUpdate
}
