package com.dorrizo.newsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours from themes and derives the colours of the playback controls. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id held by a theme attribute, or 0 when the theme has none. */
    static int getResourceId(final Context context, final int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The colorPrimary of the given theme style, black if it sets none. */
    static int getPrimaryColor(final Context context, final int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    /** Black on light colours, white on dark ones. */
    static int getContrastColor(final int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }

    /** The active colour halfway toward the toolbar's primary colour. */
    static int getInactiveColor(final int toolbarPrimaryColor, final int activeColor) {
        return Color.rgb((Color.red(toolbarPrimaryColor) + Color.red(activeColor)) / 2,
                (Color.green(toolbarPrimaryColor) + Color.green(activeColor)) / 2,
                (Color.blue(toolbarPrimaryColor) + Color.blue(activeColor)) / 2);
    }

    /** The colour of a theme attribute, black if the theme has none. */
    static int getColor(final Context context, final int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }
        return Color.BLACK;
    }
}
