package com.dorrizo.newsongs;

import android.content.Context;

/** Playback preferences of the app. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app offers no setting for this, so tracks are always streamed or played in place. */
    static PlaybackMode getPlaybackMode(final Context context) {
        return PlaybackMode.STREAM;
    }
}
