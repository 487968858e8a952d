package com.dorrizo.newsongs;

/**
 * One entry of the download cache. filename is the source URI the entry is keyed by, path the
 * local file the source is downloaded to.
 */
class CacheItem {

    /** Download and playback state of a cached source. */
    enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    String filename;
    String path = "";
    boolean downloaded;
    Status status = Status.NONE;
    int progress;

    CacheItem(final String filename) {
        this.filename = filename;
    }

    /** A new entry with an empty key, for lookups that find nothing. */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
