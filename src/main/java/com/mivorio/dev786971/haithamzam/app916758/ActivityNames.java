package com.mivorio.dev786971.haithamzam.app916758;

import android.content.Context;

/**
 * Names of the screens listed in R.array.activity_000_classes.
 */
public final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The title of the screen at that index of the array, or the app's name for -1.
     */
    public static String getName(Context context, int index) {
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            final int resId = context.getResources().getIdentifier(classes[index] + "_activity_title",
                    "string", context.getPackageName());
            return resId != 0 ? context.getString(resId) : classes[index];
        }
        return context.getString(R.string.app_name);
    }
}
