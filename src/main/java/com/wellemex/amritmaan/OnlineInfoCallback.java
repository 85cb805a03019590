package com.wellemex.amritmaan;

final class OnlineInfoCallback implements OnlineInfoTask.Listener {
    final Audio370167 owner;
    final AudioItem item;

    OnlineInfoCallback(Audio370167 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result) {
        Audio370167.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onHtmlResult(String html, int code) {
        // Only codes -3 and -1 keep the HTML; every other code is ignored.
        switch (code) {
        default:
        return;
        case -3:
        case -1:
        break;
        }
        owner.lastBadHtml = html;
    }
}
