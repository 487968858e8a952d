/*
 * Runs an Android service that tracks, per cache file, which audio sources have been downloaded
 * and where they are stored. Requests arrive as intents in onStartCommand or as controller calls.
 * Each one changes an AudioCacheMap and starts a separate downloader, loader, saver or updater
 * service. Four local broadcast receivers, registered in onCreate, turn those services' results
 * into status changes on the current map and into the service's own AudioCache broadcasts. Loads
 * and saves are tracked one file at a time through loadingFile and savingFile. Unsaved work is
 * found by comparing lastChangeTime with lastSaveTime, and active downloads are counted so the
 * service stays in the foreground only while any of them runs.
 */
package com.dorrizo.newsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Names of the files whose save and load services are running; an empty string means none. A
     * second request for the same name is skipped while it runs, but a request for a different
     * name still starts.
     */
    private String savingFile, loadingFile;
    /**
     * Name of the cache file that cacheMap belongs to. SAVE_CACHE and LOAD_CACHE fall back to it
     * when they have no file name, and each download request carries it so its result can be
     * matched to a map later.
     */
    String currentFile = "";
    /**
     * File to load once the running save ends. The saver receiver starts it, and loadFile clears
     * it when it starts that same file.
     */
    private String queuedFile = "";
    /**
     * Millisecond timestamps. lastChangeTime is set on each status change and after a load.
     * lastSaveTime moves to saveStartTime only when a save is confirmed, and hasUnsavedChanges
     * compares the two.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Passed to every map this service takes over, so file deletions the map reports become
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String from, String targetPath, boolean success) {
            if (success) {
                broadcastDeleted(from, targetPath);
            }
            else broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, targetPath));
        }
    };
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Sources whose download this service started or saw start. It is created on first add and set
     * back to null when its last entry is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads that keep the service in the foreground. Each finishing handler lowers
     * it and clamps it at zero; reaching zero saves pending changes and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Static, so it outlives a single service instance. It is created lazily as a
     * ConcurrentHashMap and keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Optional outside listener. When set, it hears each status change after the STATUS_CHANGE
     * broadcast has gone out.
     */
    private AudioCacheController.StatusListener listener;
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Installed on every map the service adopts. Each status change stamps lastChangeTime, which
     * makes the map count as unsaved, then broadcasts the status enum's name and the source it
     * belongs to.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dorrizo.newsongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dorrizo.newsongs.extra.STATUS", status.name());
            intent.putExtra("com.dorrizo.newsongs.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) listener.onStatusChanged(file, status);
        }
    };
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * A null map removes the entry for the name, and a null or empty name is ignored. For example,
     * registerMap("a", m) stores m under "a", and registerMap("a", null) later drops it.
     */
    public static void registerMap(String file, AudioCacheMap audioCacheMap) {
        if (file == null || file.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (audioCacheMap != null) cacheMaps.put(file, audioCacheMap);
        else cacheMaps.remove(file);
    }

    /**
     * Returns null for a null or empty name, or before any map has been registered.
     */
    public static AudioCacheMap getRegisteredMap(String file) {
        return (file != null && file.length() > 0 && cacheMaps != null) ? cacheMaps.get(file) : null;
    }

    /**
     * Persists a flag under "notfound_" plus the file name in the private preferences
     * "AudioCacheService". apply() writes it to disk without blocking the caller.
     */
    private static void markNotFound(Context context, String file) {
        if (file == null || file.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + file, true);
        editor.apply();
    }

    /**
     * Reads the flag written by markNotFound. It is false for an empty name or a name that was
     * never marked.
     */
    static boolean isNotFound(Context context, String file) {
        if (file.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        return (prefs != null) && prefs.getBoolean("notfound_" + file, false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out a LocalBinder that wraps this service, so bound clients can use the
        // controller methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    /**
     * Sets up shared helpers, the notification channel and the four receivers. Each receiver is
     * guarded by a null check, so a second onCreate on the same instance does not register it
     * twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // From Android O a notification needs its channel before startForeground posts it. The id
        // "audio_cache" must match the one used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY placeholder with a fresh map of its own
        // before the status listener is attached to it.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) this.cacheMap = new AudioCacheMap(mapListener);
        this.cacheMap.statusListener = statusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrizo.newsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorrizo.newsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorrizo.newsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorrizo.newsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorrizo.newsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrizo.newsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorrizo.newsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorrizo.newsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Resetting savingFile here means the first saveFile call is not mistaken for a
                // repeat.
                savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrizo.newsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorrizo.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorrizo.newsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorrizo.newsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Resetting loadingFile here means the first loadFile call is not mistaken for a
                // repeat.
                loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrizo.newsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorrizo.newsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorrizo.newsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM have empty branches, so those
        // requests only make sure the service is running.
        String action = intent.getAction();
        if (action.equals("com.dorrizo.newsongs.AudioCache.action.START")) {
        } else if (action.equals("com.dorrizo.newsongs.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.dorrizo.newsongs.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFile. If both are empty,
            // startSave and loadFile ignore the request.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
                file = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.dorrizo.newsongs.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when no change has happened since the
            // last confirmed save.
            if (!onlyIfChanged || hasUnsavedChanges()) saveFile(file);
        }
        else if (action.equals("com.dorrizo.newsongs.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.dorrizo.newsongs.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
                file = currentFile;
            loadFile(file);
        }
        else if (action.equals("com.dorrizo.newsongs.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.dorrizo.newsongs.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.dorrizo.newsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorrizo.newsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dorrizo.newsongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorrizo.newsongs.extra.AUTOPLAY_INTENT");
            // Download requests coming in by intent pass the overwrite and autoplay extras
            // straight through; the boolean result is dropped here.
            download(from, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.dorrizo.newsongs.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.dorrizo.newsongs.extra.FROM_URI");
            deleteFromCache(from);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until it is
        // started explicitly again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast can reach the service while it is
        // being torn down.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Unsaved changes to the current file are handed to the save service before the map is
        // dropped.
        saveIfChanged();
        // The map may stay in the static registry, so its listeners are cleared to stop it calling
        // back into this destroyed service.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Example: a change at 1000 ms and a confirmed save that started at 900 ms leave lastSaveTime
     * at 900, so the map still counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void saveIfChanged() {
        // Saves the current file with the current map. startSave ignores the call when currentFile
        // is empty or a save of it is already running.
        if (hasUnsavedChanges())
            startSave(currentFile, cacheMap);
    }

    /**
     * The builder is created once and reused, so each progress update changes the same ongoing,
     * silent notification instead of building a new one.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void addPendingDownload(String from) {
        // ArraySet ignores duplicates, so a source seen in both download() and the DOWNLOADING
        // broadcast is stored once.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(from);
    }

    /**
     * A null source is never pending. Used both to skip repeat download requests and to decide
     * whether a finishing download lowers the counter.
     */
    final boolean isPending(String from) {
        return pendingDownloads != null && from != null && pendingDownloads.contains(from);
    }

    /**
     * Sent when a tracked download finishes, either from the downloader receiver or, for other
     * cache files, from the updater receiver.
     */
    void broadcastDownloaded(String from, String targetPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorrizo.newsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrizo.newsongs.extra.FROM_URI", from);
        intent.putExtra("com.dorrizo.newsongs.extra.TO_PATH", targetPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String from, String targetPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorrizo.newsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrizo.newsongs.extra.FROM_URI", from);
        intent.putExtra("com.dorrizo.newsongs.extra.TO_PATH", targetPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorrizo.newsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrizo.newsongs.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast with an empty FILE extra and no message, for failures that have no more
     * detail to report.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dorrizo.newsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrizo.newsongs.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast that names the source or file and carries a readable message, for example a
     * failed deletion.
     */
    void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dorrizo.newsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrizo.newsongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dorrizo.newsongs.extra.FILE", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorrizo.newsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorrizo.newsongs.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes filename's map the current one. An already registered map is reused, and with
     * saveCurrent the current map's entries are first merged into it. Otherwise a new empty map is
     * registered under the name and a load is started. currentFile is updated in both cases.
     */
    void switchToFile(String filename, boolean saveCurrent) {
        AudioCacheMap map = getRegisteredMap(filename);
        if (map == null) {
            this.cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            // The new map is registered before the load starts. When LOADED arrives for this same
            // current file, switchToFile runs again and finds this map in the registry.
            registerMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            if (saveCurrent && this.cacheMap != null && map != this.cacheMap)
                map.mergeFrom(this.cacheMap);
            this.cacheMap = map;
        }
        currentFile = filename;
    }

    void loadFile(String filename) {
        // Ignores a null or empty name and a load that is already running for the same name. Only
        // the loader's result broadcasts clear loadingFile again.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dorrizo.newsongs.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // A file that was queued to load after a save counts as handled once its load has
            // started here.
            if (filename.equals(queuedFile)) queuedFile = "";
        }
    }

    void startSave(String filename, AudioCacheMap map) {
        // The map is registered under the file name before the save service starts, so it can be
        // found by that name through getRegisteredMap. saveStartTime is kept so the SAVED handler
        // can move lastSaveTime forward.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("com.dorrizo.newsongs.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service; ContextCompat uses the plain start call on releases
            // before Android O.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Receives FileDownloader broadcasts. The file name extra is the currentFile value tagged on
     * when the request was made. An event is handled when that file is still current, or when the
     * current map already holds the source.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.dorrizo.newsongs.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = filename != null && filename.equals(currentFile);
            // DOWNLOADING is checked on its own, not as part of the chain below. It marks the
            // source as downloading, records it as pending, and forwards the event as this
            // service's own DOWNLOADING broadcast.
            if ("com.dorrizo.newsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.dorrizo.newsongs.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrent || cacheMap.hasItem(from))) {
                    String targetPath = intent.getStringExtra("com.dorrizo.newsongs.extra.TO_PATH");
                    cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(from);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.dorrizo.newsongs.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.dorrizo.newsongs.extra.FROM_URI", from);
                    localIntent.putExtra("com.dorrizo.newsongs.extra.TO_PATH", targetPath);
                    broadcastManager.sendBroadcast(localIntent);
                }
            }
            if ("com.dorrizo.newsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.dorrizo.newsongs.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // For the current map: mark the item downloaded, fire autoplay if it was asked
                    // for, close the pending entry and announce DOWNLOADED.
                    if (isCurrent || cacheMap.hasItem(from)) {
                        String targetPath = intent.getStringExtra("com.dorrizo.newsongs.extra.TO_PATH");
                        cacheMap.setDownloaded(from, true);
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dorrizo.newsongs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorrizo.newsongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled autoplay intent is ignored; the download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Worked out before the source is removed from pendingDownloads, because
                        // isPending would be false afterwards.
                        boolean wasPending = isCurrent || isPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(from, targetPath);
                        if (wasPending) {
                            activeDownloads--;
                            // The last finishing download saves the map and removes the progress
                            // notification, since stopForeground(true) also drops it.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file: let the updater record it there
                    if (!isCurrent) {
                        String targetPath = intent.getStringExtra("com.dorrizo.newsongs.extra.TO_PATH");

                        if (filename != null && !filename.isEmpty() && from != null && !from.isEmpty() && targetPath != null && !targetPath.isEmpty()) {
                            // All extras of the original broadcast are copied, autoplay ones
                            // included, and then the filename, KEY and PATH extras are set
                            // explicitly. The updater's SAVED broadcast is handled by
                            // AudioCacheUpdaterReceiver below. When the current map holds the
                            // source too, autoplay already ran above and is not repeated.
                            Intent updateIntent = new Intent("com.dorrizo.newsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // The original extras include AUTOPLAY_INTENT and TIMESTAMP, so the
                            // updater receives them too.
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            if (cacheMap.hasItem(from)) updateIntent.putExtra("com.dorrizo.newsongs.extra.AUTOPLAY", false);
                            updateIntent.putExtra("com.dorrizo.newsongs.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.dorrizo.newsongs.extra.KEY", from);
                            updateIntent.putExtra("com.dorrizo.newsongs.extra.PATH", targetPath);
                            // Started in the foreground through ContextCompat, like the saver. Its
                            // SAVED, CANCELLED and ERROR results come back through
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }

                    }
                }
            }
            else if ("com.dorrizo.newsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS only updates the notification; the map and its status are not touched.
                String from = intent.getStringExtra("com.dorrizo.newsongs.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrent || cacheMap.hasItem(from))) {
                    long progressBytes = intent.getLongExtra("com.dorrizo.newsongs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.dorrizo.newsongs.extra.TOTAL_BYTES", 0);
                    String targetPath = intent.getStringExtra("com.dorrizo.newsongs.extra.TO_PATH");
                    String name = "";
                    if (targetPath != null) {
                        // The name shown is the part after the last '/', or after the last '\\'
                        // when there is no '/'. Example: "/x/cache/song.mp3" shows "song.mp3", and
                        // a path with neither separator is shown whole.
                        int pos = targetPath.lastIndexOf('/');
                        if (pos < 0) pos = targetPath.lastIndexOf('\\');
                        if (pos >= 0) name = targetPath.substring(pos + 1);
                        else name = targetPath;
                    }
                    Notification notification = getNotificationBuilder()
                        .setContentText(name)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.dorrizo.newsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancel sets the CANCELLED status and, for a pending or current-file download,
                // lowers the counter the same way a completed one does.
                String from = intent.getStringExtra("com.dorrizo.newsongs.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrent || cacheMap.hasItem(from))) {
                    cacheMap.setStatus(from, CacheItem.Status.CANCELLED);
                    boolean wasPending = isCurrent || isPending(from);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dorrizo.newsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                // Errors set the ERROR status. A non-empty message is forwarded with the source as
                // FILE; otherwise the generic error broadcast is sent.
                String from = intent.getStringExtra("com.dorrizo.newsongs.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrent || cacheMap.hasItem(from))) {
                    cacheMap.setStatus(from, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.dorrizo.newsongs.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.dorrizo.newsongs.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.dorrizo.newsongs.extra.ERROR_MESSAGE", error);
                        localIntent.putExtra("com.dorrizo.newsongs.extra.FILE", from);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    else
                        broadcastError();
                    boolean wasPending = isCurrent || isPending(from);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the source is already pending, is already cached with its file present, or
     * has just been queued. Returns false when there is no map, the source is empty, or storage is
     * unavailable. An entry marked cached whose file is gone falls through and is downloaded
     * again.
     */
    public boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns before the counter is raised, so asking again for a pending source does not
        // count it twice.
        if (isPending(from)) return true;

            if (this.cacheMap != null && from != null && from.length() > 0) {
                // With overwrite set, this check is skipped and the file is fetched again even if
                // a copy exists.
                if (!overwrite && cacheMap.isCached(from)) {
                    String targetPath = this.cacheMap.getPath(from);
                    File outputFile = new File(targetPath);
                    if (outputFile.exists()) {
                        // The cached file exists, so the item is marked READY and ALREADY_IN_CACHE
                        // is broadcast instead of starting a download.
                        cacheMap.setStatus(from, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.dorrizo.newsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.dorrizo.newsongs.extra.FROM_URI", from);
                        intent.putExtra("com.dorrizo.newsongs.extra.TO_PATH", targetPath);
                        this.broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                if (StorageUtils.isAvailable()) {
                    Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                    // Each request that starts a download raises the counter and keeps the service
                    // in the foreground. The DOWNLOADED, CANCELLED and ERROR handlers of both
                    // receivers lower it again. A repeat request for a pending source returns
                    // above, before this, so it is not counted twice.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    this.cacheMap.setStatus(from, CacheItem.Status.QUEUED);
                    // The cache directory is created before a target path inside it is made;
                    // mkdirs does nothing if it already exists.
                    File cacheDir = new File(cacheMap.getDirectory());
                    cacheDir.mkdirs();
                    String targetPath = this.cacheMap.createPath(from);
                    // The path is stored in the map before the downloader starts, so getCachePath
                    // returns it while the download is still running.
                    this.cacheMap.setPath(from, targetPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.dorrizo.newsongs.extra.FROM_URI", from);
                    intent.putExtra("com.dorrizo.newsongs.extra.TO_PATH", cacheMap.getPath(from));
                    intent.putExtra("com.dorrizo.newsongs.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.dorrizo.newsongs.extra.AUTOPLAY", autoplay);
                    // Tags the request with the file current right now. If the current file
                    // changes before the download ends, the receiver sends the result to the
                    // updater for this file.
                    intent.putExtra("com.dorrizo.newsongs.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.dorrizo.newsongs.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) intent.putExtra("com.dorrizo.newsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The downloader is always sent OVERWRITE false; the overwrite argument only
                    // decides whether the cache check above is skipped.
                    intent.putExtra("com.dorrizo.newsongs.extra.OVERWRITE", false);
                    ArrayList<String> badMimeTypes = new ArrayList<>();
                    // text/html is listed as unacceptable, so a page served in place of audio is
                    // not accepted as the download.
                    badMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.dorrizo.newsongs.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                    startService(intent);
                    addPendingDownload(from);
                    return true;
                }
            }

        return false;
    }

    /**
     * Handles results from the saver. SAVED, CANCELLED and ERROR all clear savingFile and then
     * start any queued load, so a load waiting on a save runs once the save has finished either
     * way.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorrizo.newsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dorrizo.newsongs.extra.FILENAME");
                // Saver events are acted on only for the file currently being saved, so results of
                // older or foreign saves are ignored. lastSaveTime advances only on SAVED, never
                // on cancel or error, and only to the time the save started, so a change made
                // while it ran still counts as unsaved.
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = saveStartTime;
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.dorrizo.newsongs.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.dorrizo.newsongs.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(localIntent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.dorrizo.newsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so the changes are still unsaved
                // and the next saveIfChanged tries again.
                String filename = intent.getStringExtra("com.dorrizo.newsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.dorrizo.newsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save sends only the generic error and, like a cancel, leaves the
                // changes counted as unsaved.
                String filename = intent.getStringExtra("com.dorrizo.newsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the loader. A plain LOADED for the current file makes its registered
     * map current. A LOADED with MERGE_AND_DELETE folds the current map into the loaded one,
     * deletes the loaded file and marks it not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorrizo.newsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dorrizo.newsongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean deleteAfter = intent.getBooleanExtra("com.dorrizo.newsongs.extra.MERGE_AND_DELETE", false);
                    boolean needsSave = false;
                    if (deleteAfter) {
                        // merge the loaded map into the current one, then drop the loaded file
                        String target = filename;
                        // A merge is done only for a file other than the current one; merging the
                        // current file into itself is skipped.
                        if (target.length() > 0 && !target.equals(currentFile)) {
                            AudioCacheMap map = getRegisteredMap(target);
                            // Without a registered map for the loaded file, nothing is merged and
                            // needsSave stays false.
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapListener;
                                    map.statusListener = statusListener;
                                    if (map != cacheMap && cacheMap != null)
                                        map.mergeFrom(cacheMap);
                                    // The merged map becomes current and is also registered under
                                    // currentFile, because it now holds that file's data.
                                    cacheMap = map;
                                    registerMap(currentFile, cacheMap);
                                }
                                // The loaded file lives in the app's private files directory,
                                // found with getFileStreamPath. It is deleted in the background
                                // and the result is not checked.
                                File file = getFileStreamPath(target);
                                String filepath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Listener() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    }).execute(filepath);
                                }
                                // Marking the merged file not found lets isNotFound report it
                                // after the file is gone.
                                markNotFound(AudioCacheService.this, target);
                                // Dropping the registry entry stops a later lookup of the deleted
                                // file's name from returning the merged map.
                                if (target != null && target.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(target);
                                needsSave = true;
                            }
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        switchToFile(filename, true);
                        // The load that was queued for this file has now completed, so it no
                        // longer needs to wait for a save.
                        if (filename.equals(queuedFile)) queuedFile = "";
                        needsSave = true;
                    }
                    // needsSave bumps lastChangeTime, so the merged or switched map counts as
                    // unsaved and the next saveIfChanged writes it out. loadingFile is cleared
                    // only for a plain load, because a merge load never set it; a plain load of
                    // a file that is not the current one clears it too.
                    if (needsSave) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        if (!deleteAfter) loadingFile = "";
                    }
                    else if (!deleteAfter && filename.equals(loadingFile)) loadingFile = "";
                }
            }
            else if ("com.dorrizo.newsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the load still in progress is reported; late results for other
                // files are ignored.
                String filename = intent.getStringExtra("com.dorrizo.newsongs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.dorrizo.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge load, a missing file is only marked not found and no error is shown.
                // For the load in progress, an error is sent and the load slot is freed.
                String filename = intent.getStringExtra("com.dorrizo.newsongs.extra.FILENAME");
                boolean deleteAfter = intent.getBooleanExtra("com.dorrizo.newsongs.extra.MERGE_AND_DELETE", false);
                if (deleteAfter) markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.dorrizo.newsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dorrizo.newsongs.extra.FILENAME");
                // Errors from merge loads are ignored silently; only the load in progress reports
                // one.
                boolean deleteAfter = intent.getBooleanExtra("com.dorrizo.newsongs.extra.MERGE_AND_DELETE", false);
                if (!deleteAfter && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from the updater, which records downloads that belong to a cache file other
     * than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorrizo.newsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.dorrizo.newsongs.extra.KEY");
                if (from != null && from.length() > 0) {
                    String targetPath = intent.getStringExtra("com.dorrizo.newsongs.extra.PATH");

                    // The downloader receiver has already set AUTOPLAY to false when the current
                    // map held the source, so each download fires its autoplay intent at most
                    // once.
                    boolean autoplay = intent.getBooleanExtra("com.dorrizo.newsongs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorrizo.newsongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // With the source pending, the updater result closes a tracked download and
                    // lowers the counter. Otherwise it is only announced, unless the current map
                    // holds the source and so announced it when the download ended.
                    if (isPending(from)) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        broadcastDownloaded(from, targetPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else if (!hasItem(from)) broadcastDownloaded(from, targetPath);
                }
            }
            else if ("com.dorrizo.newsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or error from the updater only closes the pending entry and lowers the
                // counter; no broadcast is sent.
                String from = intent.getStringExtra("com.dorrizo.newsongs.extra.KEY");
                if (from != null && from.length() > 0 && isPending(from)) {
                    pendingDownloads.remove(from);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.dorrizo.newsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.dorrizo.newsongs.extra.KEY");
                if (from != null && from.length() > 0 && isPending(from)) {
                    pendingDownloads.remove(from);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * With no map, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String from) {
        return this.cacheMap != null ? this.cacheMap.getItem(from) : CacheItem.empty();
    }

    public final boolean hasItem(String from) {
        return this.cacheMap != null && this.cacheMap.hasItem(from);
    }

    /**
     * False when there is no map, so download() and deleteFromCache() treat the source as not
     * cached.
     */
    public final boolean isCached(String from) {
        return this.cacheMap != null && this.cacheMap.isCached(from);
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCachePath(String from) {
        return this.cacheMap != null ? this.cacheMap.getPath(from) : "";
    }

    /**
     * Queues a download with no overwrite and no autoplay, and returns download()'s result.
     */
    public final boolean enqueueDownload(String from) {
        return download(from, false, false, null);
    }

    /**
     * Returns false when there is no map, the source is empty, storage is unavailable, or the
     * source is not cached. It returns true for a cached source even when its stored path is empty
     * and nothing is done.
     */
    public final boolean deleteFromCache(final String from) {
        if (this.cacheMap == null || from == null || from.length() <= 0 || !StorageUtils.isAvailable()) return false;
        if (this.cacheMap.isCached(from)) {
            String targetPath = this.cacheMap.getPath(from);
            if (targetPath != null && targetPath.length() > 0) {
                File outputFile = new File(targetPath);
                // An existing file is deleted in the background, and the map is reset and DELETED
                // broadcast only once deletion succeeds. A file that is already missing only has
                // its flags reset, with no broadcast.
                if (outputFile.exists()) {
                    new FileDeleteTask(
                        new FileDeleteTask.Listener() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    // The service may have been destroyed, and its map dropped,
                                    // while the file was being deleted.
                                    if (cacheMap != null) {
                                        cacheMap.setDownloaded(from, false);
                                        cacheMap.setStatus(from, CacheItem.Status.READY);
                                    }
                                    broadcastDeleted(from, targetPath);
                                }
                                else broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, targetPath));
                            }
                        }).execute(targetPath);
                }
                else {
                    this.cacheMap.setDownloaded(from, false);
                    this.cacheMap.setStatus(from, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final void updateProgress(String from, int progress) {
        // These three setters pass straight through to the current map and do nothing when it is
        // null. Status changes reach statusListener and so mark the map as unsaved.
        if (this.cacheMap != null) this.cacheMap.setProgress(from, progress);
    }

    public final void setItemStatus(String from, CacheItem.Status status) {
        if (this.cacheMap != null) this.cacheMap.setStatus(from, status);
    }

    public final void setItemFlag(String from, boolean downloaded) {
        if (this.cacheMap != null) this.cacheMap.setDownloaded(from, downloaded);
    }

}
