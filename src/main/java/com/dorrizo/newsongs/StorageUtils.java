package com.dorrizo.newsongs;

import android.os.Environment;

/** Checks on the external storage that holds the download cache. */
final class StorageUtils {

    private StorageUtils() {
    }

    /** True when external storage is mounted for reading and writing. */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
