package com.wellemex.amritmaan;

final class Audio370210$17 implements TrackInfoListener {

    Audio370210$17(Audio370210 Audio370210, AudioItem audioItem) {
        this$0 = Audio370210;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.removeGetTrackInfoDialogs();
        this$0.trackInfoTitle = item.title;
        // A null trackInfo still opens the info dialog, with empty artist, album and year instead
        // of an error message.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.hideActionBar();
        this$0.showingTrackInfo = true;
        this$0.focusNextView();
        this$0.showDialog(2);
    }

    final Audio370210 this$0;
    final AudioItem item;
}
