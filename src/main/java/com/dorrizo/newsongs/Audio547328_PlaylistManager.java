/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught in onStartCommand on the main thread. Each request records its
 * progress through setStatus, which writes both the status field and shared preferences, so other
 * components can query it with the static getStatus, isLoading, isExpanding and isSaving helpers.
 * The outcome is then reported through a local broadcast. The static currentPlaylist is the shared
 * state: a successful load or expand replaces it, and save writes it out. Cancellation works
 * through flags that onHandleIntent checks after each long step.
 */
package com.dorrizo.newsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the current playlist.
 * The results are reported to the activity through local broadcasts, and the
 * last status is also kept in the shared preferences.
 * 
 * Handled actions: load, expand, save and cancel.
 */
public class Audio547328_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix; getPrefix exposes it to code that
     * needs to match these names.
     */
    private final static String PREFIX = "com.dorrizo.newsongs.Audio547328.PlaylistManager.";
    // Name of the preferences file holding the last status.
    private final static String PREFERENCES_NAME = "com.dorrizo.newsongs.Audio547328.PlaylistManager";
    // Actions to load, expand, save or cancel a current playlist.
    private final static String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL_PROCESSING = PREFIX + "action.CANCEL";
    // Parameter extras for the different actions.
    private final static String EXTRA_FILENAME = "com.dorrizo.newsongs.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.dorrizo.newsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = "com.dorrizo.newsongs.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.dorrizo.newsongs.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dorrizo.newsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.dorrizo.newsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dorrizo.newsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Extras sent with the result broadcasts.
    private final static String EXTRA_PLAYLIST_ID = "com.dorrizo.newsongs.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_STATUS = "com.dorrizo.newsongs.PlaylistManager.extra.STATUS";
    // These are the broadcast actions that can be identified by the activity to be notified about
    // changes to the playlist.
    public final static String BROADCAST_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";
    public final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    // Current playlist and status
    private static Playlist currentPlaylist = null;
    // Last status set by this service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Sends the result broadcasts to the activity.
    private LocalBroadcastManager broadcaster;
    // Set by the cancel action in onStartCommand.
    private volatile boolean cancelled;

    /**
     * Expander of the current playlist, kept so that it can be cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Loader or saver of the playlist file, kept so that it can be cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio547328_PlaylistManager() {
        super("Audio547328_PlaylistManager");
    }

	/**
	 * Builds a load request for this service. Because the max age is 0, loadPlaylist accepts the
	 * file however old it is: maxAge <= 0 skips the age test entirely.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(
                Audio547328_PlaylistManager.ACTION_LOAD_PLAYLIST,
                null,
                context,
                Audio547328_PlaylistManager.class);
        intent.putExtra(Audio547328_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio547328_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	/**
	 * The new PlaylistFile is stored in the field before reading, so onStartCommand or onDestroy
	 * can cancel it while the read runs. A playlist is returned only when the read was neither
	 * cancelled nor FAILED and the file is young enough. Otherwise null is returned, and the
	 * status says why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING after a cancel or a
	 * failure without an exception.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
	    playlistFile = new Playlist.PlaylistFile();
	    Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // The age is measured from when loading began, not from when it ended.
                final long startTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled()
                 && playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
                    final long fileAge = startTime - playlistFile.timestamp;
                    // Example: with maxAge one day, a file stamped 1000 ms before startTime has
                    // age 1000 and is FRESH. A file stamped after startTime has a negative age and
                    // is STALE. With maxAge 0, both are accepted.
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        playlist = new Playlist(playlistFile, this); 
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass; in
                // the other order a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so any context, such as the activity, can check
	 * progress without a reference to the service. It returns UNKNOWN when nothing has been stored
	 * yet. Enum valueOf throws IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                Audio547328_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
	}
	
	public static String getPrefix() {
	    return Audio547328_PlaylistManager.PREFIX;
	}
	
	/**
	 * The field is static, so the playlist set here is what later expand and save requests use,
	 * even in a new service instance.
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
	    Audio547328_PlaylistManager.currentPlaylist = currentPlaylist; 
	}
	
	/**
	 * Writes the playlist to a private app file. A null playlist, or a null or empty filename,
	 * skips straight to ERROR_SAVING and an error broadcast. On success the status becomes SAVED,
	 * the file name is broadcast, and the method returns early. An IOException from opening,
	 * writing, flushing or closing also ends in ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
                return;
            try {
                // The state goes RUNNING, then FINISHED or FAILED. onDestroy reads these states,
                // but it never cancels while the status is SAVING, so a save in progress runs to
                // the end.
                playlistFile.state = Playlist.PlaylistFile.State.RUNNING;
                DataOutputStream out = null;
                try {
                    // MODE_PRIVATE replaces any existing file of that name.
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    playlistFile.write(out);
                    playlistFile.state = Playlist.PlaylistFile.State.FINISHED;
                }
                catch (final IOException e) {
                    playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                    // Rethrowing skips the SAVED broadcast and sends control, through the finally
                    // block, to the outer catch and the error path.
                    throw e;
                }
                finally {
                    // Flush and close run even after a failed write, and close runs even when flush
                    // throws; an exception from either also reaches the outer catch.
                    if (out != null) {
                        try {
                            out.flush();
                        }
                        finally {
                            out.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(Audio547328_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio547328_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so once this returns, getStatus called from another component
	 * already sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
	    this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences(
                Audio547328_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();
            if (sharedPreferenceEditor != null) { 
                sharedPreferenceEditor.putString("STATUS", status.name());
                sharedPreferenceEditor.commit();
            }
        }
	}
	
    /**
     * The filename and playlist id extras are added only when non-null, so a receiver cannot rely
     * on either being present. The status extra is always present.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio547328_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add the status, which must have been set, so that it can be read later.
        intent.putExtra(Audio547328_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(Audio547328_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Audio547328_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
	}

	/**
	 * Null until a load or expand has succeeded or setCurrentPlaylist has been called.
	 */
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}

    static boolean isExpanding(final ContextWrapper context) {
        return Audio547328_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }
	
    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = Audio547328_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, so during an expansion both isLoading and isSaving return
     * true.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = Audio547328_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Every result broadcast goes through this broadcaster, which is created before any
        // onHandleIntent call.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Cancels unfinished work, but leaves a running file operation alone while
     * the status is saving.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
         && playlistFile != null
         && (playlistFile.state == Playlist.PlaylistFile.State.IDLE
          || playlistFile.state == Playlist.PlaylistFile.State.RUNNING))
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        // Only an expander that is IDLE or RUNNING is cancelled; a finished one is left as it is.
        if (expander != null
         && (expander.state == Playlist.PlaylistExpander.State.IDLE
          || expander.state == Playlist.PlaylistExpander.State.RUNNING))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored and changes no status.
        if (intent == null)
            return;
        final String action = intent.getAction();
        
        if (Audio547328_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Audio547328_PlaylistManager.EXTRA_FILENAME);
            // Without the extra, the default max age is one day; createLoadIntent always sends 0
            // instead.
            final long maxAge = intent.getLongExtra(Audio547328_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
           
            // A missing or empty filename reads nothing and reports ERROR_LOADING.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // Load the named playlist file.
            final Playlist newPlaylist = loadPlaylist(filename, maxAge);
            // Cancellation is tested before the null result, so a cancelled load is reported as
            // CANCELLED_LOADING rather than NOT_LOADED. The expander test also catches an expander
            // that an earlier expand request left cancelled.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                          || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (newPlaylist == null) {
                final Intent broadcastMessage = new Intent();
                broadcastMessage.setAction(Audio547328_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart;
                // after a read that failed without an exception it is still LOADING.
                broadcastMessage.putExtra(Audio547328_PlaylistManager.EXTRA_STATUS, status.name());
                broadcastMessage.putExtra(Audio547328_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastMessage);
            }
            else {
                final Intent broadcastMessage = new Intent();
                broadcastMessage.setAction(Audio547328_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                // Add the file name and playlist id so that they can be read later.
                currentPlaylist = newPlaylist;
                broadcastMessage.putExtra(Audio547328_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastMessage.putExtra(Audio547328_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcaster.sendBroadcast(broadcastMessage);
            }
        } else if (Audio547328_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The old playlist and its id are captured before currentPlaylist can be replaced, so
            // error broadcasts name the playlist that was being expanded.
            final Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = oldPlaylist.id;
            Playlist newPlaylist = null;
            // Retrieve the intent action's parameters.
            final int filesResId = intent.getIntExtra(Audio547328_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(Audio547328_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(Audio547328_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(Audio547328_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(Audio547328_PlaylistManager.EXTRA_FILENAME);
            // Saving needs the flag and a filename other than "". A null filename passes this
            // test, but savePlaylist then rejects it with ERROR_SAVING after the EXPANDED
            // broadcast.
            final boolean save = !"".equals(filename) && intent.getBooleanExtra(Audio547328_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

            // Expand the current playlist unless the expansion was cancelled.
            if (cancelled) {
                // A cancel that arrived before this point stops the request without building a new
                // playlist.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            }
            else if (oldPlaylist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The expander is stored in the field before expand runs, so onStartCommand
                    // and onDestroy can cancel it while it runs.
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The shuffle order and the selected track are carried over so that
                        // playback continues where it was.
                        expander.shuffleOrder = oldPlaylist.shuffleOrder;
                        expander.selection = oldPlaylist.selection;
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // This test comes before newPlaylist is used, so a cancelled expansion never reaches
            // AudioService or currentPlaylist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist; currentPlaylist is switched to it
                // afterwards.
                AudioService.onPlaylistExpanded(newPlaylist);
                
                final Intent broadcastMessage = new Intent();
                broadcastMessage.setAction(Audio547328_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                
                // Add the playlist id so that it can be read later.
                currentPlaylist = newPlaylist;
                broadcastMessage.putExtra(Audio547328_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcaster.sendBroadcast(broadcastMessage);
                // Receivers first get EXPANDED, then either SAVED or an error from savePlaylist.
                if (save) {
                    savePlaylist(newPlaylist, filename);
                }
            }
            else {
                // Reached when expand returned no playlist, or when getResources returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (Audio547328_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
            // savePlaylist sets SAVING again. It reports ERROR_SAVING if currentPlaylist is still
            // null or the filename is missing.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(Audio547328_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (Audio547328_PlaylistManager.ACTION_CANCEL_PROCESSING.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, before the intent is
     * queued for onHandleIntent: marks the service as cancelled, cancels the
     * running file operation and expansion and stops the service.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread; the
        // volatile fields let the worker see these writes at its next check. The cancel intent is
        // still passed to super and queued, where onHandleIntent ignores it.
        if (intent != null && Audio547328_PlaylistManager.ACTION_CANCEL_PROCESSING.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service leads to onDestroy, which cancels whatever file operation or
            // expander is still IDLE or RUNNING.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
