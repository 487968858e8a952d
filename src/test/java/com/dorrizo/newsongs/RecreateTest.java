package com.dorrizo.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecreateTest {

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /**
     * Rotates the screen. Robolectric's showDialog keeps its dialogs apart from the ones the framework
     * saves, so the dialog that was up is shown again here, as the framework's restore of managed
     * dialogs does right after onStart, before the manager and the services answer.
     */
    static Audio547328 rotate(final AppHost host) {
        ShadowActivity old = shadowOf(host.activity());
        Integer id = old.getLastShownDialogId();
        boolean showing = id != null && old.getDialogById(id).isShowing();
        host.controller.recreate();
        if (showing) {
            host.activity().showDialog(id);
        }
        return host.activity();
    }

    static String text(final Object owner, final int id) {
        TextView view = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((Audio547328) owner).findViewById(id);
        return view.getText().toString();
    }

    static Dialog trackInfo(final AppHost host, final Audio547328 a) throws InterruptedException {
        for (int i = 0; i < 300 && a.trackInfoTask != null; i++) {
            Thread.sleep(10);
            host.pump();
        }
        Dialog dialog = shadowOf(a).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals("Tone C", text(dialog, R.id.title_text));
        assertEquals("Artie", text(dialog, R.id.artist_text));
        assertEquals("A short tone in C, three seconds long.", text(dialog, R.id.description_text));
        return dialog;
    }

    @Test
    @Config(qualifiers = "w320dp-h200dp") // low enough for the track info to scroll
    public void rotationKeepsStatusTrackInfoAndSpinnerAndReloadsThePlaylist() throws Exception {
        AppHost host = new AppHost();
        Audio547328 a = host.start();
        DataSource.setFileDescriptorTransform((fd, off) -> "asset@" + off);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + a.getAssets().openFd("tone_c.ogg").getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artie");
        a.onItemClick(2); // the player knows no tone_e, so the status shows an error
        host.pump();
        assertEquals("Unable to play Tone E", text(a, R.id.track_title));
        List<String> seen = StartTest.recordManager(host.app);

        // Track info asked for and still being fetched: the new instance asks again.
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        a.onContextItemSelected(info);
        Audio547328 b = rotate(host);
        host.pump();
        assertEquals("Unable to play Tone E", text(b, R.id.track_title));
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);
        assertEquals("Tone A", StartTest.rowTitle(b, 0));
        ScrollView scroll = trackInfo(host, b).findViewById(R.id.scrollview);

        // The shown dialog comes back with its fields and scroll position.
        scroll.scrollTo(0, 60);
        Audio547328 c = rotate(host);
        host.pump();
        assertEquals(60, ((ScrollView) trackInfo(host, c).findViewById(R.id.scrollview)).getScrollY());

        // A rotation while the manager expands the list keeps the spinner until the expand is done.
        c.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.app.getSharedPreferences("com.dorrizo.newsongs.Audio547328.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit(); // the manager's first step, which the host runs on pump
        Audio547328 d = rotate(host);
        MenuItem refresh = ReflectionHelpers.getField(d, "refreshItem");
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.pump();
        assertNull(refresh.getActionView());
    }
}
