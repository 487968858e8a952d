/*
 * Checks the app's first and later starts. A first start shows the three tone rows and an idle
 * player, then expands the playlist and saves it to a file. A later start loads that file, and the
 * refresh menu item re-expands the list behind a spinner. recordManager, also used by other test
 * classes, logs the playlist manager's broadcasts so a test can assert their order; rowTitle reads
 * one row's title from the list.
 */
package com.dorrizo.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Records the playlist manager's broadcasts by their last name part. */
    static List<String> recordManager(final Context context) {
        // Receivers run on the main looper, so the list holds only broadcasts delivered by the
        // time it is read; callers pump the host before asserting.
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audio547328_PlaylistManager.getPrefix() + "broadcast." + name);
        }
        // Each category an intent carries must be in the filter for it to match, so adding
        // CATEGORY_DEFAULT lets intents carrying it through. Intents with no category match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context c, final Intent intent) {
                // Keeps what follows the last dot, so prefix + "broadcast.PLAYLIST_SAVED" is
                // logged as PLAYLIST_SAVED.
                seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        return seen;
    }

    static String rowTitle(final Audio547328 activity, final int row) {
        // The rows sit in the recycler's first child, so the row number is the child index within
        // it.
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void firstStartExpandsAndSavesTheListAndTheNextStartLoadsIt() {
        AppHost host = new AppHost();
        List<String> seen = recordManager(host.app);
        Audio547328 activity = host.start();

        assertEquals("New Songs", activity.getTitle().toString());
        assertEquals("Tone A", rowTitle(activity, 0));
        assertEquals("Tone C", rowTitle(activity, 1));
        assertEquals("Tone E", rowTitle(activity, 2));
        assertEquals(activity.getString(R.string.no_track),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // With no saved list, the first start expands one and saves it, in that order.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertTrue(activity.getFileStreamPath("Audio547328_playlist.json").exists());

        // Stopping saves the playlist once more.
        host.controller.pause().stop().destroy();
        host.pump();
        seen.clear();
        AppHost again = new AppHost();
        Audio547328 second = again.start();
        // The second start loads the saved file instead of expanding, then saves.
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);
        assertEquals("Tone E", rowTitle(second, 2));
    }

    @Test
    public void refreshReExpandsWithTheSpinnerAndRestartFollowsTheSavedStatus() {
        AppHost host = new AppHost();
        List<String> seen = recordManager(host.app);
        Audio547328 activity = host.start();
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshItem");
        seen.clear();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The spinner is set as the action view at once; pumping lets the expand finish and clears
        // it.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.pump();
        assertNull(refresh.getActionView());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);

        // SAVED: a restart loads the file, as it is younger than a day.
        seen.clear();
        // The stop gives the first save. The restart then gives the load and the save after it.
        host.controller.stop();
        host.pump();
        host.controller.restart().start();
        host.pump();
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);
    }
}
