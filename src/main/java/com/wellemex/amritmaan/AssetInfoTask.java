package com.wellemex.amritmaan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads title, album, artist and year of a bundled asset, then closes its descriptor. The result
 * holds the four tags in that order.
 */
public class AssetInfoTask extends BackgroundTask<AssetFileDescriptor, String[]> {

    private final TrackInfoListener listener;
    private String errorMessage;
    private boolean critical;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source that cannot be opened is a critical error.
            critical = true;
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            critical = false;
            return RemoteInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            errorMessage = e.getMessage();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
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
