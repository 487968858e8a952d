package com.dorrizo.newsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Handler;

import java.io.IOException;

/** Reads the tags of a bundled asset, opened as a file descriptor, for the track info dialog. */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final DialogCallback callback;

    AssetTrackInfoTask(final DialogCallback callback, final Handler handler, final Runnable unavailable) {
        super(handler, unavailable);
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(final AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // The file is not one the retriever can read.
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException ignored) {
                // Nothing is left to do with either.
            }
        }
    }

    @Override
    void onInfo(final TrackMetadata result) {
        callback.onResult(result);
    }
}
