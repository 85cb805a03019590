package com.wellemex.amritmaan;

final class Audio370173$16 implements OnlineInfoTask.Listener {
    final Audio370173 activity;
    final AudioItem item;

    Audio370173$16(Audio370173 audio370173, AudioItem audioItem) {
        this.activity = audio370173;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        Audio370173.showTrackInfo(this.activity, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML on the activity; every other error code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
