package com.wellemex.amritmaan;

import android.widget.Toast;

final class Audio370210$19 implements Runnable {

    Audio370210$19(Audio370210 Audio370210) {
        this$0 = Audio370210;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration value 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio370210 this$0;
}
