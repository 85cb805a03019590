package com.wellemex.amritmaan;

final class Audio370173$17 implements TrackInfoListener {
    final Audio370173 activity;
    final AudioItem item;

    Audio370173$17(Audio370173 audio370173, AudioItem audioItem) {
        this.activity = audio370173;
        this.item = audioItem;
    }

    /**
     * A null trackInfo leaves artist, album and year blank. The fields are set before
     * updateTrackInfoViews so the views show them, and dialog 3 is removed before dialog 2 opens.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio370173.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio370173.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio370173.hideTrackInfoProgress(this.activity);
        this.activity.showDialog(2);
    }
}
