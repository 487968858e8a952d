package com.dorrizo.newsongs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio tracks with the current selection and the shuffle and repeat modes
 * that decide which track comes next.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    /** Who asks for the next track: the user, or the player at the end of a track. */
    public enum Trigger { MANUAL, AUTOMATIC }

    String id;
    String name;
    String source;
    /** Asset folder of the tracks; null when they lie at the top of the assets. */
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    UpdateMode updateMode = UpdateMode.AUTOMATIC;
    AudioService.State playerState = AudioService.State.Stopped;
    List<AudioItem> items = new ArrayList<>();
    /** Permutation of the item indexes played in shuffle mode; null until shuffle() runs. */
    List<Integer> shuffleOrder;
    /** Index of the current track, -1 for none. */
    int selection = -1;

    private Playlist() {
    }

    /** Builds the playlist that a playlist file has loaded. */
    Playlist(final PlaylistFile file, final Context context) {
        this(file.playlist);
    }

    private Playlist(final Playlist other) {
        id = other.id;
        name = other.name;
        source = other.source;
        folder = other.folder;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        updateMode = other.updateMode;
        items = new ArrayList<>(other.items);
        shuffleOrder = other.shuffleOrder == null ? null : new ArrayList<>(other.shuffleOrder);
        selection = isValidIndex(other.selection) ? other.selection : -1;
    }

    /** True when the playlist is built by Audio547328_PlaylistManager rather than at once. */
    static boolean isExpandable(final Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** Marks the start of a synchronisation of two playlists; nothing is deferred during it. */
    static void beginUpdate() {
    }

    /** True if other has the same name and holds every track of this playlist. */
    boolean matches(final Playlist other) {
        return other != null && ObjectUtils.equal(name, other.name) && other.items.containsAll(items);
    }

    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < items.size(); index++) {
            order.add(index);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    int getCurrentIndex() {
        return selection;
    }

    void setCurrentIndex(final int index) {
        selection = index;
    }

    boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(final int index) {
        return isValidIndex(index) && index == selection;
    }

    AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(selection);
    }

    String getUri(final int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    int size() {
        return items.size();
    }

    /** Play order: the shuffle order in shuffle mode, otherwise the list order. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < items.size(); index++) {
            order.add(index);
        }
        return order;
    }

    /** Steps back one track; before the first it wraps only when repeating all tracks. */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(selection) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
        }
        selection = order.get(position);
        return true;
    }

    /**
     * Steps on one track. At the end of a track a repeated track stays; after the last track the
     * list wraps when repeating all tracks or when the user asks, and otherwise ends (false).
     */
    boolean next(final Trigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(selection)) {
            return true;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(selection) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS && trigger == Trigger.AUTOMATIC) {
                return false;
            }
            position = 0;
        }
        selection = order.get(position);
        return true;
    }

    /** Builds playlists from the four parallel track arrays. */
    static class PlaylistExpander {
        enum State { IDLE, RUNNING, READY }

        String id;
        String name;
        volatile State state = State.IDLE;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClass;
        /** Carried over from an older playlist, so playback goes on where it was. */
        List<Integer> shuffleOrder;
        int selection = -1;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;

        PlaylistExpander(final Context context) {
        }

        PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per entry of the arrays; a missing title, description or type is "". */
        PlaylistExpander setTracks(final String[] files, final String[] titles, final String[] descriptions,
                                   final String[] types) {
            for (int index = 0; index < files.length && !cancelled; index++) {
                items.add(new AudioItem(entry(titles, index), entry(descriptions, index), files[index],
                        AudioItem.Type.fromString(entry(types, index))));
            }
            return this;
        }

        private static String entry(final String[] values, final int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        /** Fills the builder from the track arrays; may run on a worker thread while cancel() is called. */
        PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                                final String[] trackTypes) {
            state = State.RUNNING;
            setTracks(files, titles, descriptions, trackTypes);
            state = State.READY;
            return this;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : name;
            playlist.name = name;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            if (shuffleOrder != null && shuffleOrder.size() == items.size()) {
                playlist.shuffleOrder = new ArrayList<>(shuffleOrder);
            }
            playlist.selection = playlist.isValidIndex(selection) ? selection : -1;
            return playlist;
        }
    }

    /** Loads and saves a playlist in a binary file in the app's private storage. */
    static class PlaylistFile {
        enum State { IDLE, RUNNING, FINISHED, FAILED, CANCELLED }

        private static final int VERSION = 1;

        volatile State state = State.IDLE;
        /** Save time of the file, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Reads the file; a missing file throws FileNotFoundException, a broken one IOException. */
        void load(final Context context, final String filename) throws IOException {
            state = State.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                if (in.readInt() != VERSION) {
                    throw new IOException("Unknown playlist file version");
                }
                timestamp = in.readLong();
                Playlist loaded = new Playlist();
                loaded.id = readString(in);
                loaded.name = readString(in);
                loaded.source = readString(in);
                loaded.folder = readString(in);
                loaded.shuffleMode = ShuffleMode.valueOf(in.readUTF());
                loaded.repeatMode = RepeatMode.valueOf(in.readUTF());
                loaded.updateMode = UpdateMode.valueOf(in.readUTF());
                int count = in.readInt();
                for (int index = 0; index < count && !isCancelled(); index++) {
                    AudioItem item = new AudioItem(readString(in), readString(in), readString(in),
                            AudioItem.Type.valueOf(in.readUTF()));
                    item.trackTitle = readString(in);
                    item.artist = readString(in);
                    item.album = readString(in);
                    loaded.items.add(item);
                }
                if (isCancelled()) {
                    return;
                }
                int orderSize = in.readInt();
                if (orderSize >= 0) {
                    loaded.shuffleOrder = new ArrayList<>();
                    for (int index = 0; index < orderSize; index++) {
                        loaded.shuffleOrder.add(in.readInt());
                    }
                }
                loaded.selection = in.readInt();
                playlist = loaded;
                state = State.FINISHED;
            } catch (IOException | IllegalArgumentException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        void write(final DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeInt(VERSION);
            out.writeLong(timestamp);
            writeString(out, playlist.id);
            writeString(out, playlist.name);
            writeString(out, playlist.source);
            writeString(out, playlist.folder);
            out.writeUTF(playlist.shuffleMode.name());
            out.writeUTF(playlist.repeatMode.name());
            out.writeUTF(playlist.updateMode.name());
            out.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items) {
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.uri);
                out.writeUTF(item.type.name());
                writeString(out, item.trackTitle);
                writeString(out, item.artist);
                writeString(out, item.album);
            }
            out.writeInt(playlist.shuffleOrder == null ? -1 : playlist.shuffleOrder.size());
            if (playlist.shuffleOrder != null) {
                for (int index : playlist.shuffleOrder) {
                    out.writeInt(index);
                }
            }
            out.writeInt(playlist.selection);
        }

        private static void writeString(final DataOutputStream out, final String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(final DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }
}
