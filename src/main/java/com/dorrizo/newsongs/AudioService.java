package com.dorrizo.newsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of the playlist it is given with a MediaPlayer. The activity binds it through
 * a LocalBinder and drives it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; state,
 * seek position, now-playing text and errors go back as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Playback states; the names travel in the STATE extra of STATE_CHANGED. */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.dorrizo.newsongs.audio.action.";
    private static final String EXTRA_PREFIX = "com.dorrizo.newsongs.extra.";
    private static final String BROADCAST_PREFIX = "com.dorrizo.newsongs.broadcast.";
    /** A track that fails is tried this many more times before the error broadcast. */
    private static final int MAX_RETRIES = 2;

    /** The running instance, for the static playlist hooks. */
    private static volatile AudioService instance;

    /** Failed attempts on the current track; the activity resets it before each request. */
    public int retryCount;
    private boolean autoResume;
    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private volatile State state = State.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private int playerType;
    /** A download-then-play request waiting for its playlist to be loaded. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    /** The bind intent (action START) only binds. */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                if (playlist != null && playlist.previous()) {
                    startOrSelect();
                }
            } else if (getNextAction().equals(action)) {
                if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
                    startOrSelect();
                }
            }
        }
        return START_NOT_STICKY;
    }

    /** A stopped service only moves the selection; reporting the state again redraws the list. */
    private void startOrSelect() {
        if (state == State.Stopped) {
            setState(State.Stopped);
        } else {
            startCurrent(null);
        }
    }

    /**
     * A PLAY intent that names a playlist (download, then play) waits for that playlist when the
     * service holds another one, and sends the load intent it carries.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = title;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        playTrack(index, title);
    }

    /** Resumes the paused track when it is the one asked for, else starts the track. */
    private void playTrack(int index, String title) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        if (state == State.Paused && player != null && playlist.isCurrentIndex(index)
                && AudioItem.same(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            startCurrent(title);
        }
    }

    /** Prepares the playlist's current item; the title, when given, is the now-playing text. */
    private void startCurrent(String title) {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(State.Stopped);
            return;
        }
        nowPlayingText = title != null && !title.isEmpty() ? title : currentItem.title;
        setState(State.Preparing);
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(currentItem.assetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A downloaded copy is played from the cache, anything else by its URL
                AudioCacheMap cache = AudioCacheService.getRegisteredMap("audio_cache.dat");
                if (cache != null && cache.isCached(currentItem.uri)) {
                    player.setDataSource(cache.getPath(currentItem.uri));
                } else {
                    player.setDataSource(currentItem.uri);
                }
            }
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        if (state == State.Playing && player != null) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        retryCount = 0;
        mp.start();
        setState(State.Playing);
    }

    /** The playlist's repeat and shuffle modes pick the next track, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.Trigger.AUTOMATIC)) {
            startCurrent(null);
        } else {
            stop();
        }
    }

    /** Retries the track a few times, then stops and reports the error. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            startCurrent(nowPlayingText);
            return true;
        }
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, nowPlayingText));
        broadcastManager.sendBroadcast(intent);
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Called on the playlist manager's worker thread with a freshly loaded playlist. A waiting
     * download-then-play request with the same id adopts it and plays.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        adoptPending(playlist);
    }

    /** Called on the manager's worker thread with the playlist object that was expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        adoptPending(playlist);
    }

    private static void adoptPending(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null || loaded.id == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.playTrack(service.pendingIndex, service.pendingTitle);
                }
            }
        });
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isStreaming() {
        return currentItem != null && currentItem.type.isStream();
    }

    State getState() {
        return state;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Duration of the prepared track in ms, -1 when unknown. */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Playback position in ms, -1 when unknown. */
    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
