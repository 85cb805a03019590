/*
 * Opens the first URL with a metadata retriever, reads four tags and passes them, or the error, to
 * the listener in onPostExecute. A null result signals failure, and doInBackground leaves
 * errorMessage and critical set for onPostExecute to read.
 */
package com.wellemex.amritmaan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads title, album, artist and year of a track from its URL. The result holds the four tags in
 * that order.
 */
public class RemoteInfoTask extends BackgroundTask<String, String[]> {

    private final TrackInfoListener listener;
    private String errorMessage;
    private boolean critical;

    public RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source that cannot be opened is a critical error.
            critical = true;
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // Cleared only once the source has opened, so a failure while reading the tags is
            // reported as non-critical.
            critical = false;
            return readTags(retriever);
        } catch (RuntimeException e) {
            // An empty URL array also lands here, as an index exception with critical still true.
            errorMessage = e.getMessage();
            return null;
        } finally {
            try {
                // Runs on success and failure alike; release can throw IOException, which is only
                // logged.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    @Override
    protected void onPostExecute(String[] tags) {
        if (tags != null) {
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        } else {
            listener.onError(errorMessage, critical);
        }
    }
}
