/*
 * Drives the audio activity and its playback service under Robolectric by tapping rows, buttons
 * and menu items, then checks the service state, the on-screen labels and the broadcasts the
 * service sends. Each test first calls start. It registers durations for the track assets,
 * subscribes a local receiver that appends every state or error message to seen, clears the shared
 * current playlist and launches the app through the host. Every UI helper pumps the host after
 * acting, so the asserts that follow read settled state. tearDown resets the data-source registry
 * and the static playlist so that one test does not leak into the next.
 */
package com.dorrizo.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the two actions the receiver listens for, STATE_CHANGED and ERROR.
     */
    private static final String BROADCAST = "com.dorrizo.newsongs.broadcast.";
    private final AppHost host = new AppHost();
    /**
     * Ordered log of broadcasts: the state extra when present, otherwise the error message. Tests
     * compare it with whole expected lists, so an extra or a missing broadcast fails.
     */
    private final List<String> seen = new ArrayList<>();
    private Audio547328 activity;
    private AudioService service;

    /** Gives the host's MediaPlayer the durations (2, 3, 4 s) of the first tracks, then starts the app. */
    private void start(int playable) {
        // Turns an asset's descriptor into a key built from its offset, so the data source
        // registered below matches the one made when the app opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String[] names = {"tone_a.ogg", "tone_c.ogg", "tone_e.ogg"};
        // Only the first playable names get a MediaInfo, with durations 2000, 3000 and 4000 ms for
        // i = 0, 1 and 2. With start(2), tone_e gets none, and the error tests rely on that to
        // make it fail.
        for (int i = 0; i < playable; i++) {
            try (AssetFileDescriptor afd = host.app.getAssets().openFd(names[i])) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength()), new MediaInfo(2000 + 1000 * i, 0));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        // A filter matches an intent only if it lists every category the intent carries, so adding
        // the default category lets broadcasts that carry it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String state = i.getStringExtra("com.dorrizo.newsongs.extra.STATE");
                seen.add(state != null ? state : i.getStringExtra("com.dorrizo.newsongs.extra.ERROR_MESSAGE"));
            }
        }, filter);
        // Cleared so the app builds its own playlist instead of reusing one from an earlier test.
        Audio547328_PlaylistManager.setCurrentPlaylist(null);
        activity = host.start();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        DataSource.reset();
        Audio547328_PlaylistManager.setCurrentPlaylist(null);
    }

    private View row(int index) {
        // The recycler's first child holds the track rows, so index picks a row in list order.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private void tapRow(int index) {
        row(index).performClick();
        host.pump();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    private Playlist playing() {
        return service.getPlaylist();
    }

    /** The row drawn as the list's selection (highlighted), -1 for none. */
    private int selectedRow() {
        advance(20); // the next frame lays the rows out again
        for (int i = 0; i < 3; i++) {
            // Each row's background is a ColorDrawable that stays transparent unless the row is
            // selected. The first non-transparent row among the three tracks is returned.
            if (((ColorDrawable) row(i).getBackground()).getColor() != Color.TRANSPARENT) {
                return i;
            }
        }
        return -1;
    }

    private String sharedText() {
        // Consumes the next started activity, so each call checks a newly sent share intent.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysItAndTheTimeMoves() {
        start(3);
        tapRow(1);
        // A single tap broadcasts exactly Preparing and then Playing.
        assertEquals(List.of("Preparing", "Playing"), seen);
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The bar's max is the track length in ms. Row 1 is tone_c, registered at 3000 ms, so the
        // total label reads 0:03.
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        // 2100 ms of playback gives a position near 2100, which shows as 0:02 and gives a progress
        // of 2100 / 1000 = 2.
        advance(2100);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void pausePlaySeekAndStop() {
        start(3);
        tapRow(1);
        advance(1000);
        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        advance(1000);
        tap(R.id.play);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), seen);
        // The track played for 1000 ms, was paused, then idled for another 1000 ms. A position
        // still under 2000 shows that the paused second did not count.
        assertEquals(1, service.getPosition() / 1000); // resumed where it paused
        assertEquals("Tone C", text(R.id.track_title));

        // A drag to three quarters of the bar seeks the track there.
        SeekBar bar = activity.findViewById(R.id.seekbar);
        float y = bar.getHeight() / 2f;
        // x lies at 75% of the track area between the paddings. On the 3000 ms track that is 2250
        // ms, so position / 100 is 22 and the label shows 0:02.
        float x = bar.getPaddingLeft() + 0.75f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // The down, move and up events share one time and point, so the SeekBar sees one
            // complete drag made by the user.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        host.pump();
        assertEquals(22, service.getPosition() / 100);
        assertEquals("0:02", text(R.id.time_current));

        // Stop puts the play button back and resets the time label to 0:00.
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextMoveTheServiceOnlyWhileItPlaysThisPlaylist() {
        start(3);
        // Nothing is playing yet, so next only moves the list selection. Each press makes the
        // service broadcast Stopped again, and two presses leave row 1 selected.
        tap(R.id.next);
        tap(R.id.next);
        assertEquals(1, selectedRow());
        assertEquals(List.of("Stopped", "Stopped"), seen);
        tap(R.id.prev);
        assertEquals(0, selectedRow());

        // Once row 1 plays, next and prev move the service itself. Two prevs from row 2 land on
        // row 0, Tone A, and playback continues.
        tapRow(1);
        tap(R.id.next);
        assertEquals("Tone E", service.getNowPlayingText());
        assertEquals("Tone E", text(R.id.track_title));
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals("Tone A", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void atATracksEndTheServiceFollowsRepeatAndShuffle() {
        start(3);
        // Row 2 is the 4000 ms track. Advancing 4100 ms passes its end, and with repeat off the
        // service stops.
        tapRow(2);
        advance(4100);
        assertEquals(AudioService.State.Stopped, service.getState());
        menu(R.id.repeat_mode_all);
        tapRow(2);
        // With repeat all, the end of the last track wraps to Tone A.
        advance(4100);
        assertEquals("Tone A", text(R.id.track_title));
        menu(R.id.repeat_mode_single);
        // Under repeat single, 2000 ms more passes the end of the 2000 ms Tone A. The index stays
        // 0 and the position restarts below one second.
        advance(2000);
        assertEquals(0, playing().getCurrentIndex());
        assertEquals(0, service.getPosition() / 1000);
        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_on);
        // Row i lasts 2000 + 1000·i ms, so advancing 2100 + 1000·i passes the end of the first
        // shuffled track by 100 ms. For example, an order that starts with 1 advances 3100 ms and
        // should then play order[1].
        List<Integer> order = playing().shuffleOrder;
        tapRow(order.get(0));
        advance(2100 + 1000 * order.get(0));
        assertEquals(order.get(1), (Integer) playing().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void shuffleAndRepeatChoicesAreSavedShownAndReachTheService() {
        start(3);
        tapRow(0);
        // Preferences file in which the choices are stored as enum names under PLAYLIST_MODE and
        // REPEAT_MODE.
        SharedPreferences prefs = host.app.getSharedPreferences("com.dorrizo.newsongs.AudioActivity", 0);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // The filter before any tap serves as the shuffle-off baseline for the later comparisons.
        ColorFilter off = shuffle.getColorFilter();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing().shuffleMode);
        assertEquals(3, playing().shuffleOrder.size());
        menu(R.id.shuffle_mode_off);
        assertEquals(off, shuffle.getColorFilter());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing().shuffleMode);

        // From off, the repeat indicator goes to ONE_TRACK. From ALL_TRACKS it goes to OFF.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing().repeatMode);
        menu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing().repeatMode);
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, playing().repeatMode);
    }

    @Test
    public void shareSendsTheTitleTheRowOrTheNowPlayingText() {
        start(3);
        menu(R.id.share);
        // With nothing chosen, share sends the app's title.
        assertEquals("Listening to New Songs", sharedText());
        row(1).performLongClick();
        host.pump();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int share = 0;
        // Finds the Share entry by its label rather than by a fixed position in the long-press
        // menu.
        while (!"Share".equals(items.getAdapter().getItem(share).toString())) {
            share++;
        }
        shadowOf(items).performItemClick(share);
        host.pump();
        // The long-pressed row's title is shared without playing it. Once row 0 plays, the menu
        // share uses the now-playing text.
        assertEquals("Listening to Tone C", sharedText());
        tapRow(0);
        menu(R.id.share);
        assertEquals("Listening to Tone A", sharedText());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheErrorInTheTitle() {
        // start(2) leaves tone_e without media info, so playing row 2 fails.
        start(2);
        tapRow(2);
        // The last broadcast is the error message, and the same text replaces the title.
        assertEquals("Unable to play Tone E", seen.get(seen.size() - 1));
        assertEquals("Unable to play Tone E", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /** The service tries a failing track three times, then reports Stopped with nothing prepared. */
    @Test
    public void afterAnErrorTheServiceReportsStoppedAndPlaysTheNextRequest() {
        start(2);
        tapRow(2);
        // Three Preparing attempts come before Stopped and the error. With nothing prepared, the
        // duration and position are -1.
        assertEquals(List.of("Preparing", "Preparing", "Preparing", "Stopped", "Unable to play Tone E"), seen);
        assertEquals(AudioService.State.Stopped, playing().playerState);
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getPosition());
        // After the error, a new request plays normally.
        tapRow(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone C", text(R.id.track_title));
    }

    @Test
    public void theSameTrackResumesWhilePausedAndAnyOtherRequestRestarts() {
        start(3);
        tapRow(1);
        advance(1000);
        tap(R.id.pause);
        // Tapping the paused track resumes it at one second instead of restarting it.
        tapRow(1);
        assertEquals(1, service.getPosition() / 1000);
        tap(R.id.pause);
        // A different row goes through Preparing again, and play after stop starts from position
        // 0.
        tapRow(0);
        assertEquals("Tone A", service.getNowPlayingText());
        advance(1000);
        menu(R.id.stop);
        tap(R.id.play);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Paused", "Preparing", "Playing",
                "Stopped", "Preparing", "Playing"), seen);
        assertEquals(0, service.getPosition() / 1000);
    }

    @Test
    public void midListOffGoesOnAManualNextLeavesARepeatAndShuffleEndsOrWrapsByItsOrder() {
        start(3);
        // With repeat off in mid-list, the end of the 2000 ms Tone A moves on to Tone C.
        tapRow(0);
        advance(2100);
        assertEquals("Tone C", service.getNowPlayingText());
        menu(R.id.repeat_mode_single);
        // A manual next under repeat single still leaves the current track.
        tap(R.id.next);
        assertEquals("Tone E", service.getNowPlayingText());
        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_on);
        List<Integer> order = playing().shuffleOrder;
        // The last track in the shuffle order: passing its end stops playback with repeat off, and
        // wraps to order[0] with repeat all.
        int last = order.get(2);
        tapRow(last);
        advance(2100 + 1000 * last);
        assertEquals(AudioService.State.Stopped, service.getState());
        menu(R.id.repeat_mode_all);
        tapRow(last);
        advance(2100 + 1000 * last);
        assertEquals(order.get(0), (Integer) playing().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
    }
}
