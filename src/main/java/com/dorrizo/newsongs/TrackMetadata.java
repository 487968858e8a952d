package com.dorrizo.newsongs;

import android.media.MediaMetadataRetriever;

/** Tags of an audio file; each is null when the file has none. */
final class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    private TrackMetadata(final String artist, final String album, final String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags of the file a retriever has been given. */
    static TrackMetadata read(final MediaMetadataRetriever retriever) {
        return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
