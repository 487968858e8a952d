/*
 * Exercises the download cache end to end under Robolectric: a local HttpServer serves a
 * 20000-byte MP3, an HTML page, a 404 and a slow stream, and each test saves a playlist of those
 * URLs through the playlist manager, starts the app through AppHost and drives the row context
 * menu. Results are checked through the AudioCache broadcasts collected in order in seen, the
 * cache map's statuses and the files on disk. Most work runs synchronously inside AppHost.pump;
 * the cancel test instead runs the downloader on its own thread, and the delete and merge tests
 * poll because that work runs off the main thread.
 */
package com.dorrizo.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of the action and extra names the app's components use.
     */
    private static final String P = "com.dorrizo.newsongs.";
    /**
     * The older cache file name, whose entries a start merges into the shared audio_cache.dat.
     */
    private static final String OLD = "Audio547328_cache.dat";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Released once the slow handler has flushed its first 1000 bytes, so the cancel test knows
     * the download is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /** AudioCache broadcasts by last name part (and status). */
    private final List<String> seen = new ArrayList<>();
    private HttpServer server;
    private String base;
    private AppHost host;
    private Notification progress;

    @Before
    public void setUp() throws IOException {
        // Mounted storage is needed for downloads; the last test removes it and sees requests
        // refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Forgets any map kept under either file name from an earlier test, as stop does for the
        // shared one.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap(OLD, null);
        // Port 0 lets the system pick a free port, which base then carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 20000 bytes is the size later checked against the progress notification and the cached
        // file's length.
        server.createContext("/a.mp3", ex -> reply(ex, 200, "audio/mpeg", new byte[20000]));
        server.createContext("/page", ex -> reply(ex, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/gone.mp3", ex -> reply(ex, 404, "text/plain", new byte[1]));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 sends the body chunked, so the client cannot know the size; 250 chunks
            // 20 ms apart take about 5 seconds, and a closed connection ends the loop through the
            // ignored IOException.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 250; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    slowStarted.countDown();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Keeps the last dotted part of the action, so STATUS_CHANGE with status QUEUED is
                // recorded as "STATUS_CHANGE QUEUED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra(P + "extra.STATUS");
                // PROGRESS is never added to seen, so how many progress updates arrive does not
                // change the expected lists.
                if (name.equals("PROGRESS")) {
                    // The cache service has had the broadcast first and posted its notification.
                    progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                } else {
                    seen.add(status != null ? name + " " + status : name);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, ending any slow response still being written.
        server.stop(0);
    }

    private static void reply(final HttpExchange ex, final int code, final String type, final byte[] body)
            throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Saves a playlist of remote tracks on the test's server as the manager does, then starts the app. */
    private void start(final String... paths) {
        // With paths, the tracks are set as the current playlist and the manager's SAVE handling
        // is called directly to write Audio547328_playlist.json; with none, nothing is written.
        host = new AppHost();
        if (paths.length > 0) {
            String[] uris = Arrays.stream(paths).map(path -> base + path).toArray(String[]::new);
            String[] types = new String[paths.length];
            // Every track is typed remote, so each one is fetched from this server.
            Arrays.fill(types, "remote");
            Audio547328_PlaylistManager.setCurrentPlaylist(
                    new Playlist.PlaylistExpander("id", "p").setTracks(uris, paths, paths, types).build());
            Intent save = new Intent(Audio547328_PlaylistManager.getPrefix() + "action.SAVE");
            save.putExtra(P + "PlaylistManager.extra.FILENAME", "Audio547328_playlist.json");
            host.service(Audio547328_PlaylistManager.class).onHandleIntent(save);
        }
        Audio547328_PlaylistManager.setCurrentPlaylist(null);
        host.start();
    }

    /** Closes the app; with its last client gone the cache service ends and its maps are forgotten. */
    private void stop() {
        host.controller.pause().stop().destroy();
        // onDestroy is called by hand; the pump then runs any service intents the teardown started
        // before the shared map is forgotten.
        cache().onDestroy();
        host.pump();
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    /** Long-presses the row and picks the context menu entry. */
    private void menu(final int row, final int entry) {
        ViewGroup list = (ViewGroup) ((ViewGroup) host.activity().findViewById(R.id.recycler)).getChildAt(0);
        list.getChildAt(row).performLongClick();
        // The long click opens an AlertDialog of entries; each position whose text equals the
        // string resource is clicked.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (app.getString(entry).equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
            }
        }
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private CacheItem.Status status(final String path) {
        // The map is keyed by the full URL, so the path is joined to base.
        return cache().cacheMap.getStatus(base + path);
    }

    /** FileDeleteTask works on an AsyncTask thread and reports on the main looper. */
    private void awaitDeleted() throws InterruptedException {
        // Polls up to 500 times 10 ms apart, about 5 seconds, pumping each round so the task's
        // report on the main looper is delivered.
        for (int i = 0; i < 500 && !seen.contains("DELETED"); i++) {
            Thread.sleep(10);
            host.pump();
        }
    }

    private String nextStartedService() {
        // Peeks, leaving the intent queued for a later pump, and gives the short class name such
        // as ".AudioCacheLoader".
        Intent intent = shadowOf(app).peekNextStartedService();
        return intent != null ? intent.getComponent().getShortClassName() : null;
    }

    @Test
    public void downloadShowsProgressMarksTheItemAndTheNextStartLoadsTheCacheFile() {
        start("/a.mp3");
        seen.clear();
        menu(0, R.string.audio_context_menu_download);
        host.pump();
        // One successful download: queued, downloading, done, then the map saved last.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED"), seen);
        // The final notification shows all 20000 of 20000 bytes.
        assertEquals(20000, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(20000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(20000, new File(cache().getCachePath(base + "/a.mp3")).length());

        stop();
        seen.clear();
        start();
        // The second start fetches nothing: only the map's load is broadcast, and the entry is
        // still cached.
        assertEquals(List.of("LOADED"), seen);
        assertTrue(cache().isCached(base + "/a.mp3"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenDone() {
        start("/a.mp3");
        // Registers the cached file's path with ShadowMediaPlayer as 2000 ms long, so that source
        // can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache().cacheMap.createPath(base + "/a.mp3")),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        menu(0, R.string.audio_context_menu_download_and_play);
        host.pump();
        assertEquals(AudioService.State.Playing, host.service(AudioService.class).getState());
        assertEquals("/a.mp3", host.service(AudioService.class).getNowPlayingText());
    }

    @Test
    public void cancelStopsARunningDownloadAndDropsThePartFile() throws Exception {
        start("/slow.mp3");
        menu(0, R.string.audio_context_menu_download);
        // Idling delivers the menu's request into the started-service queue without running the
        // download.
        shadowOf(Looper.getMainLooper()).idle();
        // The system's part: the download runs on the downloader's thread, and the cancel request
        // reaches its onStartCommand on the main thread meanwhile.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = host.service(FileDownloader.class);
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits up to 5 seconds for the first chunk, so the status check below sees a transfer in
        // progress.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, status("/slow.mp3"));
        menu(0, R.string.audio_context_menu_cancel_download);
        // The cancel intent is handed to onStartCommand on this thread while the worker is still
        // inside onHandleIntent, as the system would deliver it.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The worker must end within 5 seconds of the cancel.
        worker.join(5000);
        assertFalse(worker.isAlive());
        host.pump();
        assertEquals(CacheItem.Status.CANCELLED, status("/slow.mp3"));
        String path = cache().getCachePath(base + "/slow.mp3");
        // Neither the partial ".part" file nor a finished file may remain.
        assertFalse(new File(path + ".part").exists() || new File(path).exists());
        assertTrue(seen.contains("SAVED"));
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheFlag() throws Exception {
        start("/a.mp3");
        menu(0, R.string.audio_context_menu_download);
        host.pump();
        File file = new File(cache().getCachePath(base + "/a.mp3"));
        assertTrue(file.exists());
        menu(0, R.string.audio_context_menu_delete);
        // The delete runs on an AsyncTask thread, so its result is awaited.
        awaitDeleted();
        assertFalse(file.exists() || cache().isCached(base + "/a.mp3"));
        // A deleted item goes back to READY, not to a missing entry.
        assertEquals(CacheItem.Status.READY, status("/a.mp3"));

        // A delete that ends after the service was destroyed is still reported.
        menu(0, R.string.audio_context_menu_download);
        host.pump();
        seen.clear();
        menu(0, R.string.audio_context_menu_delete);
        // Destroys the service before the delete task reports, to check the report still arrives.
        cache().onDestroy();
        awaitDeleted();
        assertTrue(seen.contains("DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void anotherFileLoadsAgainAndAChangeDuringASaveIsSavedLater() throws Exception {
        start();
        AudioCacheService cache = cache();
        // Writes an empty map under another name to load from.
        new AudioCacheMap(null).save(app, "other.dat");
        // Each of the two loads of the same file must start AudioCacheLoader again.
        for (int i = 0; i < 2; i++) {
            cache.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "other.dat"), 0, 1);
            assertEquals(".AudioCacheLoader", nextStartedService());
            host.pump();
        }

        // The change comes after the saver wrote the file and before its SAVED broadcast arrives.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        // Runs the saver directly; its SAVED broadcast stays on the main looper until the pump
        // below.
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
        // Advances the clock 1 ms so the status change falls after the save in time.
        SystemClock.sleep(1);
        cache.setItemStatus(base + "/a.mp3", CacheItem.Status.QUEUED);
        host.pump();
        // Even with ONLY_IF_CHANGED a save must start, because the change came after the last
        // save.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        assertEquals(".AudioCacheSaver", nextStartedService());
    }

    @Test
    public void theOldCacheFileIsMergedOnceIntoTheSharedOneAndDeleted() throws Exception {
        // An old-format file with one entry, which the start should merge and then delete.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("http://127.0.0.1/old.mp3", "/old");
        old.save(app, OLD);
        start();
        // The merge runs off the main thread, so this polls up to about 5 seconds for the old file
        // to go.
        for (int i = 0; i < 500 && app.getFileStreamPath(OLD).exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath(OLD).exists());
        stop();
        // After the stop the shared file on disk holds the merged entry.
        assertEquals("/old", AudioCacheMap.load(app, "audio_cache.dat").getPath("http://127.0.0.1/old.mp3"));

        // A second old file with another path is neither merged nor deleted: the shared map keeps
        // "/old" and the old file stays.
        old.setPath("http://127.0.0.1/old.mp3", "/again");
        old.save(app, OLD);
        start();
        assertEquals("/old", cache().getCachePath("http://127.0.0.1/old.mp3"));
        assertTrue(app.getFileStreamPath(OLD).exists());
    }

    @Test
    public void aRefusedTypeAndAFailedRequestEndAsErrors() {
        // "/page" answers with text/html, a refused type, and "/gone.mp3" answers 404.
        start("/page", "/gone.mp3");
        seen.clear();
        menu(0, R.string.audio_context_menu_download);
        menu(1, R.string.audio_context_menu_download);
        host.pump();
        for (String path : new String[]{"/page", "/gone.mp3"}) {
            assertEquals(CacheItem.Status.ERROR, status(path));
            assertFalse(cache().isCached(base + path) || new File(cache().getCachePath(base + path)).exists());
        }
        // Each failed source is broadcast as ERROR exactly once.
        assertEquals(2, seen.stream().filter("ERROR"::equals).count());
    }

    @Test
    public void theMapKeepsEntriesThroughItsFileAndMergingReplacesThem() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("a", "/a");
        map.setDownloaded("a", true);
        map.setStatus("a", CacheItem.Status.PAUSED);
        map.setProgress("a", 7);
        // An entry that has only a progress is not kept through the file, while "a" keeps its
        // progress of 7.
        map.setProgress("b", 9);
        map.save(app, "m.dat");
        AudioCacheMap loaded = AudioCacheMap.load(app, "m.dat");
        CacheItem item = loaded.getItem("a");
        assertEquals(List.of("/a", true, CacheItem.Status.PAUSED, 7), List.of(item.path, item.downloaded, item.status, item.progress));
        assertFalse(loaded.hasItem("b"));
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("a", "/new");
        // Merging replaces "a" whole, so its downloaded flag is lost along with the old path.
        loaded.mergeFrom(other);
        assertEquals("/new", loaded.getPath("a"));
        assertFalse(loaded.isCached("a"));
        // The same file name in another folder gets its own path.
        NetworkUtils.init(app);
        assertNotEquals(map.createPath("http://h/x/t.mp3"), map.createPath("http://h/y/t.mp3"));
    }

    @Test
    public void aRepeatedRequestCountsOnceAndTheLastDownloadToEndSavesTheMap() {
        start("/a.mp3", "/page");
        seen.clear();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = base + "/a.mp3";
        // Asking twice for the same source succeeds both times but leaves one pending download.
        assertTrue(cache.download(uri, false, false, null));
        assertTrue(cache.download(uri, false, false, null));
        assertTrue(cache.isPending(uri));
        assertTrue(cache.download(base + "/page", false, false, null));
        host.pump();
        // one download of the source; the map is saved once, after the last download ended
        assertEquals(1, seen.stream().filter("DOWNLOADED"::equals).count());
        // SAVED must be the last broadcast: the map is saved only after both downloads ended.
        assertEquals(seen.size() - 1, seen.indexOf("SAVED"));
        assertFalse(cache.isPending(uri));
        // The service leaves the foreground once no download is left.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A cached source whose file exists is not fetched again.
        seen.clear();
        assertTrue(cache.download(uri, false, false, null));
        host.pump();
        // A cached source whose file exists reports READY and ALREADY_IN_CACHE without being
        // fetched.
        assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), seen);
        // Without storage nothing is downloaded or deleted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, download and deleteFromCache both return false.
        assertFalse(cache.download(base + "/gone.mp3", false, false, null));
        assertFalse(cache.deleteFromCache(uri));
        // Neither request leaves the service in the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
