/*
 * Checks the track info dialog from a row's context menu for assets, remote files and streams, and
 * checks that a failed fetch closes the progress dialog with a toast. Setup runs AsyncTasks on the
 * calling thread and serves a stream status page from a local HttpServer; tests change its body
 * and response code and read its hit count. startWith saves a playlist through the manager service
 * so that host.start loads it, and menu, choose and pick drive the context menu. The ringtone and
 * rotation tests reuse these helpers.
 */
package com.dorrizo.newsongs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    /**
     * Counts requests for the status page, so a test can tell whether the app asked again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads these while the test thread changes them.
     */
    private volatile int status = 200;
    /**
     * aStreamShowsItsStatusPage reads 12, 40, 100, 9 and 128 back as listeners, peak, maximum,
     * unique listeners and bitrate, and the text after them as the song.
     */
    private volatile String page = "<html><body>12,1,40,100,9,128,Band, The - Song</body></html>";
    private HttpServer server;
    private String base;

    /** Starts the app on a saved playlist of "title,location,type" tracks, as a later start loads it. */
    static Audio547328 startWith(final AppHost host, final String... tracks) {
        // setTracks is called once per track with one location, and the two-row tests show that
        // the calls add up rather than replace.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Saved");
        for (String track : tracks) {
            String[] t = track.split(","); // the title is the description too
            expander.setTracks(new String[]{t[1]}, t, t, new String[]{t[2]});
        }
        // The list is current only while the SAVE intent, handled directly on the service, writes
        // it to the playlist file. Clearing it afterwards makes host.start load from that file.
        Audio547328_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent save = new Intent(Audio547328_PlaylistManager.getPrefix() + "action.SAVE");
        save.putExtra("com.dorrizo.newsongs.PlaylistManager.extra.FILENAME", "Audio547328_playlist.json");
        host.service(Audio547328_PlaylistManager.class).onHandleIntent(save);
        Audio547328_PlaylistManager.setCurrentPlaylist(null);
        return host.start();
    }

    /** Long-presses a row and returns the context menu's list. */
    static ListView menu(final Audio547328 activity, final int row) {
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        // A long press shows the context menu as an AlertDialog, so its entries are the latest
        // dialog's ListView.
        assertTrue(list.getChildAt(row).performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Taps a context menu entry; false when the menu has no such entry. */
    static boolean choose(final AppHost host, final ListView menu, final int entry) {
        // Entries are compared by their shown text with the string resource. The first match is
        // clicked and the host pumped, so the entry's work is done on return.
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(host.app.getString(entry))) {
                shadowOf(menu).performItemClick(i);
                host.pump();
                return true;
            }
        }
        return false;
    }

    static boolean pick(final AppHost host, final Audio547328 activity, final int row, final int entry) {
        return choose(host, menu(activity, row), entry);
    }

    private Dialog trackInfo(final Audio547328 activity, final int row) {
        pick(host, activity, row, R.string.audio_context_menu_track_info);
        // pick has already pumped, so with tasks running inline the info dialog is the latest
        // dialog by now.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The text of a track info row, or null when the row is hidden. */
    private static String shown(final int id) {
        TextView text = ShadowDialog.getLatestDialog().findViewById(id);
        // Any visibility other than VISIBLE, including INVISIBLE, counts as hidden.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static DataSource asset(final Audio547328 activity, final String name) throws Exception {
        // Names each asset descriptor by its start offset, so metadata added under this key is
        // found when the app opens the same asset by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        return DataSource.toDataSource("asset@" + activity.getAssets().openFd(name).getStartOffset());
    }

    @Before
    public void setUp() throws Exception {
        // Tasks run where started; results still come through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clears the manager's static current playlist so the start does not reuse a list left by
        // another test.
        Audio547328_PlaylistManager.setCurrentPlaylist(null);
        // Port 0 lets the system choose a free port, which is read back into base for the track
        // locations.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The app asks each stream on this server for /7.html, and each request is counted. Paths
        // with no context, such as /song.ogg, get the server's own 404.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            // The length is sent first, so the body goes out with that Content-Length. Changing
            // status makes the same body a 404.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void anAssetShowsItsTags() throws Exception {
        Audio547328 activity = host.start();
        DataSource toneC = asset(activity, "tone_c.ogg");
        addMetadata(toneC, METADATA_KEY_ARTIST, "Artie");
        addMetadata(toneC, METADATA_KEY_ALBUM, "Tones");
        addMetadata(toneC, METADATA_KEY_YEAR, "2001");
        trackInfo(activity, 1);
        assertEquals("Tone C", shown(R.id.title_text));
        assertEquals("Artie", shown(R.id.artist_text));
        assertEquals("Tones", shown(R.id.album_text));
        assertEquals("2001", shown(R.id.year_text));
        // An asset has no status page, so the shoutcast row is hidden.
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void aRemoteFileShowsItsTags() {
        Audio547328 activity = startWith(host, "Remote," + base + "/song.ogg,remote");
        // Remote metadata is keyed by the URL string, with no descriptor transform.
        addMetadata(base + "/song.ogg", METADATA_KEY_ARTIST, "Remy");
        trackInfo(activity, 0);
        assertEquals("Remote", shown(R.id.title_text));
        assertEquals("Remy", shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void aStreamShowsItsStatusPage() {
        Audio547328 activity = startWith(host, "Radio," + base + "/;stream.mp3,stream");
        trackInfo(activity, 0);
        String nl = System.lineSeparator();
        // The title row holds the title, a blank line and the song from the page, joined with the
        // platform line separator.
        assertEquals("Radio" + nl + nl + "Band, The - Song", shown(R.id.title_text));
        assertEquals(String.join(nl, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), shown(R.id.shoutcast_text));
        assertNull(shown(R.id.artist_text));
    }

    @Test
    public void aStreamWithABadOrMissingStatusPageIsNotAskedAgain() {
        // Row 0's page has no figures and row 1's is a 404. Opening each dialog twice raises hits
        // by only one per row, so each stream's page is fetched once.
        Audio547328 activity = startWith(host, "Radio," + base + "/a,stream", "Radio B," + base + "/b,stream");
        page = "<html><body>Server is down</body></html>";
        for (int row = 0; row < 2; row++) {
            for (int time = 0; time < 2; time++) {
                trackInfo(activity, row).dismiss();
                assertEquals(row == 0 ? "Radio" : "Radio B", shown(R.id.title_text));
                assertNull(shown(R.id.shoutcast_text));
                assertEquals(row + 1, hits.get());
            }
            status = 404; // the second stream's server has no status page
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedOrReadClosesTheProgressWithAToast() throws Exception {
        Audio547328 activity = startWith(host, "Lost,lost.ogg,asset", "Tone A,tone_a.ogg,asset");
        // Row 0's file does not exist and row 1's retriever throws, so both fail.
        ShadowMediaMetadataRetriever.addException(asset(activity, "tone_a.ogg"), new IllegalArgumentException());
        for (int row = 0; row < 2; row++) {
            // Toasts are reset so each row's toast is checked on its own.
            ShadowToast.reset();
            pick(host, activity, row, R.string.audio_context_menu_track_info);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            // Removed by the activity (Robolectric's removeDialog only forgets it).
            assertNull(shadowOf(activity).getDialogById(3));
            assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        }
    }
}
