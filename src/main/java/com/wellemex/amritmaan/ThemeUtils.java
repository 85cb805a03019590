package com.wellemex.amritmaan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and references from a context's theme.
 */
public class ThemeUtils {

    public static int getThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Returns the resource id the attribute refers to, or 0 when the theme does not set it.
     */
    public static int getThemeAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static Context obtainTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryColor(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The primary color with its alpha scaled by the theme's disabledAlpha.
     */
    public static int getSecondaryColor(Context themed, int primary) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(primary) * alpha),
                Color.red(primary), Color.green(primary), Color.blue(primary));
    }
}
