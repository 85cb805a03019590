/*
 * Always reports the streaming player type, whatever context is passed in.
 */
package com.wellemex.amritmaan;

import android.content.Context;

public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
