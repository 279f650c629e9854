package com.telbenex.launcher.theme.base;

import com.telbenex.common.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ThemeActivity extends ThemeDetailActivity {

    @Override
    protected List getThemeItems() {
        List<Integer> items = new ArrayList<Integer>();
        int id;
        while ((id = AppUtils.getResourceId(this, "launcher_preview" + (items.size() + 1), "drawable")) > 0) {
            items.add(id);
        }
        return items;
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
