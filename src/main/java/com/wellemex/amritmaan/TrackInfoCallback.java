package com.wellemex.amritmaan;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio370167 owner;
    final AudioItem item;

    TrackInfoCallback(Audio370167 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown. Null metadata leaves artist, album and
        // year empty rather than stale.
        owner.removeDialog(3);
        Audio370167.stopTitleBlink(owner);
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields must be set before this call so the refresh shows them.
        Audio370167.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio370167.startRefreshSpinner(owner);
        owner.showDialog(2);
    }
}
