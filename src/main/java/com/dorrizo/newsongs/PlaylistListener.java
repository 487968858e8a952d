package com.dorrizo.newsongs;

import android.os.Handler;

/**
 * Loads the status of a stream in the background and hands it, or the error, to the activity's
 * listener on the main thread. When the status can't be had, the fallback is posted as well.
 */
final class PlaylistListener extends TrackInfoTask<String, PlaylistItem> {
    private final TrackInfoLoader.PlaylistListener listener;
    private final TrackInfoLoader loader = new TrackInfoLoader();
    private String location;

    PlaylistListener(final TrackInfoLoader.PlaylistListener listener, final Handler handler,
                     final Runnable unavailable) {
        super(handler, unavailable);
        this.listener = listener;
    }

    @Override
    protected PlaylistItem doInBackground(final String... uris) {
        location = uris[0];
        return loader.load(location);
    }

    @Override
    void onInfo(final PlaylistItem result) {
        listener.onLoaded(result);
    }

    @Override
    void onUnavailable() {
        listener.onError(location, loader.error);
        super.onUnavailable();
    }
}
