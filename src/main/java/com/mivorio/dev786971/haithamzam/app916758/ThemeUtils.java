package com.mivorio.dev786971.haithamzam.app916758;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resources from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        final int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * The resource an attribute of the context's theme points at, or 0 when it is unset.
     */
    public static int getAttrResource(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Resources.Theme getTheme(Context context, int themeResId) {
        final Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The colour that controls take on the toolbar: the theme's primary text colour.
     */
    public static int getThemeColor(Resources.Theme theme) {
        final TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        final int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * The dimmer colour of an inactive indicator: the colour at the theme's disabled alpha.
     */
    public static int adjustColor(Resources.Theme theme, int color) {
        final TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        final float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
