package com.dorrizo.newsongs;

/**
 * Status of a stream as its SHOUTcast status page reports it: whether the stream is online, its
 * listener counts, its bitrate and the title of the song playing.
 */
final class PlaylistItem {
    private static final PlaylistItem EMPTY = new PlaylistItem();

    int currentListeners;
    /** 1 while the stream is online, 0 when it is offline. */
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    /** In kbps. */
    int bitrate;
    String streamTitle = "";

    /** Shared placeholder for a stream whose status is not known; compared by identity. */
    static PlaylistItem empty() {
        return EMPTY;
    }

    /** The title of the song playing, never null. */
    String getStreamTitle() {
        return streamTitle;
    }
}
