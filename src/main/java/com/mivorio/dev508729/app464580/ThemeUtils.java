package com.mivorio.dev508729.app464580;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Toolbar colours from a theme: the Radio screens look up R.attr.toolbar_theme, wrap the screen in
 * that theme and read its foreground and accent colours.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id the context's theme gives attr, or 0 when the theme does not set it.
     */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the theme themeResId applied over its own theme.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour (android:textColorPrimary), black when it has none.
     */
    public static int getForegroundColor(Context themed) {
        return readColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's accent colour (android:colorAccent), or fallback when it has none.
     */
    public static int getAccentColor(Context themed, int fallback) {
        return readColor(themed, android.R.attr.colorAccent, fallback);
    }

    private static int readColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
