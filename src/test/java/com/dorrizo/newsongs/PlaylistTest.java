/*
 * Checks Playlist's indexing, its next and previous moves under each repeat and shuffle mode, and
 * matches, on lists built by the helper below. Each test builds its own list and sets the index
 * and the modes directly through setters and fields. It then asserts the index after each move, so
 * later asserts depend on the moves made before them in the same test.
 */
package com.dorrizo.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Passes the same names as locations, titles and descriptions, each typed "asset", so a
     * track's uri is the string given; the first test reads index 1 back as "b".
     */
    static Playlist playlist(final String name, final String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", name);
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        return expander.setTracks(files, files, files, types).build();
    }

    @Test
    public void indexesOutsideTheListGiveNoItem() {
        Playlist list = playlist("p", "a", "b");
        // Index 2 is one past the end of a two-track list and -1 is before it, and both give null.
        // A fresh list has no current item yet.
        assertNull(list.getItem(2));
        assertNull(list.getItem(-1));
        assertNull(list.getCurrentItem());
        list.setCurrentIndex(1);
        assertEquals("b", list.getCurrentItem().uri);
        assertTrue(list.isCurrentIndex(1));
        assertFalse(list.isCurrentIndex(0));
    }

    @Test
    public void nextFollowsTheRepeatModeAtTheEnd() {
        Playlist list = playlist("p", "a", "b", "c");
        // From a fresh list, the first manual next lands on index 0.
        assertTrue(list.next(Playlist.Trigger.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // At the last track with the default repeat mode, an automatic next returns false and
        // stays at 2, while a manual next wraps to 0.
        assertFalse(list.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.next(Playlist.Trigger.MANUAL));
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, an automatic next keeps index 0, but a manual one still advances it from
        // 0 to 1.
        assertTrue(list.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.next(Playlist.Trigger.MANUAL));
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // With ALL_TRACKS, even an automatic next from the last index, 2, wraps to 0.
        assertTrue(list.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void previousWrapsOnlyWhenRepeatingAll() {
        Playlist list = playlist("p", "a", "b", "c");
        list.setCurrentIndex(0);
        // At index 0, previous stays put by default; only under ALL_TRACKS does it wrap to the
        // last index, 2.
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.previous();
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist list = playlist("p", "a", "b", "c");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order lists indexes in play order: from 2, next takes the entry after 2, which is 0,
        // then 1, and previous walks back to 0.
        list.shuffleOrder = Arrays.asList(2, 0, 1);
        list.setCurrentIndex(2);
        list.next(Playlist.Trigger.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.next(Playlist.Trigger.MANUAL);
        assertEquals(1, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        // shuffle is only checked to hold each of the three indexes once, not any set order.
        list.shuffle();
        assertEquals(3, list.shuffleOrder.size());
        assertTrue(list.shuffleOrder.containsAll(Arrays.asList(0, 1, 2)));
    }

    @Test
    public void matchesNeedsTheSameNameAndEveryTrack() {
        Playlist list = playlist("p", "a", "b");
        // A list matches another with the same name that holds all of its tracks, even in another
        // order and with extras. Null, another name or a missing track gives false.
        assertFalse(list.matches(null));
        assertTrue(list.matches(playlist("p", "b", "a", "c")));
        assertFalse(list.matches(playlist("q", "a", "b")));
        assertFalse(list.matches(playlist("p", "a")));
    }
}
