package com.wellemex.amritmaan;

/**
 * Receives the result of an online track info request.
 */
final class Audio370210$16 implements OnlineInfoTask.Listener {

    Audio370210$16(Audio370210 Audio370210, AudioItem audioItem) {
        this$0 = Audio370210;
        item = audioItem;
    }

    @Override
    public final void onSuccess(ShoutcastInfo shoutcastInfo) {
        // Shows the info for the item captured when the request was made, not for any item
        // selected since.
        this$0.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String p, int code) {
        // only error codes -3 and -1 keep the returned text
        if ( (code == -3)
          || (code == -1) )
        {
            // Any other code leaves the previous lastBadHtml in place.
            this$0.lastBadHtml = p;
        }
    }

    final Audio370210 this$0;
    final AudioItem item;
}
