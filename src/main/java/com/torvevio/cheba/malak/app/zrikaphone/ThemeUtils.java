package com.torvevio.cheba.malak.app.zrikaphone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and theme references from a context's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the theme points at, for instance the style of a theme
     * reference. 0 when the theme does not set the attribute.
     */
    public static int resolveThemeAttr(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the theme applied over its own, as views inside a toolbar see it.
     */
    public static Context getThemedContext(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text color, the color drawn on the theme's background.
     */
    public static int getPrimaryColor(final Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The color at the theme's disabled alpha, so it shows dimmed over what is behind it.
     */
    public static int blendColor(final Context context, final int color) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        final float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The color an attribute of the theme gives (the default color of a color list). -1 when the
     * theme does not set the attribute.
     */
    public static int resolveColor(final Context context, final int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        final int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }
}
