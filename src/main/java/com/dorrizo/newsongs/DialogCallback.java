package com.dorrizo.newsongs;

/** Receives the tags read for the track info dialog, on the main thread. */
interface DialogCallback {
    /**
     * @param metadata the tags of the track, or null when there are none to show
     */
    void onResult(TrackMetadata metadata);
}
