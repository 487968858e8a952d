package com.dorrizo.newsongs;

/**
 * Listener of the download cache held by the activity while the cache service is bound. No
 * callbacks are defined.
 */
interface AudioCacheListener {
}
