package com.wellemex.amritmaan;

/**
 * The seven values of a Shoutcast v1 status page. empty() is one shared instance, which the
 * screens compare by identity to mean "no stream details".
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    // 0 means the stream is offline.
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
