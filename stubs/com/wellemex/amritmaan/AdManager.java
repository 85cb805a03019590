package com.wellemex.amritmaan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. It shows no ad: the ad container is hidden and left empty, and
 * nothing is loaded or requested.
 */
public class AdManager {

    public static void loadInto(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }
}
