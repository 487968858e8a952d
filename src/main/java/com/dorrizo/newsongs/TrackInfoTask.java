package com.dorrizo.newsongs;

import android.os.AsyncTask;
import android.os.Handler;

/**
 * Gets the info of one track for the track info dialog in the background. When the info can't be
 * had, it posts its fallback runnable through the activity's handler.
 *
 * @param <P> what the task is executed with
 * @param <R> what the background part hands to the main thread, null when the info can't be had
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    private final Handler handler;
    private final Runnable unavailable;

    TrackInfoTask(final Handler handler, final Runnable unavailable) {
        this.handler = handler;
        this.unavailable = unavailable;
    }

    /** Hands the info, when the background part found some, on; else the info is unavailable. */
    @Override
    protected final void onPostExecute(final R result) {
        if (result != null) {
            onInfo(result);
        } else {
            onUnavailable();
        }
    }

    /** Receives the info on the main thread. */
    abstract void onInfo(R result);

    /** Posts the fallback that closes the progress dialog. */
    void onUnavailable() {
        handler.post(unavailable);
    }
}
