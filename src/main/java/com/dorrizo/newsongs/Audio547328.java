/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * download state through a bound AudioCacheService, and loading, expanding and saving through the
 * Audio547328_PlaylistManager service. The playlist field is the shared hub: it is either built
 * directly from string-array resources or taken from the manager's static current playlist when a
 * local broadcast arrives. It is then synchronized with the service's playlist and pushed into the
 * adapter. onStart binds both services and registers three receivers; onStop saves, cancels the
 * cache sync, unbinds and unregisters. Context menu commands cover playback, downloads, sharing,
 * track info dialogs and setting a track as a system sound after permission checks.
 */
package com.dorrizo.newsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own listener for three roles: control-button clicks routed by view id, row
 * clicks, and row context menus. restorePlaylistView passes this instance to PlaylistAdapter for
 * all of them.
 */
public class Audio547328 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Reported as the analytics activity type; getEventPrefix lowercases it, so the prefix it
     * builds is "audio_event".
     */
    private final static String ACTIVITY_TYPE = "Audio";

    /** Number of milliseconds - 24 hours */
    private static final long VALIDITY_MILLISECONDS = DateUtils.DAY_IN_MILLIS;

    /** Name of the playlist handled by this activity. */
    private static final String playlistName = "playlist_989642_850642_547328";

    /** Playlist handled by this activity */
    private Playlist playlist;

    /**
     * Assigned once in onCreate. playTrackAt, onClick and the receivers call
     * recyclerView.getAdapter() directly, so they expect onCreate to have run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Used only to save and restore the scroll position; savePlaylistState and restorePlaylistView
     * skip the scroll work while it is null.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up again on every refreshPlaybackUi call and set to null in onStop. progressUpdater
     * checks for null, so its one-second loop ends after onStop until a later refresh finds the
     * view again.
     */
    private SeekBar seekBar;
    /**
     * Cached lazily by setCurrentTimeText. The blink timer toggles this view's visibility, so
     * blinking has no effect until the first time text has been set.
     */
    private TextView currentTimeView;
    /**
     * Cached lazily by setTotalTimeText the first time a total time is shown.
     */
    private TextView totalTimeView;
    /**
     * Cached lazily by setTitleText. playTrackAt and onStop set it back to null, and
     * refreshPlaybackUi treats a null titleView as a signal to overwrite the title with the
     * service's now-playing text.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirrors the last title written by setTitleText, even when the view is missing. It is saved
     * as "StatusText" and restored in onCreate, and several handlers compare it with
     * R.string.no_track before replacing the title.
     */
    private String statusText;      // text for the label
    /**
     * Result of Playlist.isExpandable. When true, the playlist comes from the manager service
     * instead of being built in onCreate. It also gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshItem stays null, so
     * startRefreshAnimation can only record a pending request.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation is requested before the options menu exists.
     * onCreateOptionsMenu starts the animation once refreshItem is available; the value is also
     * saved across recreation.
     */
    private boolean startProgressWhenReady;

    /** True while the activity is being retained for a configuration change. */
    private boolean retainingInstance;

    /** Index into array of activity class names */
    int activityClassIndex = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        // The localized title is used both for analytics and by onItemClick and other handlers
        // that report events.
        return getString(R.string.Audio547328_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Returns the constant "Audio", which getEventPrefix also builds on.
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False leaves the window color to the toolbar swatch callback, onToolbarSwatchReady.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same string array that onCreate scans to find activityClassIndex. Its entries are
        // class names relative to the package.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // This activity lists tracks and is not a detail screen.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // The toolbar must be enabled, because onCreate sets its title and onToolbarSwatchReady
        // colors the controls to match it.
        return true;
    }

    /**
     * One NavigationHelper is shared by every instance of this activity because the field is
     * static.
     */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is allowed only when the helper says the parent can be reached under
        // the "material" style.
        return navHelper.canReachParent(this, "material");
    }

    private static String getEventPrefix() {

        // "Audio".toLowerCase() + "_event" gives "audio_event". Callers discard the returned
        // prefix.
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /** Broadcast receiver for status updates from the audio service */
    private AudioServiceReceiver audioServiceReceiver;

    /** Broadcast receiver for ringtone installation status */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Broadcast receiver for playlist manager */
    private PlaylistManagerReceiver playlistReceiver;

    /** Local broadcast manager used to register the receivers. */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Compared by differsFromLastBad to decide whether a stream's details are fetched. Saved under
     * "LastBad7Html" and restored in onCreate. Being volatile, a write on one thread is visible to
     * reads on any other.
     */
    volatile String lastBadLocation;

    /**
     * Tint for enabled controls and text. It keeps this starting value until applyThemeColors
     * runs; onCreate calls it with -1, and onToolbarSwatchReady calls it with the toolbar text
     * color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors derives
     * it from the toolbar primary color and activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Toolbar background color taken from onToolbarSwatchReady and applied to the music controls
     * bar; -1 from the swatch leaves it unchanged.
     */
    private int toolbarColor;

    /** Playback mode from the podcast preferences. */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /** Toast reused for status messages. */
    private Toast toast = null;

    private AudioCacheListener cacheListener;

    /**
     * Exactly one of play and pause is made visible. Pause is visible only when isPlaying is true
     * and the service is playing this activity's playlist. For example, if the service is playing
     * another playlist, play shows even though audio is sounding.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean pauseVisible = isPlaying && isPlayingPlaylist();
        // The button is looked up lazily because this method can run from a broadcast before
        // onCreate has cached it.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Connects the current playlist to the list, restores the saved scroll row, then consumes any
     * pending auto-play request once both the playlist and the service exist. When the service is
     * not bound yet, the pending request survives for onServiceConnected.
     */
    private void restorePlaylistView() {
        // Returns without touching auto-play state when the list was never created, so a pending
        // track stays pending.
        if (recyclerView == null) {
            return;
        }

        // Create the adapter to convert the array to views
        if (recyclerView.getAdapter() == null) {
            // First call: creates the adapter, passing this activity as the click listener and as
            // the context menu listener.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            // Switch to the new set of items in the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Later calls keep the adapter and swap its playlist, for example after the
                // manager hands back a reloaded or expanded playlist.
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // getPreferences is this activity's private store. It holds "listIndex", "playerState" and
        // "currentTrack", and is kept apart from the named file that getActivityPreferences opens
        // for the shuffle and repeat modes.
        if (prefs != null) {
            // Defaults to row 0 when no scroll position was saved. savePlaylistState writes this
            // key from onPause.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // pendingAutoPlayTrack comes from the "AutoPlayTrack" intent extra and is -1 when
                // absent. A track is started only if the service is stopped, or paused on a
                // different playlist; a track that is playing, or paused on this playlist, is left
                // alone.
                if (pendingAutoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(pendingAutoPlayTrack);
                    }
                    // Cleared whether or not the track was played, so returning to this screen
                    // with the same intent does not restart playback.
                    pendingAutoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }
                }
                // Cleared as soon as the service is available, even when nothing was played. While
                // audioService is still null, both pending values remain for onServiceConnected.
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getActivityPreferences() {
        // A named preferences file, distinct from getPreferences, holding "PLAYLIST_MODE" and
        // "REPEAT_MODE". Playlist loads, expansion, menus and indicators all read the user's
        // choice from it.
        return getSharedPreferences("com.dorrizo.newsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved shuffle mode, or SEQUENTIAL when the key has never been written. Other
     * sources are consulted only when the preferences object itself is null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf needs an exact enum constant name. An unknown stored string makes it throw
            // IllegalArgumentException instead of returning null.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        // Reached only when getActivityPreferences returned null. The fallbacks are tried in
        // order: this playlist, then the service, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getSavedShuffleMode for the repeat mode. The default is OFF, and the same
     * valueOf rule applies to the stored name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        // Reached only without a preferences object. The fallbacks are tried in order: playlist,
        // service, OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Records the scroll row, player state and current track index so restorePlaylistView can
     * restore the scroll position later. Called from onPause and before a manual refresh.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example with an empty list. Row 0 is stored instead, so restore always gets a valid
        // position.
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    // The state name is written as text, for example "Playing", so it survives
                    // process death.
                    prefsEditor.putString("playerState", playlist.playerState.name());

                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before onPause returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * A themeColor of -1 asks for a color derived from the toolbar theme: the contrast color of
     * its primary color. Any other value is used directly. If the theme attribute resolves to 0
     * while themeColor is -1, activeColor keeps its previous value.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int themePrimaryColor = ThemeUtils.getPrimaryColor(this, toolbarThemeId);
                themeColor = ThemeUtils.getContrastColor(themePrimaryColor);
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }
        // Without a toolbar theme, the inactive tint equals the active tint, so the shuffle and
        // repeat indicators cannot show on or off by color alone.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int toolbarPrimaryColor = ThemeUtils.getPrimaryColor(this, toolbarThemeId);
            // The inactive tint is computed from the toolbar primary color together with the
            // chosen active color, so it stays readable on the bar.
            inactiveColor = ThemeUtils.getInactiveColor(toolbarPrimaryColor, activeColor);
        }

        // Set the colors for the image buttons
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the tint.
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the text colors
        TextView nowPlayingText = findViewById(R.id.track_title);
        if (nowPlayingText != null) {
            nowPlayingText.setTextColor(activeColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the colors for the shuffle, repeat indicators
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        // Both indicators start with the inactive tint. updateShuffleIcon and updateRepeatIcon
        // recolor them to the active tint when their mode is on.
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * The mode must not be null, because a switch on a null enum throws NullPointerException;
     * getSavedShuffleMode never returns null. SEQUENTIAL shows the shuffle icon in the inactive
     * tint. SHUFFLE keeps the current drawable and applies the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            // Any other mode is drawn like SEQUENTIAL and returns early, skipping the shared tint
            // step below.
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Chooses both drawable and tint. OFF shows the plain repeat icon in the inactive tint.
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both ending with the
     * active tint from the final setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            // ONE_TRACK is the only mode that switches to the repeat-one drawable, which is how
            // single-track repeat is told apart from ALL_TRACKS.
            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        // Applied last, so this SRC_IN tint is the one the icon finally shows for OFF, ONE_TRACK
        // and ALL_TRACKS.
        repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Writes the mode into both this playlist and the service's playlist, refreshes the indicator,
     * persists "PLAYLIST_MODE" and optionally shows a toast. Choosing SHUFFLE reshuffles this
     * playlist first, so the order the service may copy below is the fresh one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist is changed in place rather than through a service setter, so a
        // playlist the service is already playing switches mode immediately.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this playlist's shuffled order when it fits the service playlist
                boolean orderCopied = false;
                // The order is reused when its length fits the service's item count, or the
                // service list is null or empty. For example, 10 local entries and 10 service
                // items are copied; 10 against 12 makes the service shuffle on its own.
                if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.items == null
                        || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // A new ArrayList is built, so later reshuffles of either playlist do not
                    // change the other's order.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon is updated even when neither playlist exists, so the indicator always reflects
        // the saved choice.
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // Menu selections pass null and get no toast. Indicator taps pass a message, which is
        // shown.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands the mode to the service through its setter, stores it in this playlist, updates the
     * icon and persists "REPEAT_MODE". An empty or null message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // Goes through the service's setter, unlike setShuffleMode, which edits the service
            // playlist's field directly.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A single Toast is created lazily and reused. Each call replaces its text and shows it again;
     * empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily, so this works from broadcasts and from restored state before
     * any refresh; a missing view is skipped silently.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Caches the current-time label on first use. That view is also the one the blink timer
     * toggles.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view check, so the text is saved across recreation even if
     * the layout has no title view.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /** True if the audio service is playing this activity's playlist. */
    private boolean isPlayingPlaylist() {
        // True only when the service is bound, this activity has a playlist, and the two playlists
        // match by Playlist.matches. Handlers use it to ignore service state that belongs to a
        // different playlist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /** True if the cached file of the given name exists. */
    private boolean cachedFileExists(String filename) {
        // False when the cache service is unbound or the name is null or empty. Otherwise the file
        // at the service's cache path is checked on disk. CacheSyncTask calls this from its
        // background thread.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /** Selects the track in the playlist and asks the audio service to play it. */
    private void playTrackAt(int position) {
        // Makes the tapped row current, gives this playlist to the service and sends its play
        // action with TRACK_INDEX set to position, for example 3 for the fourth row. Nothing is
        // sent when the adapter has no item there or the service is missing, though the playlist's
        // current index has already moved.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null && adapter.playlist != null) {
            selectedItem = adapter.playlist.getItem(position);
        }
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Resets the service's retry counter and turns off auto-resume, so the explicit choice
            // starts fresh.
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorrizo.newsongs.extra.TRACK_INDEX", position);
            // startService delivers the play command even if the binding is not live; the binding
            // only supplies the direct reference used for UI updates.
            startService(intent);
            // Clearing the cached title view makes the next refreshPlaybackUi overwrite the title
            // with the new track's now-playing text.
            titleView = null;
            // serviceBound can be false while audioService is still set, for example after
            // onServiceDisconnected. In that case the activity binds again and leaves the UI
            // refresh to onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /** Brings the service playlist in line with a newly loaded playlist. */
    private void synchronizePlaylist(Playlist newPlaylist) {
        // Gives the service a freshly loaded playlist while keeping its playback position. Callers
        // assign the new playlist to the field first, so current and newPlaylist are the same
        // object here, and the ten-field comparison is really between the service's playlist and
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist in the service there is nothing to reconcile; the new playlist is
            // handed over at the end unchanged.
            if (servicePlaylist != null) {
                Playlist.beginUpdate();
                Playlist current = playlist;
                boolean unchanged = true;
                // The same object in both places counts as unchanged without comparing fields.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.selection, current.selection)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            // Any difference in identity, modes, selection, items or shuffle order
                            // marks the playlists as changed, which triggers the track matching
                            // below.
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    // All items in the service playlist must exist in the newly loaded playlist, or do nothing.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when that entry is the track the service
                    // is playing. For example, index 4 holding the current item selects index 4 in
                    // the new playlist.
                    int selection = servicePlaylist.getCurrentIndex();
                    if (selection == -1
                            || !AudioItem.same(servicePlaylist.getItem(selection), audioService.getCurrentItem())) {
                        // Find the item of the new playlist which matches the service's current track.
                        selection = -1;
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int index = 0; index < size; index++) {
                                    // First match: an item of the new playlist equal to the
                                    // service's current track; the first equal index wins.
                                    if (serviceTrack.equals(newPlaylist.items.get(index))) {
                                        selection = index;
                                        break;
                                    }
                                }
                            }
                            if (selection == -1) {
                                // Find an item with the same location (URI)
                                String trackUri = serviceTrack.uri;
                                if (newPlaylist.items != null && trackUri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int index = 0; index < size; index++) {
                                        // Second match: the same location ignoring case, so
                                        // "Song.MP3" matches "song.mp3".
                                        if (trackUri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                            selection = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // -1, or an index outside the new list, leaves the new playlist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(selection)) {
                        newPlaylist.setCurrentIndex(selection);
                    }
                }
                // Ensure the playlist play state is the service play state
                newPlaylist.playerState = audioService.getState();
            }
            // The service always ends up holding the new playlist object once it had no playlist
            // or the playlists matched. Its retry counter is reset so an earlier failure does not
            // carry over.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private boolean autoPlayPending;
    /**
     * -1 means no request. Filled from the "AutoPlayTrack" extra in onCreate and consumed by
     * whichever of restorePlaylistView or onServiceConnected first sees both a playlist and a
     * service.
     */
    private int pendingAutoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets up the toolbar and content view, which the findViewById calls below
        // depend on.
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio547328_activity_title);

        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub is filled with the music_controls layout at runtime.
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from the music_controls layout instead of
            // taking one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                // If the view stub didn't get inflated, make it disappear
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // Every control routes to onClick, which dispatches on view id.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Construct the data source
        recyclerView = findViewById(R.id.recycler);
        // Optimize the RecyclerView if the changes don't affect the size of the the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        // Use a layout manager to position the items like ListView does.
        layoutManager = new LinearLayoutManager(this);
        // A vertical linear layout; savePlaylistState and restorePlaylistView read and set its
        // scroll position.
        recyclerView.setLayoutManager(layoutManager);

        // The index of this class within activity_000_classes is later passed to
        // ActivityTitles.get when share text falls back to the activity title.
        if (activityClassIndex == -1) {
            // Get the names from string array resources
            String[] parentActivities = getResources().getStringArray(R.array.activity_000_classes);
            String currentActivity = getClass().getName();
            // Array entries are class names relative to the package. For example, an entry
            // "Audio547328" is compared with "com.dorrizo.newsongs.Audio547328". The index stays -1
            // when no entry matches.
            String packageName = getPackageName() + ".";
            boolean found = false;
            for (int index = 0; index < parentActivities.length; index++) {
                String activityClassName = packageName + parentActivities[index];
                if (currentActivity.equals(activityClassName)) {
                    found = true;
                    activityClassIndex = index;
                    break;
                }
            }

            if (!found) {
                activityClassIndex = -1;
            }
        }

        // The initial value is replaced below whenever a saved state exists. Only a track info
        // dialog, or a track info fetch in progress, leaves it true.
        boolean isFinishingInit = (savedInstanceState != null);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The restored flag replaces the initial true, so a plain rotation with no dialog or
            // fetch ends with isFinishingInit false.
            isFinishingInit = showingTrackInfo;
            // Restores the location that differsFromLastBad compares against.
            lastBadLocation = savedInstanceState.getString("LastBad7Html");
            // Check if the user was trying to get the track info at the time the previous instance of the activity got destroyed
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the old instance died is restored here and restarted
            // when its progress dialog is prepared again.
            if (trackInfoItem != null) {
                isFinishingInit = true;
            }

            // Restore track info using saved values
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Restores the dialog's scroll offset. refreshTrackInfoViews reapplies it once the
            // description is laid out.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // The restored title is written back to the view, so the previous track name stays
                // visible until the service reports again.
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation, so only a request made in this instance can trigger playback of
        // track 0.
        autoPlayPending = false;

        // When the manager is already loading, no second load is started. The result arrives as a
        // broadcast that the receivers registered in onStart handle.
        boolean isPlaylistLoadPending = Audio547328_PlaylistManager.isLoading(this);
        if (!isPlaylistLoadPending) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Assume the manager will start an expand.
                needRefreshAction = true;

                // Load the current playlist from storage
                long validMilliseconds = VALIDITY_MILLISECONDS;
                // While a track info dialog is showing or being fetched, 0 is sent as the maximum
                // age instead of one day.
                if (showingTrackInfo || isFinishingInit) {
                    validMilliseconds = 0;
                }
                // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter
                // makes PlaylistManagerReceiver start an expand.
                this.loadPlaylistIfStale(validMilliseconds);
            } else {
                // Create a simple playlist
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // The name joins the class name and playlistName with "/", giving
                // "Audio547328/playlist_989642_850642_547328".
                pe.name = "Audio547328/" + playlistName;
                pe.state = Playlist.PlaylistExpander.State.READY;
                Resources resources = getResources();
                String[] audioTracks =  resources.getStringArray(R.array.Audio547328_track_files);
                String[] audioTrackTitles =  resources.getStringArray(R.array.Audio547328_track_titles);
                String[] audioTrackDescriptions =  resources.getStringArray(R.array.Audio547328_track_descriptions);
                String[] audioTrackTypes =  resources.getStringArray(R.array.Audio547328_track_types);
                // The four resource arrays are passed together: files, titles, descriptions and
                // media types.
                pe.setTracks(audioTracks, audioTrackTitles, audioTrackDescriptions, audioTrackTypes);
                pe.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // The saved user choices for shuffle and repeat override the builder's defaults.
                pe.shuffleMode = getSavedShuffleMode();
                pe.repeatMode = getSavedRepeatMode();
                pe.ownerClass = getClass().getName();

                // The playlist is built synchronously, so the list shows at once. Auto-play waits
                // in restorePlaylistView until the service is bound.
                playlist = pe.build();

                // Update the UI
                restorePlaylistView();
            }
        } else {
            // A fresh launch during a pending load recomputes the flags; a recreated instance
            // keeps the values restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio547328_PlaylistManager.isExpanding(this)) {
                // Shows the spinner, or records the request until the options menu exists.
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            // Stores the display rotation at creation in the rotation field.
            rotation = display.getRotation();
        }

        // Colors come from the toolbar theme until onToolbarSwatchReady supplies the toolbar text
        // color.
        applyThemeColors(-1);
    }

    /**
     * Show the refresh progress in the action bar, or remember to do so once the menu is ready.
     */
    private void startRefreshAnimation() {
        boolean delayed = true;
        // With a refresh item, a ProgressBar replaces its icon and the pending flag is cleared.
        // Without one, the flag remains true for onCreateOptionsMenu to act on.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            delayed = false;
        }
        startProgressWhenReady = delayed;
    }

    /**
     * Stop the refresh progress.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Restores the normal icon of the refresh item.
            MenuItemCompat.setActionView(refreshItem, null);
        }
        // Also clears the pending flag, so a later onCreateOptionsMenu does not start a spinner
        // for an expand that has already ended.
        startProgressWhenReady = false;
    }

    /**
     * Save the current playlist in local storage.
     */
    private void savePlaylist() {
        // Asks the manager service to write this playlist to "Audio547328_playlist.json", the same
        // file that the load and expand requests name.
        Intent intent = new Intent("com.dorrizo.newsongs.Audio547328.PlaylistManager.action.SAVE", null, this,
                Audio547328_PlaylistManager.class);

        intent.putExtra("com.dorrizo.newsongs.PlaylistManager.extra.FILENAME", "Audio547328_playlist.json");
        // The intent carries only the file name; the playlist object travels through the manager's
        // static setter, which must be called before startService.
        Audio547328_PlaylistManager.setCurrentPlaylist(playlist);

        this.startService(intent);
    }

    /**
     * Loads a playlist from storage so that it can be shown in a list.
     */
    private void loadPlaylistIfStale(long validMilliseconds) {
        // Sends a LOAD request with the file name and a maximum age in milliseconds, one day from
        // onCreate and onRestart or 0 while track info is involved.
        Intent intent = new Intent("com.dorrizo.newsongs.Audio547328.PlaylistManager.action.LOAD", null, this,
                Audio547328_PlaylistManager.class);

        intent.putExtra("com.dorrizo.newsongs.PlaylistManager.extra.FILENAME", "Audio547328_playlist.json");
        // Sent as a long extra, matching the long parameter.
        intent.putExtra("com.dorrizo.newsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", validMilliseconds);

        this.startService(intent);
    }

    /**
     * Re-adjusts the seek bar and play / pause buttons to the state of the audio service.
     */
    private void refreshPlaybackUi() {

        // Update the seek bar
        seekBar = findViewById(R.id.seekbar);
        // With a seek bar present, it chooses between an active state for this playlist and a
        // reset state for everything else.
        if (seekBar != null) {
            // The active branch requires the service to be playing this activity's playlist, not
            // just any playlist.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Progress and maximum are both milliseconds. For example, a position of 83000
                    // in a 200000 duration puts the thumb 41.5% along.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached, no title exists, or
                    // it shows the "no track" text, so a title set by an error or broadcast is
                    // kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // Reflect the current position in the status bar text
                    int positionMillis = audioService.getPosition();
                    String currentTimeStr = "0:00";
                    // A position of -1 is shown as 0 and "0:00".
                    if (positionMillis != -1) {
                        seekBar.setProgress(positionMillis);
                        currentTimeStr = TimeUtils.format(positionMillis);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeStr);

                    int durationMillis = audioService.getDuration();
                    String maxTimeStr = "0:00";
                    // A duration of -1 leaves the total at "0:00".
                    if (durationMillis != -1) {
                        maxTimeStr = TimeUtils.format(durationMillis);
                    }
                    setTotalTimeText(maxTimeStr);
                    // While playing, progressUpdater starts after one second and keeps
                    // rescheduling itself for as long as playback continues.
                    if (audioService.isPlaying()) {
                        // Keep updating the progress while playing
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    // Before preparation completes, the position is unknown, so the bar stays at
                    // 0.
                    seekBar.setProgress(0);
                }

                // A fresh listener is attached on each refresh. Only user drags seek, and only
                // while this playlist is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // The label follows the thumb during a drag even when no seek is sent.
                            setCurrentTimeText(TimeUtils.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Pause is shown only while the service reports playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reset branch: the bar is disabled and the times are zeroed, because the service
                // is missing or playing a different playlist.
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Until both the service and the playlist are back, as after a rotation, the title
                // keeps the status text that onCreate restored.
                if (audioService != null && playlist != null) {
                    // Once both the service and the playlist exist, the title becomes "no track".
                    setTitleText(getString(R.string.no_track));
                }

                // Ensures the time label is visible and not stuck mid-blink.
                stopProgressBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Redraws every row so their play markers drop the stale state.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each run shows or hides the current time label and then flips blinkVisible, so successive
     * runs alternate. The runs are scheduled through the timer's handler.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // A run with no cached label view does nothing, so blinkVisible does not change
                // either.
                currentTimeView.setVisibility(Audio547328.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Blinks the current time while playback is paused. */
    private void startProgressBlinking() {
        if (progressBlinker != null) {
            BlinkTimer blinker = progressBlinker;
            // The running flag keeps repeated Paused broadcasts from posting the task more than
            // once.
            if (!blinker.running) {
                // The first toggle happens after one interval has passed.
                blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    private void stopProgressBlinking() {
        // Skipped when the label view was never cached.
        if (progressBlinker != null && currentTimeView != null) {
            BlinkTimer blinker = progressBlinker;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            // Forces the label back to visible, so stopping mid-blink never leaves it hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Posts track info results and dialogs to the UI thread */
    private final Handler handler = new Handler();

    /** Update the display on a timed basis, if the audio service is active */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onDestroy sets audioService to null, which ends the loop.
            if (audioService == null) {
                return;
            }

            // The loop also ends once onStop has cleared seekBar, because nothing reposts it.
            if (seekBar != null) {
                String currentTimeInString = "0:00";
                int positionMillis = audioService.getPosition();
                if (positionMillis != -1) {
                    seekBar.setProgress(positionMillis);
                    currentTimeInString = TimeUtils.format(positionMillis);
                } else {
                    // Here the position is -1; ProgressBar clamps it to its minimum, so the thumb
                    // sits at 0 and the label reads "0:00".
                    seekBar.setProgress(positionMillis);
                }
                setCurrentTimeText(currentTimeInString);

                // Reschedules itself only while playing. The Playing broadcast calls
                // refreshPlaybackUi, which starts the loop again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio547328.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Updates the controls from the service's STATE_CHANGED, POSITION_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts. Registered in onStart and unregistered in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles broadcasts to do with the Audio service.
         *
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();
            // Every broadcast is dropped while the service plays another playlist, including
            // errors.
            if (!isPlayingPlaylist()) {
                // If we are no longer playing the playlist, then these broadcasts are irrelevant.
                return;
            }

            if ("com.dorrizo.newsongs.broadcast.STATE_CHANGED".equals(actionString)) {
                // Update user interface to reflect Play or Pause state
                String stateString = intent.getStringExtra("com.dorrizo.newsongs.extra.STATE");
                intent.getIntExtra("com.dorrizo.newsongs.extra.PLAYER_TYPE", 0);

                // The extra must hold an exact State name. A missing value makes valueOf throw
                // NullPointerException, and an unknown one IllegalArgumentException.
                AudioService.State serviceState = AudioService.State.valueOf(stateString);

                switch(serviceState) {
                    // Preparing: shows the now-playing text, switches to the pause button and
                    // resets the progress to zero before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing: the full refresh sets the maximum, the position and the one-second
                    // updater.
                    case Playing:
                        {
                            // Make sure the seek bar has the right values, etc.
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopProgressBlinking();
                        }
                        break;

                    // Paused: shows play and blinks the elapsed time until playback resumes or
                    // stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlinking();
                        break;

                    // Stopped: the seek bar is found again because onStop may have cleared the
                    // field.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlinking();

                        // A title other than "no track" is cleared to an empty string when
                        // playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the current row shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorrizo.newsongs.broadcast.POSITION_CHANGED".equals(actionString)) {
                if (seekBar != null) {
                    // Positions are milliseconds; a missing extra gives 0.
                    int seekPosition = intent.getIntExtra("com.dorrizo.newsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeUtils.format(seekPosition));
                }
            } else if ("com.dorrizo.newsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionString)) {
                String displayText = intent.getStringExtra("com.dorrizo.newsongs.extra.NOW_PLAYING_TEXT");
                if (displayText != null && displayText.length() != 0) {
                    // While stopped, new text is shown as empty unless the title already reads "no
                    // track". For example, text "Song" arriving after a stop clears the title.
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        displayText = "";
                    }
                } else {
                    // A missing or empty now-playing text becomes the "no track" string.
                    displayText = getString(R.string.no_track);
                }
                setTitleText(displayText);
            } else if ("com.dorrizo.newsongs.broadcast.ERROR".equals(actionString)) {
                // Show the error in the title
                String errorText = intent.getStringExtra("com.dorrizo.newsongs.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title.
                if (errorText != null) {
                    setTitleText(errorText);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; neither branch changes
     * the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Handles broadcasts from the ringtone service.
         *
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();

            if ("com.dorrizo.newsongs.SetRingtoneService.RINGTONE_SET".equals(actionString)) {
                // Ringtone was set.
            } else if ("com.dorrizo.newsongs.SetRingtoneService.ERROR".equals(actionString)) {
                // Could not set the ringtone.
            }
        }
    }

    /** Receives messages indicating playlist is saved, loaded, expanded. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles messages from the PlaylistManager service.
         *
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();
            // Loaded: the manager's playlist replaces the field and is then synchronized with the
            // service, shown, re-saved and reflected in the controls.
            if ("com.dorrizo.newsongs.Audio547328.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionString)) {
                // Restore the playlist from a loaded file

                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The saved modes override those stored in the file, so the preference file stays
                // the source of the user's choice.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The loaded playlist is handed over through the manager's static field, not the
                // intent.
                Playlist pl = Audio547328_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The audio service may have a newer playlist. Sync up the active playlists.
                    synchronizePlaylist(playlist);

                    // Runs after synchronization, so the adapter and any auto-play see the index
                    // chosen from the service's current track.
                    restorePlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // Saves the playlist back with the overriding modes applied.
                    savePlaylist();

                    if (samePlaylist) {
                        // Points the service at the new object again, since synchronizePlaylist
                        // can return before doing so.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        // A paused track resumes its blinking time after reload.
                        startProgressBlinking();
                    }
                }
            } else if ("com.dorrizo.newsongs.Audio547328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionString)) {
                // No saved file, so go create a playlist with contents.
                startPlaylistExpand();
            } else if ("com.dorrizo.newsongs.Audio547328.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionString)) {
                // Restore the playlist from the expanded one

                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Expanded: the same handling as a load, except that it neither saves, because the
                // expand request asked the manager to save, nor refreshes playback.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist pl = Audio547328_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The audio service may have a newer playlist. Sync up the active playlists.
                    synchronizePlaylist(playlist);

                    restorePlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                }

                // Whether an expand was active or not, turn off the progress during playlist expansion.
                stopRefreshAnimation();
            } else if ("com.dorrizo.newsongs.Audio547328.PlaylistManager.broadcast.ERROR".equals(actionString)) {
                // The STATUS extra must be a PlaylistStatus name; valueOf throws on any other
                // string.
                String errorText = intent.getStringExtra("com.dorrizo.newsongs.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorText);
                    switch (playlistStatus) {

                        // Only a failed expand stops the spinner. Load and save errors leave the
                        // screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Create a playlist from tags in resources for best offline usage.
     */
    private void startPlaylistExpand() {
        // The application context addresses the manager service.
        Context applicationContext = getApplicationContext();
        Intent intent = new Intent("com.dorrizo.newsongs.Audio547328.PlaylistManager.action.EXPAND", null,
                applicationContext, Audio547328_PlaylistManager.class);

        // Create a builder with all the required input. The expander will finish initialization.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio547328/" + playlistName;
        pe.updateMode = Playlist.UpdateMode.AUTOMATIC;
        pe.shuffleMode = getSavedShuffleMode();
        pe.repeatMode = getSavedRepeatMode();
        pe.ownerClass = getClass().getName();

        // Must be set before startService so the manager has the builder's playlist to expand.
        Audio547328_PlaylistManager.setCurrentPlaylist(pe.build());

        // Track, title, description, media type
        intent.putExtra("com.dorrizo.newsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547328_track_files);
        // The resources are sent as ids rather than contents: titles, descriptions and media types
        // alongside the files.
        intent.putExtra("com.dorrizo.newsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547328_track_titles);
        intent.putExtra("com.dorrizo.newsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio547328_track_descriptions);
        intent.putExtra("com.dorrizo.newsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547328_track_types);

        // The same JSON file that loadPlaylistIfStale reads.
        intent.putExtra("com.dorrizo.newsongs.PlaylistManager.extra.FILENAME", "Audio547328_playlist.json");

        // The service saves the playlist after expanding it.
        intent.putExtra("com.dorrizo.newsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The manager replies with PLAYLIST_EXPANDED or an ERROR whose status is ERROR_EXPANDING;
        // both stop the spinner started here.
        this.startService(intent);

        startRefreshAnimation();
    }

    @Override
    public void onItemClick(int position) {
        // A negative position is ignored rather than passed to playTrackAt.
        if (position < 0) {
            // This would be an invalid position, such as if the user clicked on the empty area of the list.
            return;
        }

        // Selected an item in the list.
        playTrackAt(position);

        // The prefix and title calls compute event data for analytics; their results are
        // discarded.
        Audio547328.getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /** Whether or not the user can add tracks to ringtone */
    private boolean ringtoneMenuEnabled = true;

    /** Whether or not the user can add tracks to notification sounds */
    private boolean notificationMenuEnabled = true;

    /** Whether or not the user can add tracks to alarm sounds */
    private boolean alarmMenuEnabled = true;

    /** Whether or not the user can share a track */
    private boolean shareMenuEnabled = true;

    /** Whether or not the user can share the currently playing track */
    private boolean shareActionEnabled = true;

    /**
     * Each menu entry encodes the command in its group id and the row in its item id, which
     * onContextItemSelected decodes. For example, Share on row 5 becomes group 4, item 5.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Position is 0-based.
        if (playlist == null || !playlist.isValidIndex(position)) {
            // Invalid rows get no menu at all.
            return;
        }

        // Each item in the list can show a context menu. This method decides which commands are appropriate.
        AudioItem contextAudioItem = playlist.getItem(position);
        if (contextAudioItem != null) {
            menu.setHeaderTitle(contextAudioItem.title);
            // Track info is offered only when the row's item exists.
            menu.add(TRACK_INFO_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with a phone radio.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(RINGTONE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(NOTIFICATION_SOUND_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(ALARM_SOUND_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(SHARE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        // Groups 11 to 19 are the numbered download and playback cases in onContextItemSelected;
        // 15 is handled there but not added here.
        menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
    }

    /** Refresh menu item, if it is present. */
    private MenuItem refreshItem;

    /** Activity is displaying Track Info dialog */
    boolean showingTrackInfo;

    /** Views tied to track info dialog. */
    private View trackInfoView;
    /**
     * The track info values fill the dialog in refreshTrackInfoViews and are saved and restored
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The vertical scroll offset of the track info dialog, captured on save and reapplied after
     * the description is laid out.
     */
    int trackInfoScrollY;

    /**
     * Builds share text as "title (trackTitle, artist, album)" with empty parts dropped, adds the
     * location for web links, and wraps the result in the listening_to string.
     */
    private String getTrackDescription(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            description = audioItem.title;
            // Uses the item's title when it is non-empty; otherwise the location is used instead.
            if (description != null && description.length() > 0) {
                String titleName = audioItem.trackTitle;
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                boolean hasTitle = (titleName != null && titleName.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                // For example, title "Intro", an empty track title, artist "Band" and album "Live"
                // give "Intro (Band, Live)".
                if (hasTitle || hasArtist || hasAlbum) {
                    description += " (";
                    if (hasTitle) {
                        description += titleName;
                        if (hasArtist) {
                            description += ", " + artistName;
                        }
                        if (hasAlbum) {
                            description += ", " + albumName;
                        }
                    } else if (hasArtist) {
                        description += artistName;
                        if (hasAlbum) {
                            description += ", " + albumName;
                        }
                    } else if (hasAlbum) {
                        description += albumName;
                    }
                    description += ")";
                }

                if (audioItem.hasWebLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                // There is no title. Use the location instead.
                description = audioItem.uri;
                // A missing location falls back to an empty string, which still passes through
                // listening_to.
                if (description == null || description.length() <= 0) {
                    description = "";
                }
            }
        }
        // The placeholder in listening_to takes the built description, so the result is never
        // empty.
        return getString(R.string.listening_to, description);
    }

    /**
     * Checks the current shuffle and repeat modes in the menu.
     *
     * @param menu
     * @return Always true (display the menu).
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items of the shuffle and repeat submenus from the saved preferences
        // each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                // SEQUENTIAL checks "off"; any other mode checks "on".
                int shuffleItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatItemId;
                // ONE_TRACK and ALL_TRACKS map to their own items; OFF and anything else check
                // "off".
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Adds the main audio menu.
     *
     * @param menu
     * @return True to display the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the menu, then removes or adjusts items according to the feature flags.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            // Update the icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share is always shown in the action bar, with a fixed icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Keeps a reference to the refresh item for the spinner. If a start was requested
            // before the menu existed, it begins now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            // The item is removed and refreshItem set to null, so startRefreshAnimation only
            // records the request.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the option selected.
     *
     * @param item
     * @return True if the event was handled, false if it was not handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether super also sees the item. Shuffle choices and repeat choices
        // without a playlist are passed on after being applied.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share:

                String trackDescription = "";

                // While the service has a prepared track, its now-playing text and link describe
                // it. Otherwise the playlist's current item is used.
                if (audioService != null && audioService.isPrepared()) {
                    // Share the track currently playing.

                    String trackTitle = audioService.getNowPlayingText();
                    // The "no track" text is not shared.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // A web link adds its location after a space.
                    if (currentItem != null && currentItem.hasWebLink()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Uses the same format as sharing from a row's context menu.
                    trackDescription = getTrackDescription(playlist.getCurrentItem());
                }

                // When nothing was described, the text names this activity, looked up by
                // activityClassIndex.
                if (trackDescription.length() == 0) {
                    String activityName = ActivityTitles.get(this, activityClassIndex);
                    trackDescription = getString(R.string.listening_to, activityName);
                }

                // Share the text message
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);

                // A plain-text ACTION_SEND lets the user choose the receiving app.
                startActivity(sendIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stopping uses the service's own stop action through startService.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    // Send an Intent with the stop action
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_off:
                // SEQUENTIAL is applied without a toast, and the item is passed on to super.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they fall through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh:
                // Relaunch the playlist expander.
                savePlaylistState();
                startPlaylistExpand();

                Audio547328.getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // Only shows a message; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }
        // Items not handled here, or marked unhandled, go to the base class; its result is
        // returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and resumes at its current index, or 0
                // without a playlist. PLAYER_TYPE is always 0 here.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dorrizo.newsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dorrizo.newsongs.extra.PLAYER_TYPE", 0);
                startService(intent);
                Audio547328.getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop just forward the service's own action strings.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While this playlist plays, the service moves to the previous track. Otherwise only
            // the playlist's current index moves and the rows are redrawn, without playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Reached only without a playlist.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                // The move is tagged MANUAL, distinguishing a user step from an automatic advance.
                playlist.next(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes from the saved value and shows a confirming toast.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            // Each tap advances the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by the which argument. The
        // cancel listener covers Back and taps outside the dialog.
        AlertDialog.Builder b = new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener);
        b.setNegativeButton(android.R.string.cancel, clickListener);
        b.setOnCancelListener(cancelListener).create().show();
    }

    /** Values saved for a pending request for write permissions */
    private int pendingRequestCode = -1;
    /**
     * With pendingRequestCode, remembers which sound type and row wait for a permission; both are
     * -1 when nothing waits. Every decline, cancel or completion resets both.
     */
    private int pendingItemIndex = -1;

    /** Test to see if the app has permission to write settings */
    private boolean canWriteSettings() {
        // Below API 23 the settings permission needs no runtime grant, so the result stays true.
        boolean hasWriteSettings = true;
        // Check if we have the write settings permission.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                hasWriteSettings = false;
            }
        }
        return hasWriteSettings;
    }

    /** Test to see if the device can make phone calls */
    private boolean hasTelephony() {
        // Assumes a phone when TelephonyManager is unavailable; only PHONE_TYPE_NONE returns
        // false.
        boolean hasPhone = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /** Prompt user to enable ability to write settings, like ringtone or alarm sounds */
    private void showWriteSettingsPermission(int requestCode, int itemIndex) {
        // Stores the pending request first, so onActivityResult can finish it after the system
        // settings screen returns.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Launch an activity to allow the user to turn on write settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI opens the write-settings page for this package.
                                intent.setData(Uri.parse("package:com.dorrizo.newsongs"));
                                startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A negative answer drops the pending request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /** Handles the result of the write settings screen */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is ignored; canWriteSettings is checked again instead.
        if (requestCode == REQUEST_CODE_SETTINGS) {
            if (canWriteSettings()) {
                // Ask for external storage access
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    // With permission now granted, the stored request continues with the storage
                    // permission check.
                    applySoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The codes 1 to 3 are used both as permission request codes and as the sound type selector in
     * applySoundWithPermission.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    /**
     * Identifies the write-settings screen in onActivityResult.
     */
    private static final int REQUEST_CODE_SETTINGS = 50;

    /** This method shows an alert explaining why write external storage permission is needed. */
    private void showExternalStorageRequest() {
        // Explains the storage permission. OK requests it with pendingRequestCode, so
        // onRequestPermissionsResult receives the same code.
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for external storage permission
                                ActivityCompat.requestPermissions(Audio547328.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Stores the request and then either asks for storage permission or, if it is already granted,
     * sets the sound at once. For example, code 2 leads to TYPE_NOTIFICATION.
     */
    private void applySoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            // When Android says an explanation is due, the explanation dialog comes first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showExternalStorageRequest();
            } else {
                // The request code carries the sound type to onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Save the audio data.
            switch (pendingRequestCode) {
                case REQUEST_CODE_RINGTONE:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_SOUND:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is complete here, so the pending values are cleared.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /** Asks the ringtone service to use the playlist item as a ringtone, notification or alarm sound. */
    private void setSoundFromItem(int itemIndex, int soundType) {
        // Requires mounted external storage, a playlist and a valid row. Each failure shows its
        // own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams cannot become system sounds; the toast names the sound type.
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without telephony only ringtones are refused; notification and alarm sounds
                    // are still allowed.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The ringtone service receives the item, the playlist folder and the
                    // RingtoneManager type; its result comes back as a RINGTONE_SET or ERROR
                    // broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorrizo.newsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dorrizo.newsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dorrizo.newsongs.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int soundType) {
        int nameId;
        // ALARM is checked before the switch; RINGTONE and NOTIFICATION have cases, and any other
        // type throws IllegalArgumentException.
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each code maps to its sound type, and the sound is set only when the first result is
        // granted.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Save the audio data.
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Save the audio data.
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_ALARM_SOUND:
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Save the audio data.
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Other codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    // This method gets called when an item in the context menu is selected.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items from other menus have id -1 and go to the base class; context items carry their
        // row as id.
        if (itemId == -1) {
            // Some other menu, like the action bar. Let someone else handle it.
            return super.onContextItemSelected(item);
        }

        Intent intent;

        switch (item.getGroupId()) {

            // Starts a track info fetch: storing the item, then showing the progress dialog whose
            // preparation starts the background task.
            case TRACK_INFO_GROUP_ID:
                if (playlist != null) {
                    AudioItem contextAudioItem = playlist.getItem(itemId);
                    if (contextAudioItem != null) {
                        trackInfoItem = contextAudioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case RINGTONE_GROUP_ID:
                if (ringtoneMenuEnabled) {
                    // Without write-settings permission, the system settings prompt comes first;
                    // otherwise the flow goes straight to the storage permission check.
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQUEST_CODE_RINGTONE, itemId);
                    } else {
                        showWriteSettingsPermission(REQUEST_CODE_RINGTONE, itemId);
                    }
                }
                break;
            case NOTIFICATION_SOUND_GROUP_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                    } else {
                        showWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case ALARM_SOUND_GROUP_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQUEST_CODE_ALARM_SOUND, itemId);
                    } else {
                        showWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, itemId);
                    }
                }
                break;
            case SHARE_GROUP_ID:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Describe the track that is being shared.
                            String trackInfo = getTrackDescription(audioItem);
                            // Kept for an empty description; getTrackDescription always wraps its
                            // text in listening_to.
                            if (trackInfo.length() == 0) {
                                String activityName = ActivityTitles.get(this, activityClassIndex);
                                trackInfo = getString(R.string.listening_to, activityName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);

                            // Create the text message with a string
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and play: builds a PendingIntent that plays this row once the download
            // finishes, then asks the cache service to download with that intent attached.
            case 11:
                // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only downloadable, non-stream items are accepted; others are ignored
                    // silently.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Each PendingIntent gets its own request code. Intents that differ only
                        // in extras would otherwise resolve to the same PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackName = audioItem.title;

                        // Intent to play the track once it is downloaded
                        Intent playIntent = new Intent("com.dorrizo.newsongs.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dorrizo.newsongs.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dorrizo.newsongs.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            // The play intent names the playlist by id and manager prefix so
                            // playback can find it later.
                            playIntent.putExtra("com.dorrizo.newsongs.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dorrizo.newsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio547328_PlaylistManager.getPrefix());
                        if (trackName != null && !trackName.isEmpty()) {
                            playIntent.putExtra("com.dorrizo.newsongs.extra.TITLE", trackName);
                        }
                        // The pending load intent lets the playlist be reloaded from
                        // "Audio547328_playlist.json" before it plays.
                        Intent loadIntent = Audio547328_PlaylistManager.createLoadIntent(this, "Audio547328_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

                        playIntent.putExtra("com.dorrizo.newsongs.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound, it is called directly; otherwise
                                // an intent with AUTOPLAY true carries the same PendingIntent.
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dorrizo.newsongs.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorrizo.newsongs.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dorrizo.newsongs.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dorrizo.newsongs.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            Audio547328.getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            // Reached when PendingIntent.getService returns null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: queued through the bound service, or sent as an intent with AUTOPLAY
            // false.
            case 12:
                // Download now
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (audioCacheService != null) {
                            // Queue a download request
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            // Send the download command to the service
                            Intent downloadIntent = new Intent("com.dorrizo.newsongs.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dorrizo.newsongs.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dorrizo.newsongs.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancel needs the bound cache service, and acts only when the item is QUEUED or
            // DOWNLOADING; other states are left alone.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        AudioCacheService service = audioCacheService;
                        String uri = audioItem.uri;
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = service.cacheMap.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.dorrizo.newsongs.FileDownloader.action.CANCEL", null,
                                        service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.dorrizo.newsongs.extra.FROM_URI", uri);
                                // The cancel intent carries a timestamp and the current cache file
                                // name together with the location.
                                cancelIntent.putExtra("com.dorrizo.newsongs.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.dorrizo.newsongs.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFile);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // 14 and 15 both play the row.
            case 14:
            case 15:
                // Play now
                playTrackAt(itemId);
                Audio547328.getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause, if current item
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop, if current item
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Restart track
                if (audioService != null && playlist != null) {
                    boolean refreshNeeded = false;
                    // The current track is sought to 0 and its saved progress reset; any other row
                    // only has its saved progress reset, which needs the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            // Reset the progress for the target
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        refreshNeeded = true;
                    } else if (audioCacheService != null) {
                        // Reset the progress for the target
                        audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        refreshNeeded = true;
                    }
                    // Rows are redrawn only when something was reset.
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete audio file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the cached copy directly or through an intent, depending on
                        // whether the cache service is bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            // Send the delete command to the service
                            Intent deleteIntent = new Intent("com.dorrizo.newsongs.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dorrizo.newsongs.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class; every handled group returns true.
                return super.onContextItemSelected(item);
        }

        // The user's selection in the context menu has been handled.
        return true;
    }

    /**
     * Initialize dialogs
     *
     * @param id
     * @return
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Inflates the track info view and keeps it for refreshTrackInfoViews and
            // onSaveInstanceState. OK and cancel both clear showingTrackInfo.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the fetch reports no progress.
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the get track info task
                        if (trackInfoTask != null) {
                            // Cancelling the dialog also cancels the task and clears the item, so
                            // no result reaches the screen.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removing the managed dialog makes the next showDialog create it
                            // anew.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog's views from the track info fields.
     */
    void refreshTrackInfoViews() {
        // Fills the dialog only while it is showing and its view exists.
        if (showingTrackInfo && trackInfoView != null) {

            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the "no title" text.
                String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                titleText.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            // Each field's heading, separator line and text share one visibility: all three show
            // for a non-empty value and are removed otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            // Description follows the same rule, and also restores the saved scroll offset.
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // Posted so the scroll runs after the pending layout pass, when the scroll
                        // view has its content height.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, Audio547328.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Prepare dialogs for display
     *
     * @param id
     * @param dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown. The progress dialog's preparation starts the
        // fetch for trackInfoItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                refreshTrackInfoViews();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackItem = trackInfoItem;
                if (trackItem != null) {
                    // Streams use the playlist listener task, other items a task chosen by whether
                    // they are packaged assets.
                    if (trackItem.type.isStream()) {
                        // For streams
                        if (differsFromLastBad(trackItem.uri)) {
                            // A stream is fetched only when its location differs from lastBadLocation.
                            // A repeat of that location shows the dialog without stream details.
                            trackInfoItem = trackItem;
                            // The callback receives the stream details; the runnable runs when
                            // they are unavailable.
                            TrackInfoLoader.PlaylistListener callback = new Audio547328PlaylistListener(this, trackItem);
                            Runnable unavailable = new Audio547328ShowTrackInfoRunnable(this, trackItem);
                            PlaylistListener task = new PlaylistListener(callback, handler, unavailable);
                            trackInfoTask = task;

                            // The task runs with the stream's location as its only argument.
                            task.execute(new String[]{trackItem.uri});
                        } else {
                            // Do not start the task, show the track info without stream details.
                            showTrackInfo(trackItem, PlaylistItem.empty());
                        }
                    } else {
                        trackInfoItem = trackItem;
                        DialogCallback callback = new Audio547328DialogCallback(this, trackItem);
                        Runnable unavailable = new Audio547328ToastRunnable(this);
                        // Packaged assets are read from the APK; everything else is fetched from
                        // its location.
                        if (trackItem.isAsset()) {
                            // For local items
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback, handler, unavailable);
                            trackInfoTask = task;

                            try {
                                // A restored instance prepares this dialog before the manager
                                // has handed the playlist back, so there may be no playlist yet.
                                String folderPrefix = playlist != null ? playlist.folder : null;
                                String itemName = trackItem.uri;
                                // An asset path is prefixed by the playlist folder when one is
                                // set. For example, folder "audio" and uri "a.mp3" open
                                // "audio/a.mp3".
                                if (folderPrefix != null && !"".equals(folderPrefix)) {
                                    itemName = folderPrefix + "/" + itemName;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed.
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(itemName);
                                task.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException ex) {
                                // A failure clears the fetch state and posts a toast naming the
                                // track.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            String message = getString(R.string.unable_to_get_track_info, trackItem.title);
                                            Toast.makeText(Audio547328.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // For remote items
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback, handler, unavailable);
                            trackInfoTask = task;

                            // Remote items are fetched by location.
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // Inform user that the operation will not go forward.
                    if (handler != null) {
                        // Without an item, the progress dialog is removed and an error toast
                        // shown, posted to run after this call returns.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(Audio547328.this, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /** Track item whose info is being fetched */
    AudioItem trackInfoItem;

    /** Background task used to get track info */
    TrackInfoTask trackInfoTask;

    /** Context menu identifier for Track Info menu item */
    private static final int TRACK_INFO_GROUP_ID = 6;

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Ends the fetch and clears the track info fields before the values of a new item are
     * written.
     */
    void resetTrackInfo() {
        // Clears the task, the item and all text fields, resetting the scroll to the top.
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Drops a track info dialog built earlier, so that the next showDialog builds it afresh from
     * the fields.
     */
    void prepareTrackInfoDialog() {
        // The next showDialog(DIALOG_TRACK_INFO) runs onCreateDialog again.
        removeDialog(DIALOG_TRACK_INFO);
    }

    void showTrackInfo(AudioItem item, PlaylistItem details) {
        // Clears the fetch state at once, so onSaveInstanceState no longer stores the item.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler's thread. It removes the progress dialog and then fills
                    // the fields.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Both null and the PlaylistItem.empty() result, compared by reference, mean
                    // there are no stream details.
                    if (details == null || details == PlaylistItem.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String linefeed = System.getProperty("line.separator");
                        // A non-empty stream title is appended after two line separators, giving
                        // "Title", a blank line, then "Stream".
                        trackInfoTitle = details.getStreamTitle().length() > 0
                                ? (item.title + linefeed + linefeed + details.getStreamTitle()) : item.title;
                        // A non-zero online value selects the online status text.
                        String status = getString(details.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The status lines are joined with separators: listeners, peak, maximum,
                        // bitrate.
                        trackInfoShoutcast = status + linefeed +
                                getString(R.string.metadata_current_listeners, details.currentListeners, details.uniqueListeners) +
                                linefeed +
                                getString(R.string.metadata_peak_listeners, details.peakListeners) +
                                linefeed +
                                getString(R.string.metadata_max_listeners, details.maxListeners) +
                                linefeed +
                                getString(R.string.metadata_bitrate, details.bitrate);
                    }
                    // Artist, album and year are cleared for every item, so those rows stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showing, so refreshTrackInfoViews fills the new dialog.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * True if the location is different from the last bad one
     *
     * @param location
     */
    private boolean differsFromLastBad(String location) {
        // True only for a non-null location that differs from lastBadLocation. A null location
        // counts as "not different", which skips the stream fetch.
        boolean differs = false;
        // A null location counts as not different.
        if (location != null) {
            if (!location.equals(lastBadLocation)) {
                differs = true;
            }
        }
        return differs;
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch so its result does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Also ends the progress updater loop, which stops at a null service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same layout as onCreate.
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and playlist state every time the activity leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-based playlists refresh on restart.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio547328_PlaylistManager.getStatus(this);
            // EXPANDED runs a fresh expand, SAVED reloads if the file is older than one day, and
            // other statuses do nothing.
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(VALIDITY_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set true here and reset false in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            // Saved only while a fetch is pending; onCreate restarts it through the restored item.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadLocation);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view, since the field may be stale.
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Each key matches the one read in onCreate.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the playback mode from the podcast preferences into playerType.
        playerType = PodcastPreferences.getPlaybackMode(this);
        // bindRequested prevents a second bind while the first is still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dorrizo.newsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorrizo.newsongs.extra.PLAYER_TYPE", 0);
            // The bind intent uses the START action with PLAYER_TYPE 0; onServiceConnected then
            // fills audioService.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a refused bind is retried on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, so the two calls stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrizo.newsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.dorrizo.newsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorrizo.newsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorrizo.newsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorrizo.newsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrizo.newsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorrizo.newsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorrizo.newsongs.Audio547328.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorrizo.newsongs.Audio547328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorrizo.newsongs.Audio547328.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorrizo.newsongs.Audio547328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorrizo.newsongs.Audio547328.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // The service may not be connected yet, so this often shows the reset state until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only when the manager is neither loading nor saving, so requests do not overlap.
        if (playlistExpandable && !(Audio547328_PlaylistManager.isLoading(this) || Audio547328_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (syncTask != null) {
            // Cancels the cache sync so its result is not applied after stopping.
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // bindRequested is reset too, so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped, which ends the progress loop and forces fresh lookups.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch has no background color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The toolbar text color becomes the active tint; -1 falls back to the theme.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Group ids 1 to 4, together with 6 for track info, identify the commands added in
     * onCreateItemContextMenu; the numbered groups 11 to 19 are used as literals.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;

    /**
     * Its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles messages from the AudioCacheService service.
         *
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Display rotation when the activity was created. */
    private int rotation = -1;

    /** If the connection to the service is bound. */
    private boolean serviceBound = false;

    /**
     * True from the moment a bind is requested until onStop unbinds.
     */
    private boolean bindRequested = false;

    /** Audio service */
    private AudioService audioService;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service reference comes from the local binder's serviceReference.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes first, so the seek bar and buttons reflect the newly bound service.
            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startProgressBlinking();
            }

            if (playlist != null && audioService != null) {
                // The audio service may have a newer playlist. Sync up the active playlists.
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds a non-empty playlist that matches, the activity adopts
                // the service's object so both share one state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }

                    }
                } else {
                    // When the service has no playlist or an empty one, it receives this
                    // activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play here starts the track unconditionally, unlike restorePlaylistView,
                // which first checks whether the service is stopped or paused.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Restore the repeat and shuffle icons.
            updateShuffleIcon(getSavedShuffleMode());
            // Restores both indicators from the saved preferences.
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; the audioService reference is kept.
            serviceBound = false;
        }
    };

    /** Cache service is bound */
    private boolean cacheBound;

    /** Cache service */
    private AudioCacheService audioCacheService;

    /** Connection to cache service */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Points the cache service at the shared "audio_cache.dat" file, then merges this
            // activity's older cache file into it, and starts CacheSyncTask.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            // Switch the cache service to the shared cache file
            AudioCacheService cacheService = audioCacheService;
            String loadFilename = "audio_cache.dat";
            if (loadFilename.length() > 0) {
                if (cacheService.cacheMap != null) {
                    // When a different file is current, its map is saved, unregistered and the
                    // service switched; an empty current name switches directly.
                    if (!loadFilename.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.switchToFile(loadFilename, true);
                        } else {
                            cacheService.startSave(cacheService.currentFile, cacheService.cacheMap);
                            AudioCacheService.registerMap(cacheService.currentFile, null);
                            cacheService.switchToFile(loadFilename, false);
                        }
                    }
                } else {
                    // Without a cache map, the service switches to the shared file straight away.
                    cacheService.switchToFile(loadFilename, false);
                }
            }

            // Ask the cache loader to merge this activity's cache file into the shared one
            String oldCacheFilename = "Audio547328_cache.dat";
            // "Audio547328_cache.dat" is merged and deleted unless it is known missing or is
            // already the current file.
            if (oldCacheFilename.length() > 0 &&
                    !AudioCacheService.isNotFound(cacheService, oldCacheFilename) &&
                    !oldCacheFilename.equals(cacheService.currentFile)) {

                Intent loadAndMergeIntent = new Intent(cacheService, AudioCacheLoader.class);
                loadAndMergeIntent.putExtra("com.dorrizo.newsongs.extra.FILENAME", oldCacheFilename);
                loadAndMergeIntent.putExtra("com.dorrizo.newsongs.extra.MERGE_AND_DELETE", true);

                cacheService.startService(loadAndMergeIntent);
            }

            // Each connection starts a new sync, which onStop cancels.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio547328.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears cacheListener as well.
            cacheListener = null;
        }
    };

    /**
     * Alternates on each blink run; it decides whether the next run shows or hides the time label.
     */
    private boolean blinkVisible;

    /** Syncs the cache flags with the playlist in a background thread */
    private CacheSyncTask syncTask;

    /**
     * Task to sync up the playlist cache flags in the background
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        // Host activity of this task
        Audio547328 activity;

        /**
         * Scans the playlist and fixes up the cache status of each track.
         *
         * @param args
         * @return True if the list needs to be refreshed
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            // Walks every track on a background thread, reconciling cache flags and statuses with
            // the files on disk and, if present, the service's playback. Returns true when any
            // change needs the rows redrawn.
            boolean uiNeedsUpdating = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Check if media is ready
                String state = Environment.getExternalStorageState();
                // Read-only media still counts as ready, since files only need to be read.
                boolean mediaIsReady = (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

                // Queued downloads start only on Wi-Fi.
                boolean autoDownload = NetworkUtils.isWifiConnected();
                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isActivePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // Off the active playlist, an empty placeholder is used; isActivePlaylist
                        // is false, so no playback status is rewritten.
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    // Cancellation is checked before each item, so onStop stops the loop early.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            boolean uriMatches;
                            if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                                uriMatches = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                uriMatches = false;
                            }

                            if (activity.audioCacheService.hasItem(uriString)) {
                                CacheItem item = activity.audioCacheService.getItem(uriString);
                                if (item.downloaded) {
                                    // A downloaded flag whose file is gone, or whose media is
                                    // unreadable, is cleared.
                                    if (!(mediaIsReady && activity.cachedFileExists(item.filename))) {
                                        // The downloaded file is gone.
                                        activity.audioCacheService.setItemFlag(uriString, false);
                                        uiNeedsUpdating = true;
                                    }
                                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    // A DOWNLOADED status with no flag gets the flag when the file
                                    // exists, and is otherwise reset to NONE.
                                    if (mediaIsReady && activity.cachedFileExists(item.filename)) {
                                        activity.audioCacheService.setItemFlag(uriString, true);
                                    } else {
                                        // Item is downloaded, but not anymore
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.Status.NONE);
                                    }
                                    uiNeedsUpdating = true;
                                }

                                CacheItem.Status status = item.status;
                                // On Wi-Fi, queued downloadable non-stream items are sent to the
                                // download queue.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    // Item is waiting for WiFi to become available
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isActivePlaylist || !uriMatches)) {
                                    // Item is marked as playing, but it is not the current track
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.Status.STOPPED);
                                    // An item marked PLAYING or STREAMING that is not the current
                                    // track is set to STOPPED.
                                    uiNeedsUpdating = true;
                                }
                            }

                            if (isActivePlaylist && uriMatches) {
                                // Reflect the playback state of the current track
                                CacheItem.Status playingStatus;
                                // The current track's status follows the service: streaming,
                                // playing or paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playingStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Stopped or preparing leaves the current track's status
                                        // as it was.
                                        continue;
                                    }
                                    playingStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uriString, playingStatus);
                                uiNeedsUpdating = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uriString)) {
                                CacheItem item = activity.audioCacheService.getItem(uriString);
                                if (item.downloaded) {
                                    if (mediaIsReady && activity.cachedFileExists(item.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uriString, false);
                                } else {
                                    if (item.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mediaIsReady && activity.cachedFileExists(item.filename)) {
                                        activity.audioCacheService.setItemFlag(uriString, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.Status.NONE);
                                    }
                                }
                                // Reached only after a flag or status was written; the continue
                                // statements skip unchanged items.
                                uiNeedsUpdating = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute.
            return uiNeedsUpdating;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            boolean uiNeedsUpdating = (Boolean) o;
            // A cancelled task, or one with no changes, does not redraw the rows.
            if (!isCancelled() && uiNeedsUpdating) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
