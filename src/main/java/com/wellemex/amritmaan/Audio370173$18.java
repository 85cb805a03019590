package com.wellemex.amritmaan;

final class Audio370173$18 implements Runnable {
    final Audio370173 activity;
    final AudioItem item;

    Audio370173$18(Audio370173 audio370173, AudioItem audioItem) {
        this.activity = audio370173;
        this.item = audioItem;
    }

    /**
     * Shows the same dialog without fetched info, with only the item's title and description
     * filled in and every other field blank.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio370173.clearTrackInfo(this.activity);
        Audio370173.hideTrackInfoProgress(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio370173.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
