/*
 * Shows a fixed playlist of audio tracks in a RecyclerView and drives a bound AudioService to play
 * it, with a seek bar, play/pause/previous/next buttons and shuffle and repeat indicators. onStart
 * binds AudioService and AudioCacheService and registers local broadcast receivers, and onStop
 * undoes all of it. Service callbacks and broadcasts about player state, position, now-playing
 * text and playlist load or expand results update shared fields such as playlist, audioService and
 * statusText, and then redraw the controls. The playlist is either built at once from resource
 * arrays or loaded and expanded in the background by Audio490939_PlaylistManager, which reports
 * back by broadcast. Shuffle and repeat modes persist in SharedPreferences, while context menu
 * actions fetch track info into dialogs, set ringtones after permission checks, and start or
 * cancel cached downloads.
 */
package com.mivorio.dev710560.app899058;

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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Shows a list of audio items and plays them as a playlist.
 */
public class Audio490939 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The "getting" dialog is a
     * spinner whose preparation starts the fetch, and its result fills the fields that the track
     * info dialog displays.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These three codes are used both as pendingType values and as permission request codes in
     * onRequestPermissionsResult. REQUEST_WRITE_SETTINGS is an activity result code instead, so it
     * must stay different from all three.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean initialized = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();
    /**
     * Ringtone request and track waiting for a permission to be granted.
     */
    private int pendingType = -1;
    /**
     * pendingType and pendingTrack form one pair: a ringtone request code and a playlist index
     * saved while a permission prompt or the settings screen is open. -1 in either field means
     * nothing is pending, and every path that ends or abandons a request resets both.
     */
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Item whose track info is being fetched.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch task, if any. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared when results are shown.
     */
    LoadTask pendingInfoTask;
    /**
     * URL of the last live stream whose page could not be parsed or was not a station, so that
     * onPrepareDialog skips fetching it again. It is volatile because the fetch task's error
     * callback writes it while the UI thread reads it. It survives restarts under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Passed to AppSettings.getAppName when share text falls back to the app name.
     */
    int fallbackIconId = -1;
    /** The playlist to play. */
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * Whichever of onServiceConnected and refreshPlaylistView sees it first plays it once and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private Toast toast = null;
    /**
     * Starting value only; applyToolbarColor replaces accentColor and inactiveColor from the theme
     * or the toolbar swatch.
     */
    private int accentColor = -536870913;
    private int toolbarColor;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set when the connection arrives. bindRequested stops onStart from binding a
     * second time while a bind is still on its way. onStop clears both.
     */
    private boolean serviceBound = false;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * Holds the return value of bindService, so true means the bind was accepted; cacheService
     * stays null until onServiceConnected runs.
     */
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * When true, the next service connection or playlist view refresh plays track 0. onCreate
     * always starts it as false.
     */
    private boolean refreshPending;
    /**
     * Records that a refresh animation was requested before the options menu existed, so
     * onCreateOptionsMenu can start it. It is saved across restarts as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True when the track resources need expanding by the playlist manager instead of being built
     * in place. It drives loading, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private int displayRotation = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so its background loop stops at the next item.
     */
    private CacheStateTask cacheStateTask;
    private PendingLoad infoFetcher;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, used as a progress indicator by expanding its action view. It is null
     * before the menu exists or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Looked up lazily and cleared in onStop. refreshPlaybackUi always looks it up again so that a
     * stale view is never used.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Play and pause share one slot: updatePlayPauseButtons shows one of them and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /*
     * Which context menu options to offer: ringtone, notification sound and alarm sound.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the context menu share entry, while shareMenuVisible decides whether the
     * options menu keeps its share item.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Mirror of the track title text, kept by setTrackTitle. It is saved in the instance state and
     * compared with the no_track string to decide whether a title may be replaced or cleared.
     */
    private String statusText;
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, so Runnables posted from fetch callbacks run
     * on the UI thread, where dialogs can be shown or removed.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Each tick flips the current time text between visible and invisible, which makes it blink
     * while playback is paused. startBlinking and stopBlinking control the Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Updates the seek bar and time text from the service, then posts itself again after 1000 ms
     * for as long as the service reports playing, so the chain ends on its own once playback
     * stops. A position of -1 shows "0:00"; SeekBar clamps the negative progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progressValue = audioService.getPosition();
                    if (progressValue != -1) {
                        seekBar.setProgress(progressValue);
                        setCurrentTimeText(TimeFormatter.format(progressValue));
                    } else { // -1: not prepared yet, or other problem
                        seekBar.setProgress(progressValue);
                        setCurrentTimeText("0:00");
                    }
                    // Already playing: update progress after 1 second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Builds the share text "title (artist, album, year)", leaving out empty parts along with
     * their commas, and appends the item's URI when it is shareable. For example, title "Song",
     * artist "A" and year "2001" with no album give "Song (A, 2001)". With no title the URI alone
     * is used. The result is always wrapped in the listening_to format string, so a null item
     * still yields that string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying = title + " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            nowPlaying += album;
                            if (haveYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (haveYear) {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // A URI is added only when the item says it is shareable, separated from the title
                // part by one space.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else { // No title
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // listening_to is formatted with a single argument, the composed text.
        return getString(R.string.listening_to, nowPlaying);
    }
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs when the AudioService bind completes. It keeps the service reference, redraws the
        // controls to match a player that may already be running, and then reconciles playlists.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds the service through serviceRef. The null checks that follow cover
            // the case where get() yields nothing.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // The player might already be running.
            refreshPlaybackUi();
            // If the player is paused, blink the time text.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // If the service has no playlist, this one is handed over without auto start. If the
            // service already plays the same list, this activity adopts the service's instance and
            // gives it to the adapter, so the current index and player state are shared. A
            // different list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending autoplay track wins over a pending refresh; either one is consumed
                // here so that refreshPlaylistView does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateIndicators();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at "audio_cache.dat" and then folds this activity's own cache
        // file into it. The order makes the merge target the shared cache.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio490939_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            infoFetcher = null;
        }
    };
    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is open; the OK button and cancel clear it. It is saved so
     * that a recreated activity can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the description, saved on rotation and restored by a post after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * Listen for broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless the service is playing this activity's playlist, so
         * another list's playback cannot change this screen. The state extra must be a PlayerState
         * name, because valueOf throws otherwise.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not the name of a PlayerState
                // constant.
                switch (AudioService.PlayerState.valueOf(stateStr)) {
                    // Preparing: shows the title the service reports, switches to the pause
                    // button, stops blinking and resets progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: resets the seek bar and clears the title, but keeps a "No track"
                    // message that is already shown.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: refreshPlaybackUi sets the seek range and position and starts
                    // progressUpdater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused: the play button comes back and the elapsed time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list shows the new state of the
                // current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int seekPos = intent.getIntExtra("com.mivorio.dev710560.app899058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes "No track". Non-empty text that arrives while the service is
                // stopped is blanked, unless "No track" is already shown.
                String title = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    // Once the service has stopped, clear the text unless "No track" is showing.
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app899058.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app899058.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Broadcasts from the PlaylistManager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles results from the playlist manager. A loaded or expanded list replaces the field,
         * keeps the current shuffle and repeat modes, is bound to the service and redrawn. A
         * failed load falls back to expanding, and errors while expanding stop the refresh
         * animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playingShuffled is true when the service has no playlist or plays the same one.
                // In that case the new list is also installed in the service below, after
                // bindPlaylist has matched its current index.
                boolean playingShuffled = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the playlist field is replaced, so the new list takes
                // the current modes instead of whatever the loaded copy carried.
                Playlist.RepeatMode repeat = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffle = getCurrentShuffleMode();
                Playlist loaded = Audio490939_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    bindPlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    // The manager's current playlist is set to the adopted list and saved back
                    // under the same file name.
                    savePlaylist();
                    if (playingShuffled) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    // If the player is paused, blink the time text.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the list is built from resources; the result comes
                // back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as after a load, but without saving, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean playingShuffled = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffle = getCurrentShuffleMode();
                Playlist expanded = Audio490939_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    bindPlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    if (playingShuffled) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not an expanded list was available, so the refresh indicator
                // never stays on.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, because valueOf throws on
                // anything else. Only ERROR_EXPANDING gets a reaction.
                String statusStr = intent.getStringExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Load the saved playlist if it is no older than the given age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load "Audio490939_playlist.json". A saved copy
        // older than maxAgeMillis is not used, and 0 requests a fresh expansion. The outcome
        // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent load = new Intent("com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.action.LOAD", null, this, Audio490939_PlaylistManager.class);
        load.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490939_playlist.json");
        load.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    /**
     * Fills the dialog fields for a live stream. Without station info, the title is just the item
     * title and the station section is empty. With info, a non-empty song title is appended after
     * a blank line: for "Radio" and song "Tune" the title becomes "Radio", two line separators,
     * then "Tune".
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String lineSep = System.getProperty("line.separator");
            String name = info.getSongTitle();
            if (name.length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + name;
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline, current and unique listeners, peak, maximum, and
            // bitrate, each built from a format string.
            trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                getString(R.string.metadata_bitrate, info.bitrate);
        }
        // Live stream info never has artist, album or year, so onPrepareDialog hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the station info listener, which may run off the UI thread. The pending fields
     * are cleared at once so that a save made in between does not restart the fetch, and all
     * dialog work is posted to uiHandler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingInfoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the progress dialog even if nothing was found.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the inactive color. SHUFFLE keeps the current drawable
     * and only tints it with the accent color. Any other mode also gets the inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this list and to the service's list, persists it, and can toast a
     * message. When the two lists are one object (adopted in onServiceConnected), the first
     * shuffle already reordered it; hasSameOrder then holds, so the list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Saved as "PLAYLIST_MODE" with commit, which writes synchronously, so getSavedShuffleMode
        // sees the new value right away.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * accent color, and ALL_TRACKS the plain icon in the accent color. The primary color filter
     * set for ALL_TRACKS is replaced by the SRC_IN accent filter after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on this list, refreshes the indicator and persists it as
     * "REPEAT_MODE". Playback follows the service's repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the `which` argument. The cancel
     * listener covers back or outside taps, so every path can reset the pending request.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The pause button shows only when playing is true and the service is playing this activity's
     * list; otherwise play shows. Buttons are found lazily and kept in their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a cache file name to a path through the cache service and checks that the file exists.
     * It is false when the service is not bound or the name is null or empty.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URL other than the last one marked bad. A null lastBadHtml therefore
     * lets every URL through.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Hand the given playlist to the service, keeping the current track if the service is playing the same list.
     */
    private void bindPlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. When the service holds a list other than this.playlist
        // that is the same playlist, newPlaylist's current index is moved to the track the service
        // is on: first the service list's own index if its item matches the service's current
        // item, else a search by item and then by URI. A service list for a different playlist
        // makes the method return without changing the service.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isIdenticalTo((Object) playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Example: the service list says index 3 but the service now plays the item at
                    // 5. The item check fails, indexOf finds 5 in the new list, and index 5
                    // becomes current. An index of -1 is skipped by isValidIndex.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's player state into the new list so rows can draw it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The central guard for which service events and controls apply to this screen. It needs both
     * objects and the service's list to be the same playlist, as isSamePlaylist decides.
     */
    private boolean isPlayingPlaylist() {
        // Playing only if the service uses this activity's playlist.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Before Android 6.0 writing system settings needs no permission.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API level 23, so the version test must come
        // first.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    private boolean hasTelephony() {
        // A missing TelephonyManager is treated as a phone, so the ringtone option stays
        // available.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then shows zero progress and "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Blinking can stop during the invisible phase, so the time text is forced visible. Nothing
     * happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getCurrentShuffleMode());
        updateRepeatIndicator(getCurrentRepeatMode());
    }

    /**
     * The refresh item's action view is expanded as a busy indicator. Without the menu item the
     * request is kept in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu item is not there yet: start once the menu is created.
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Clears progressPending even when there is no menu item, so a later menu creation does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Brings the playback controls in line with the service. If the service plays this list, it
     * enables seeking, sets the range from the duration, shows the position and total time, starts
     * progressUpdater while playing and installs the seek listener. Otherwise it disables seeking,
     * zeroes both times, shows "No track" and stops blinking.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the text only when no title view has been
                    // looked up yet, or when nothing meaningful is shown.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1, such as before the track is prepared, is shown as "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this list; programmatic
                // setProgress calls pass fromUser false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so no row keeps showing a playing state for a list the service is
            // not playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The manager reads the list from its static current playlist, so setCurrentPlaylist must
        // come before startService.
        Intent save = new Intent("com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.action.SAVE", null, this, Audio490939_PlaylistManager.class);
        save.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490939_playlist.json");
        Audio490939_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, then restores
     * the saved scroll position. Once the service is bound, it plays autoPlayTrack or, if a
     * refresh is pending, track 0. Because && binds tighter than ||, play starts when the service
     * is stopped, or when it is paused on a different list; a paused same list is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio490939));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay and no pending refresh, the method returns without touching
                // refreshPending.
                if (!refreshPending) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    private SharedPreferences getModePreferences() {
        // One preferences file shared by audio activities holds the shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev710560.app899058.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value is never null while preferences exist, because OFF is the default. The
     * fallback through the playlist and the service applies only when getSharedPreferences gives
     * null. A stored string that is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same resolution as for repeat, with SEQUENTIAL as the stored default and "PLAYLIST_MODE" as
     * the key.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to the top, and
     * scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
     * the list's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and
     * item ids encode the row position; onContextItemSelected reads both back. Track info is
     * offered only for a non-null item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio490939_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play installs this list in the service and starts it at
     * the list's current index, or at 0 without a list. Previous and next go to the service when
     * it plays this list; otherwise they only move the list's own index and redraw the rows. With
     * no list a toast is shown.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    play.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                    startService(play);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each
                // time.
                switch (getCurrentRepeatMode()) {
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
    }

    /**
     * The menu item id is the playlist position set in onCreateItemContextMenu, and the group id
     * selects the action. Ids of -1 and unknown groups go to super. Known groups return true even
     * when their guard blocks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int position = menuitem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuitem);
        }
        switch (menuitem.getGroupId()) {
            // Ringtone, notification and alarm follow one route. When system settings are
            // writable, the storage permission is checked next; otherwise the user is sent to the
            // write settings screen first. Both routes record the request and the position as
            // pending.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThen(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsThen(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThen(REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsThen(REQUEST_SET_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThen(REQUEST_SET_ALARM, position);
                    } else {
                        requestWriteSettingsThen(REQUEST_SET_ALARM, position);
                    }
                }
                break;
            // Shares text about the chosen row through ACTION_SEND. If the built text were empty,
            // the app name would be used inside listening_to instead.
            case 4:
                if (shareAllowed) {
                    AudioItem item = null;
                    String nowPlaying = "";
                    String extraInfo = "";
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            nowPlaying = buildNowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                extraInfo = AppSettings.getAppName(this, fallbackIconId);
                                nowPlaying = getString(R.string.listening_to, extraInfo);
                            }
                            Intent send = new Intent(Intent.ACTION_SEND);
                            send.setType("text/plain");
                            send.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            startActivity(send);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // pendingItem is set before showDialog, because onPrepareDialog for the progress
            // dialog reads it to start the fetch.
            case 6:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download then play: builds a PLAY intent for the position, with this list's id, the
            // manager's action prefix, the title and a PendingIntent that reloads the saved
            // playlist. The whole intent is wrapped in a PendingIntent for the cache service to
            // fire once the file is there. Each PendingIntent takes a fresh RequestCodes number so
            // the two are not merged. Live items are never downloaded.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && ! (item.type.isLive())) {
                        int playIntentId = RequestCodes.next();
                        Playlist p = playlist;
                        String title = item.title;

                        Intent play = new Intent("com.mivorio.dev710560.app899058.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", position);
                        play.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            play.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_ID", p.id);
                        }
                        play.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_MANAGER_PREFIX", Audio490939_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.mivorio.dev710560.app899058.extra.TITLE", title);
                        }
                        Intent load = Audio490939_PlaylistManager.createLoadIntent(this, "Audio490939_playlist.json");
                        play.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, playIntentId, play, 0);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, playIntent);
                            } else {
                                Intent cache = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", item.uri);
                                cache.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", true);
                                cache.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cache);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the bound service downloads if the file is absent; otherwise a
            // DOWNLOAD intent with autoplay off is sent.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !(item.type.isLive())) {
                        if (cacheService != null) {
                            cacheService.downloadIfAbsent(item.uri);
                        } else {
                            Intent cache = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cache.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", item.uri);
                            cache.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", false);
                            startService(cache);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one, nothing happens.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
            case 14: /* Play now */
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (17 below) act only when the service plays this list and the row is
            // its current track, so a menu on another row does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                }
                break;
            case 18: /* Reset: seek to the start and reset the cached item. */
                // The row's cached size is reset to 0 in either case. The seek to the start
                // happens only when the row is the track playing from this list, and the rows are
                // redrawn whenever something changed.
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        needUpdate = true;
                    } else {
                        /* Item is not being played: only update the cache. */
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            needUpdate = true;
                        }
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file for the row, directly or through a DELETE intent when
                // the cache service is not bound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        } else {
                            /* Cache service is not bound; ask it to delete the file. */
                            Intent cache = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cache.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", item.uri);
                            startService(cache);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuitem);
        }
        return true;
    }
    /**
     * Builds the screen: inflates the music controls, wires buttons and the list, restores saved
     * fields, then gets a playlist. If the manager is idle and the list is expandable, a saved
     * copy is loaded; if the manager is idle and the list is not expandable, it is built from
     * resources at once; if the manager is busy, its broadcast supplies the list. It ends by
     * routing volume keys to music, loading the content ad box, recording the display rotation and
     * coloring the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio490939_activity_title);
        // Inflate the music controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View stubParent = controlsStub.inflate();
            if (stubParent == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        /* The adapter will not change the layout size of the RecyclerView. */
        recyclerView.setHasFixedSize(true);

        /* Connect the RecyclerView to a LinearLayoutManager. */
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when an open info dialog or an unfinished fetch is being restored. The saved
        // playlist is then loaded with a maximum age of 0 instead of a day.
        boolean fromDialogCommand = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            fromDialogCommand = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                fromDialogCommand = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum= savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist= savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear= savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title text is restored and shown before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so a rotation does not replay the track.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // Only an idle manager gets a new load. While it is loading or expanding, its result
        // arrives through PlaylistManagerReceiver.
        if (!Audio490939_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio490939_track_types,
                R.array.Audio490939_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                /*
                 * A saved playlist up to a day old is used, unless a dialog is being restored.
                 */
                long maxAgeMillis = showingTrackInfo || fromDialogCommand ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable lists are built in place from the track file, title, description
                // and type arrays, with the current modes and this class name as playlist id, and
                // shown at once.
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.key = "Audio490939/playlist_4";
                Playlist.PlaylistExpander withTracks = pb.withResources(this,
                        R.array.Audio490939_track_files,
                        R.array.Audio490939_track_titles,
                        R.array.Audio490939_track_descriptions,
                        R.array.Audio490939_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getCurrentShuffleMode();
                withTracks.repeatMode = getCurrentRepeatMode();
                withTracks.playlistId = this.getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else { // Load or expansion in progress
            // On a fresh start the expandable flags are computed here; after a restart the
            // restored values are kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio490939_track_types,
                    R.array.Audio490939_track_files);
            }
            // Only an expansion, not a load, shows the refresh indicator.
            if (Audio490939_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout)); // Built-in ad box, if any
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch is known yet, so applyToolbarColor takes the accent from the toolbar
        // theme.
        applyToolbarColor(-1);
    }
    /**
     * Builds the track info dialog around a freshly inflated view, whose OK and cancel actions
     * clear showingTrackInfo, and an indeterminate progress dialog for fetching. Cancelling the
     * progress dialog cancels the running task and removes the dialog so it is built fresh next
     * time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface d, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface d) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog) dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        // Without a running task the cancel does no extra work.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * Inflates the options menu. The share item is pinned to the bar or removed. The refresh item
     * is kept only when refreshNeeded is set, and an animation requested earlier is started now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) { // Refresh was started before the menu item existed.
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels any running fetch, drops the pending item, stops the blinker and releases the
     * service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Shuffle items leave handled false so super also sees them. Repeat items need a playlist,
        // and without one they pass to super.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh: {
                // Remember where the list is now, then expand it to reflect any recent changes.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            }
            // Prefers the track the service holds: its title unless that title is "No track", plus
            // a shareable URI. Without a service track, the list's current item is used. If the
            // text is still empty, "listening to" plus the app name is shared.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(current);
                }
                String extraInfo = "";
                if (nowPlaying.length() == 0) {
                    extraInfo = AppSettings.getAppName(this, fallbackIconId);
                    nowPlaying = getString(R.string.listening_to, extraInfo);
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(send);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
        } else { //If we didn't handle it, let the superclass try to do so.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so a return or recreation
        // scrolls back to the same row.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a dialog is shown. For track info, each section (title, artist, album, year,
     * station info, description) shows its heading, rule and text when the value is non-empty and
     * hides them otherwise; an empty title shows track_has_no_title. For the progress dialog, the
     * fetch for pendingItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live items get station info, unless their URL failed before, in which case empty
            // info is shown at once. Asset items have their file metadata read, and all other
            // items have metadata read from their URL. With no item, the spinner is removed
            // through a post.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;
                        FetchArtInfoTask.DownloadListener2 shoutcastListener = new FetchArtInfoTask.DownloadListener2() {
                            @Override
                            public void onInfoLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only the unparsable and not-a-station errors mark the URL, so
                                // the next request for it skips the fetch and shows the item
                                // without station info.
                                if (code == FetchArtInfoTask.ERROR_UNPARSABLE || code == FetchArtInfoTask.ERROR_NOT_A_STATION) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        FetchArtInfoTask task = new FetchArtInfoTask(shoutcastListener);
                        pendingInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                // Called with the metadata result. Null info leaves every field null, and the
                // dialog then shows the no-title text and hides the empty sections.
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfoLoaded(AudioInfo info) {
                        String title = info == null ? null : info.title;
                        String artist = info == null ? null : info.artist;
                        String album = info == null ? null : info.album;
                        String year = info == null ? null : info.year;
                        pendingInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(metadataListener);
                    pendingInfoTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when set: folder "audio" and URI "a.mp3"
                        // open "audio/a.mp3", while an empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingInfoTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are not assets read metadata from their url; an asset whose open
                // failed has already returned above.
                StreamInfoTask task = new StreamInfoTask(metadataListener);
                pendingInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu opens. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getCurrentRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(itemId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return from the write settings screen, a granted permission continues the saved request
     * with the storage permission check. A refusal drops the pending pair.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    ensureStoragePermissionThen(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * A granted permission carries out the pending request for pendingTrack with the matching
     * ringtone type. The pending pair is cleared afterwards whatever the request code or outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * On returning to a stopped activity, an expandable list is refreshed from the manager: an
     * EXPANDED status leads to another expansion, and a SAVED status leads to loading a copy up to
     * a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio490939_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view here, because it exists only while the
     * dialog is showing. Every other dialog field is saved as is, even when null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the cache service and the audio service unless already bound or a bind is on its way.
     * It registers the three local receivers once each, and redraws the playback controls from
     * whatever service state is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev710560.app899058.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent start = new Intent("com.mivorio.dev710560.app899058.audio.action.START", null, this,
                    AudioService.class);
            start.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
            bindService(start, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app899058.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app899058.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Unbinds both services and unregisters the receivers, so no callback reaches a stopped
     * activity. An expandable list is saved unless the manager is already saving or expanding.
     * Cached view fields are dropped so they are looked up again after onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (playlistExpandable && !Audio490939_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Records the request and the track, then sets the item if write storage permission is
     * granted. Otherwise it requests the permission, first through an explanation dialog when the
     * platform asks for a rationale; onRequestPermissionsResult finishes the request.
     */
    private void ensureStoragePermissionThen(int requestCode, int trackIndex) {
        pendingType = requestCode;
        pendingTrack = trackIndex;
        int status = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (status != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType doubles as the permission request code, so the
                                // result handler maps it back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio490939.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is granted.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingTrack = -1;
        }
    }
    /**
     * The settings screen is started for a result so that onActivityResult can continue
     * after the permission status might have changed.
     */
    private void requestWriteSettingsThen(final int requestCode, final int trackIndex) {
        // Explains the need to the user and opens this app's write settings page for a result.
        // onActivityResult then continues with the saved request, or drops it if the permission is
        // still missing.
        pendingType = requestCode;
        pendingTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent changeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        changeSettings.setData(Uri.parse("package:com.mivorio.dev710560.app899058"));
                        startActivityForResult(changeSettings, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }
    /**
     * One Toast is reused, so quick repeated toggles replace the text instead of queueing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    /**
     * Apply a color to this activity's playback control and indicator buttons.
     */
    private void applyToolbarColor(int swatchColor) {
        // -1 means no color was given, so the accent is taken from the toolbar theme; if the theme
        // cannot be resolved, the previous accent stays. The inactive color is derived from the
        // accent through the theme and falls back to the accent itself. The accent tints playback
        // buttons, title and times, and the inactive color tints the shuffle and repeat
        // indicators.
        if (swatchColor == -1) {
            int mb = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (mb != 0) {
                swatchColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, mb));
                accentColor = swatchColor;
            }
        } else {
            accentColor = swatchColor;
        }
        inactiveColor = accentColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, theme), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtTrackTitle = (TextView)findViewById(R.id.track_title);
        if (txtTrackTitle != null) {
            txtTrackTitle.setTextColor(accentColor);
        }
        TextView time1 = (TextView) findViewById(R.id.time_current);
        if (time1 != null) {
            time1.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time2 = (TextView) findViewById(R.id.time_total);
        if (time2 != null) {
            time2.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout llPlayControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llPlayControls != null) {
                llPlayControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    private void setAsRingtone(int position, int type) {
        // Checks in order: external storage mounted, a playlist present, a valid item, not a live
        // stream, and telephony for the ringtone type. Only then is SetRingtoneService started
        // with the item, the list folder and the type. Each failed check shows its own toast.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtone.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtone.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtone);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void playTrack(int position) {
        // The item is taken from the adapter, so without an adapter nothing plays. The list is
        // installed in the service with auto start off, and a PLAY intent for the position is
        // sent. If no connection exists yet, the same intent is used to bind, so
        // onServiceConnected redraws the controls; otherwise they are redrawn now. trackTitleView
        // is cleared so the new title is written to a freshly found view.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", position);
            startService(i);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            } else { // The player might already be running.
                refreshPlaybackUi();
            }
        }
    }
    /**
     * Looks the view up once and caches it; the blinker and stopBlinking work on the same view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to display names and throws
        // IllegalArgumentException for any other value.
        int typeResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeResId);
    }
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, because save and restore and the
        // "No track" checks rely on it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    private void expandPlaylist() {
        // Builds an empty seed playlist with the key, the current modes and this class as id, and
        // hands it to the manager. It then asks the manager to fill it from the resource arrays
        // and save it to the playlist file. The result arrives as PLAYLIST_EXPANDED or ERROR, and
        // the refresh indicator runs until then.
        Intent expand = new Intent("com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio490939_PlaylistManager.class);
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.key = "Audio490939/playlist_4";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getCurrentShuffleMode();
        pb.repeatMode = getCurrentRepeatMode();
        pb.playlistId = this.getClass().getName();
        Audio490939_PlaylistManager.setCurrentPlaylist(pb.build());
        expand.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID", R.array.Audio490939_track_files);
        expand.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio490939_track_titles);
        expand.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio490939_track_descriptions);
        expand.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio490939_track_types);
        expand.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490939_playlist.json");
        expand.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        startRefreshAnimation();
    }

    /**
     * Brings the cache state of the playlist's items up to date with the files and the player.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * doInBackground reads this activity's fields, so the field must be set before execute.
         * Results reach the list only through onPostExecute.
         */
        Audio490939 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = activity.playlist;
            boolean changed = false;
            if (current != null && activity.cacheService != null) {
                // The two flags from ConnectionState gate the cached file checks and the start of
                // queued downloads.
                boolean storageReadable = ConnectionState.isWifi();
                boolean canDownload = ConnectionState.isOnline();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // playing item, so no row of this list counts as current.
                    AudioItem playingItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(playingItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned item stays pinned only while the flag holds and its
                                // file exists. An unpinned DOWNLOADED item is pinned when its file
                                // exists, and is reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(storageReadable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only while online, and live or
                                // non-downloadable items never do. Items still marked PLAYING or
                                // STREAMING that are not the current track of this list fall back
                                // to STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.downloadIfAbsent(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state the
                            // row is left unchanged.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pinned and downloaded file checks run,
                    // and every tracked item that reaches the end of its checks counts as a
                    // change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
