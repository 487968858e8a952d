package com.dorrizo.newsongs;

import android.media.MediaMetadataRetriever;
import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file, from its URL, for the track info dialog. */
final class RemoteTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final DialogCallback callback;

    RemoteTrackInfoTask(final DialogCallback callback, final Handler handler, final Runnable unavailable) {
        super(handler, unavailable);
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(final String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // The file can't be reached or is not one the retriever can read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to do with it.
            }
        }
    }

    @Override
    void onInfo(final TrackMetadata result) {
        callback.onResult(result);
    }
}
