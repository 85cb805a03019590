package com.wellemex.amritmaan;

/**
 * Result of a track tag lookup, called on the main thread. Tags the track does not have are null
 * or empty. critical is true when the track could not be opened at all.
 */
public interface TrackInfoListener {
    void onTrackInfo(String title, String album, String artist, String year);

    void onError(String message, boolean critical);
}
