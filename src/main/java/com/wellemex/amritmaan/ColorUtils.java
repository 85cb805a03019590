package com.wellemex.amritmaan;

import android.content.Context;

public class ColorUtils {

    public static int getAccent(Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorAccent);
    }

    /**
     * The application's label. The int argument is not used.
     */
    public static String getDisplayName(Context context, int accent) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
