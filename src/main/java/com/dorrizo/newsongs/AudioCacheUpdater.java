package com.dorrizo.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED): the
 * map registered under AUDIO_CACHE_FILENAME, else the file itself, else a new map, gets KEY marked
 * downloaded at PATH and is written to the file. SAVED or ERROR then goes out with all extras of
 * the request, KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them. It is started with
 * startForegroundService, so it goes to the foreground as each start arrives and leaves it when
 * the work is done.
 */
public class AudioCacheUpdater extends IntentService {
    /** Differs from the ids of the cache service and the saver, so each keeps its own notification. */
    private static final int NOTIFICATION_ID = 2002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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
            String filename = intent.getStringExtra("com.dorrizo.newsongs.extra.AUDIO_CACHE_FILENAME");
            String from = intent.getStringExtra("com.dorrizo.newsongs.extra.KEY");
            String result;
            try {
                AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(from, intent.getStringExtra("com.dorrizo.newsongs.extra.PATH"));
                map.setDownloaded(from, true);
                map.setStatus(from, CacheItem.Status.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
            Intent broadcast = new Intent("com.dorrizo.newsongs.AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
