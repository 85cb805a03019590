package com.wellemex.amritmaan;

import android.widget.Toast;

final class ErrorToastTask implements Runnable {
    final Audio370167 owner;

    ErrorToastTask(Audio370167 _owner) { owner = _owner; }
    @Override
    public final void run() {
        // Dialog 3 is closed before the failure toast is shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
