package com.wellemex.amritmaan;

final class ShowTrackInfoTask implements Runnable {
    final Audio370167 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio370167 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }
    @Override
    public final void run() {
        // Like TrackInfoCallback with no metadata: the item's title and description are shown, and
        // every other field is cleared.
        owner.removeDialog(3);
        Audio370167.stopTitleBlink(owner);
        Audio370167.startRefreshSpinner(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio370167.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
