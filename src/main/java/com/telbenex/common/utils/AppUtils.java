package com.telbenex.common.utils;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class AppUtils {

    private AppUtils() {
    }

    /** The id of the named resource of this app, 0 when there is none. */
    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The ids of the resources prefix1, prefix2, … up to the first that is missing. */
    public static List<Integer> getResourceIds(Context context, String prefix, String type) {
        List<Integer> ids = new ArrayList<Integer>();
        int id;
        while ((id = getResourceId(context, prefix + (ids.size() + 1), type)) > 0) {
            ids.add(id);
        }
        return ids;
    }

    public static File getStorageDir(Context context) {
        return context.getExternalFilesDir(null);
    }
}
