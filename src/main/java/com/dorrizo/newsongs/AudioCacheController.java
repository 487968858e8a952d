package com.dorrizo.newsongs;

/**
 * The download cache as its users see it. AudioCacheService implements it and reports every
 * status change of a cached source through a StatusListener.
 */
interface AudioCacheController {

    /** Told of every status change of a source in the cache. */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }
}
