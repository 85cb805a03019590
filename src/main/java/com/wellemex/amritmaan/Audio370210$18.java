package com.wellemex.amritmaan;

final class Audio370210$18 implements Runnable {

    Audio370210$18(Audio370210 Audio370210, AudioItem audioItem) {
        this$0 = Audio370210;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Opens the same info dialog as Audio370210$17 without looked-up data. Only title and
        // description are filled; the other fields are empty.
        this$0.removeDialog(3);
        this$0.removeGetTrackInfoDialogs();
        this$0.focusNextView();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.hideActionBar();
        this$0.showingTrackInfo = true;

        this$0.showDialog(2);
	}

    final Audio370210 this$0;
    final AudioItem item;
}
