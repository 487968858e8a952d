package com.dorrizo.newsongs;

import java.util.Locale;

/** Formats playback times. */
final class TimeUtils {
    private TimeUtils() {
    }

    /** Milliseconds as m:ss, for example 61000 gives "1:01"; negative values give "0:00". */
    static String format(final int mSeconds) {
        int seconds = Math.max(mSeconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
