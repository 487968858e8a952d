package com.dorrizo.newsongs;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache table, keyed by source URI. Each entry keeps the status, the downloaded
 * flag, the local path and the progress of one source. The methods are synchronized because the
 * cache sync task and the cache file services use the map off the main thread.
 *
 * The same cache file format is read by load and written by save: a version int, the entry count,
 * then per entry the key, path, downloaded flag, status name and progress.
 */
class AudioCacheMap {

    /** Told of a cached file that the map deleted. */
    interface DeleteListener {
        void onFileDeleted(String from, String targetPath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FILE_VERSION = 1;

    AudioCacheController.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Reads the cache file of the given name from the app's private files. */
    static AudioCacheMap load(final Context context, final String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            int version = in.readInt();
            if (version != FILE_VERSION) throw new IOException("Unknown cache file version " + version);
            AudioCacheMap map = new AudioCacheMap(null);
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.obtain(in.readUTF());
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
            return map;
        }
    }

    /** Writes the map to the cache file of the given name in the app's private files. */
    synchronized void save(final Context context, final String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(FILE_VERSION);
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.filename);
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }

    /** The entry of the source, added with status NONE when there is none yet. */
    private CacheItem obtain(final String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem(from);
            items.put(from, item);
        }
        return item;
    }

    /** Entries of the other map replace the entries of this map for the same source. */
    synchronized void mergeFrom(final AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized boolean hasItem(final String from) {
        return items.containsKey(from);
    }

    synchronized CacheItem getItem(final String from) {
        CacheItem item = items.get(from);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(final String from) {
        CacheItem item = items.get(from);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /** Every call reaches the status listener, even when the status stays the same. */
    synchronized void setStatus(final String from, final CacheItem.Status status) {
        obtain(from).status = status;
        if (statusListener != null) statusListener.onStatusChanged(from, status);
    }

    synchronized void setDownloaded(final String from, final boolean downloaded) {
        obtain(from).downloaded = downloaded;
    }

    synchronized boolean isCached(final String from) {
        CacheItem item = items.get(from);
        return item != null && item.downloaded;
    }

    /** The local path of the source, "" when it has none. */
    synchronized String getPath(final String from) {
        CacheItem item = items.get(from);
        return item != null ? item.path : "";
    }

    synchronized void setPath(final String from, final String path) {
        obtain(from).path = path;
    }

    /** Sets the progress of a source that has an entry; others are left alone. */
    synchronized void setProgress(final String from, final int progress) {
        CacheItem item = items.get(from);
        if (item != null) item.progress = progress;
    }

    /** The folder of downloaded files, in the app's own part of external storage. */
    String getDirectory() {
        return new File(NetworkUtils.appContext.getExternalFilesDir(null), "audio_cache").getPath();
    }

    /**
     * The same source always gets the same path: a hash of the URI, then its last path segment
     * with any '/' replaced.
     */
    String createPath(final String from) {
        String name = Uri.parse(from).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(from.hashCode()) + (name != null ? "_" + name.replace('/', '_') : "")).getPath();
    }
}
