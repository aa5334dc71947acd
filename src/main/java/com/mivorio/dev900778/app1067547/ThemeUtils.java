/*
 * Reads colours, style ids and alpha values from the theme of whichever context is passed in.
 * themedContext wraps a context so that later lookups through it also see an added style.
 */
package com.mivorio.dev900778.app1067547;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute refers to, such as a style; 0 when the theme has none. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are resolved, so an attribute that points at another attribute still yields
        // the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the given style applied on top of its theme. */
    static Context themedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of the context's theme. */
    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour dimmed by the theme's disabled alpha, for controls that are off. */
    static int blend(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // With no disabledAlpha in the theme, half alpha is used: an opaque colour of alpha 255
        // becomes 128, after rounding 127.5.
        float alpha = a.getFloat(0, 0.5f);
        // The typed array is recycled as soon as the value is read, because the framework reuses
        // these arrays.
        a.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
                Color.blue(color));
    }

    /** The colour value of a theme attribute; 0 when the theme has none. */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
