package com.garladex.elawadi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resource ids from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : -1;
    }

    /** The resource id an attribute of the theme points at, or 0. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The primary colour of the given theme (style) resource. */
    static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {R.attr.colorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** White on a dark colour, black on a light one. */
    static int getForegroundColor(int background) {
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The foreground colour of the background, at half strength. */
    static int getDimmedForegroundColor(int background, int accentColor) {
        int foreground = getForegroundColor(background);
        return Color.argb(128, Color.red(foreground), Color.green(foreground), Color.blue(foreground));
    }
}
