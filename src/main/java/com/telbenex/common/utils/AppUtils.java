package com.telbenex.common.utils;

import android.content.Context;

import java.io.File;

public final class AppUtils {

    private AppUtils() {
    }

    /** The id of the named resource of this app, 0 when there is none. */
    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static File getStorageDir(Context context) {
        return context.getExternalFilesDir(null);
    }
}
