package com.telbenex.launcher.theme.service;

// The launcher's theme service, as the theme calls it.
interface IThemeService {
    boolean applyTheme(String themeKey);
}
