package com.dorrizo.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into a map and registers the map with
 * AudioCacheService under the file's name, then reports LOADED, FILE_NOT_FOUND or ERROR. Each
 * broadcast carries the FILENAME and echoes MERGE_AND_DELETE; on LOADED with that flag the cache
 * service merges the registered map into its current one and deletes the file.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.dorrizo.newsongs.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dorrizo.newsongs.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // Registered before LOADED goes out, so the receiver finds the map under the name.
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dorrizo.newsongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
