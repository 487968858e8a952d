package com.dorrizo.newsongs;

import android.widget.Toast;

/**
 * Runnable that closes the wait dialog and tells the user that the track
 * info could not be retrieved.
 */
final class Audio547328ToastRunnable implements Runnable {
    final Audio547328 owner;
    
    Audio547328ToastRunnable(Audio547328 owner) {
        this.owner = owner;
    }
    
    /**
     * Touches a dialog and shows a toast, so it has to run on the main thread.
     */
    public final void run() {
        owner.removeDialog(Audio547328.DIALOG_GETTING_TRACK_INFO);
        owner.resetTrackInfo();
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
