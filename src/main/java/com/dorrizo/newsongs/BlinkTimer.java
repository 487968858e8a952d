package com.dorrizo.newsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a callback every intervalMillis on the main thread while running is set. The owner posts
 * task to start it and removes it to stop.
 */
final class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable callback) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    callback.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
