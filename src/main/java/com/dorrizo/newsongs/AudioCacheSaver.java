package com.dorrizo.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the cache file of that name
 * in the app's private files, then reports SAVED or ERROR with the FILENAME. It is started with
 * startForegroundService, so it goes to the foreground as each start arrives and leaves it when
 * the work is done.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.dorrizo.newsongs.extra.FILENAME";
    /** Differs from the ids of the cache service and the updater, so each keeps its own notification. */
    private static final int NOTIFICATION_ID = 2001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The "audio_cache" channel is created by AudioCacheService, which starts this service.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
            String result = "ERROR";
            if (map != null) {
                try {
                    map.save(this, filename);
                    result = "SAVED";
                } catch (IOException e) {
                    // reported as ERROR
                }
            }
            Intent broadcast = new Intent("com.dorrizo.newsongs.AudioCacheSaver.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
