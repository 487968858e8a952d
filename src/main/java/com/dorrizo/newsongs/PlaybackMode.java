package com.dorrizo.newsongs;

/** How tracks are played. */
public enum PlaybackMode {
    STREAM
}
