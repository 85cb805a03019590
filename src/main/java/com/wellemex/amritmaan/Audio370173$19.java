package com.wellemex.amritmaan;

import android.widget.Toast;

final class Audio370173$19 implements Runnable {
    final Audio370173 activity;

    Audio370173$19(Audio370173 audio370173) {
        this.activity = audio370173;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
