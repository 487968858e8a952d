/*
 * Calls the playlist manager's intent handler directly with load, save, expand and cancel actions.
 * It then checks the status the manager records, the static current playlist, and the result
 * broadcasts that StartTest.recordManager captures into seen. run builds the action name from the
 * manager's prefix, always names the same file, optionally adds a maximum age, and pumps the host
 * so broadcasts arrive before the asserts.
 */
package com.dorrizo.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * File in the app's private storage that SAVE writes and LOAD reads.
     */
    private static final String FILE = "Audio547328_playlist.json";
    private final AppHost host = new AppHost();
    private final Audio547328_PlaylistManager manager = host.service(Audio547328_PlaylistManager.class);
    private final List<String> seen = StartTest.recordManager(host.app);

    private void run(final String action, final Long maxAge) {
        Intent intent = new Intent(Audio547328_PlaylistManager.getPrefix() + "action." + action);
        intent.putExtra("com.dorrizo.newsongs.PlaylistManager.extra.FILENAME", FILE);
        // A null maxAge leaves the extra out so the manager uses its own limit. The stale test
        // shows that a 25-hour-old file fails that limit.
        if (maxAge != null) {
            intent.putExtra("com.dorrizo.newsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        }
        // Called directly, so the work finishes on the test thread before pump delivers the
        // broadcasts.
        manager.onHandleIntent(intent);
        host.pump();
    }

    private PlaylistStatus status() {
        return Audio547328_PlaylistManager.getStatus(host.app);
    }

    @Test
    public void savedPlaylistLoadsBackWithItsSelectionAndOrder() {
        Playlist saved = PlaylistTest.playlist("p", "a", "b", "c");
        saved.setCurrentIndex(1);
        // A non-default index and shuffle order prove that LOAD restores them rather than
        // rebuilding them.
        saved.shuffleOrder = Arrays.asList(1, 2, 0);
        Audio547328_PlaylistManager.setCurrentPlaylist(saved);
        run("SAVE", null);
        assertEquals(PlaylistStatus.SAVED, status());

        // Cleared so the loaded playlist can only come from the file.
        Audio547328_PlaylistManager.setCurrentPlaylist(null);
        run("LOAD", null);
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio547328_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), seen);
    }

    @Test
    public void aFileOlderThanADayIsStale() throws Exception {
        Audio547328_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist("p", "a"));
        run("SAVE", null);
        // The save time follows the version number at the start of the file.
        try (RandomAccessFile file = new RandomAccessFile(host.app.getFileStreamPath(FILE), "rw")) {
            // Skips the 4-byte version and overwrites the 8-byte big-endian save time with a
            // moment 25 hours ago.
            file.seek(4);
            file.writeLong(System.currentTimeMillis() - Duration.ofHours(25).toMillis());
        }
        run("LOAD", null);
        assertEquals(PlaylistStatus.STALE, status());
        // With a max age of 0, the same backdated file loads as FRESH.
        run("LOAD", 0L);
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED"), seen);
    }

    @Test
    public void missingAndBrokenFilesAreNotLoaded() throws Exception {
        run("LOAD", null);
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
            // Five bytes cannot hold both the version and the 8-byte save time, so LOAD reports
            // ERROR_LOADING, not NOT_FOUND.
            out.write(new byte[]{0, 0, 0, 1, 7});
        }
        run("LOAD", null);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), seen);
    }

    @Test
    public void expandAndSaveWithoutAPlaylistEndInErrors() {
        Audio547328_PlaylistManager.setCurrentPlaylist(null);
        run("EXPAND", null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        run("SAVE", null);
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        // Both failures broadcast ERROR and leave the current playlist null.
        assertEquals(List.of("ERROR", "ERROR"), seen);
        assertNull(Audio547328_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void anExpandReachesAServiceWaitingForThePlaylistAndAnEarlierCancelEndsIt() {
        Intent expand = new Intent(Audio547328_PlaylistManager.getPrefix() + "action.EXPAND");
        String extra = "com.dorrizo.newsongs.PlaylistManager.extra.";
        expand.putExtra(extra + "FILES_RES_ID", R.array.Audio547328_track_files);
        expand.putExtra(extra + "TITLES_RES_ID", R.array.Audio547328_track_titles);
        expand.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio547328_track_descriptions);
        expand.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio547328_track_types);
        AudioService audio = host.service(AudioService.class);
        // A download-then-play request for a playlist that the service does not hold yet.
        audio.onStartCommand(new Intent("com.dorrizo.newsongs.audio.action.PLAY")
                .putExtra("com.dorrizo.newsongs.extra.PLAYLIST_ID", "id"), 0, 1);
        Audio547328_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist("p"));
        manager.onHandleIntent(expand);
        host.pump();
        assertEquals(PlaylistStatus.EXPANDED, status());
        // After EXPAND, the service holds the very object the manager made current, filled with
        // three items from the resource arrays.
        assertSame(Audio547328_PlaylistManager.getCurrentPlaylist(), audio.getPlaylist());
        assertEquals(3, audio.getPlaylist().items.size());

        seen.clear();
        // A CANCEL sent through onStartCommand before the next EXPAND makes that expand end as
        // CANCELLED_EXPANDING with a single ERROR broadcast.
        manager.onStartCommand(new Intent(Audio547328_PlaylistManager.getPrefix() + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expand);
        host.pump();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(List.of("ERROR"), seen);
    }
}
