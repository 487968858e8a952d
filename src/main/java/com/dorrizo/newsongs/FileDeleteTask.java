package com.dorrizo.newsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports the outcome to its listener
 * on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told on the main thread whether the file was deleted. */
    interface Listener {
        void onComplete(boolean success);
    }

    private final Listener listener;

    FileDeleteTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        listener.onComplete(success);
    }
}
