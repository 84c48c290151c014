/*
 * Presents a list of audio tracks with playback controls, while playing and caching happen in two
 * bound services, AudioService and AudioCacheService. onStart binds both services and registers
 * three local-broadcast receivers, and onStop undoes that, so bindings and receivers only exist
 * between the two calls. The playlist field is the hub: it is built from string-array resources or
 * delivered by Audio490946_PlaylistManager through a broadcast, then reconciled with the service's
 * copy. Shuffle and repeat modes persist in SharedPreferences and are mirrored to the playlist,
 * the service and the indicators. Menus and rows turn the user's choices into service intents,
 * dialogs and background metadata fetches.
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
 * Acts as the click listener for every control button found in onCreate, and receives row clicks
 * and context-menu requests from PlaylistAdapter through the two adapter interfaces.
 * setupPlaylistView creates the adapter with this activity passed as its first three arguments.
 */
public class Audio490946 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Background swatch colour received in onToolbarSwatchReady and painted onto the music
     * controls bar; it keeps its previous value when the swatch reports -1.
     */
    private int toolbarColor;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Passed to AppSettings.getAppName whenever share text has to fall back to the app name, in
     * both the context-menu share and the options-menu share.
     */
    int appIconIndex = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio490946_activity_title);
    }

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether the title should be cleared or
     * refilled from the service, and it is saved as "StatusText" across recreation.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
     * path checks it for null, because until the bind completes the controls have no service to
     * talk to.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while cacheConnection is bound; onStart stores the result of bindService here, so it
     * becomes true as soon as the bind is accepted, before onServiceConnected runs.
     */
    private boolean cacheBound;
    /**
     * Bound cache service; when it is null, the context-menu download and delete commands start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager obtained in onCreate; every receiver is registered with it in
     * onStart and removed in onStop, so broadcasts from the services are only seen while the
     * activity is started.
     */
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog, filled in onPrepareDialog
     * and read in onSaveInstanceState for the scroll offset; it stays null until that dialog has
     * been created once.
     */
    private View trackInfoView;
    /**
     * Values shown by the track info dialog. They are written by showTrackInfo or the metadata
     * callback just before showDialog, stored in onSaveInstanceState and restored in onCreate, so
     * a dialog reopened after rotation shows the same text at the same scroll offset.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose metadata is being fetched behind GETTING_INFO_DIALOG. It is saved as the
     * "GettingTrackInfo" parcelable, and a restored non-null value makes onCreate treat track info
     * as requested; it is cleared when a fetch finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Background metadata task currently running, if any; it is cancelled from the progress
     * dialog's cancel listener and from onDestroy, and set back to null by each completion path.
     */
    LoadTask metadataTask;
    /**
     * Uri of the last live stream whose art-info fetch failed as unparsable or as not a station.
     * Callbacks on other threads write it, hence volatile; isNewBadHtml compares against it so the
     * same failing uri is not fetched again, and it survives recreation under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Records that showRefreshAction ran before the options menu existed, so onCreateOptionsMenu
     * has to expand the refresh item once refreshItem is found; hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all; it is set when the
     * playlist is expandable and carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; onPrepareDialog only fills the
     * dialog when it is set, and a restored true value makes onCreate load the playlist with a
     * maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * Current playlist of this screen. It may be replaced by the audio service's own object in
     * onServiceConnected, or by the manager's loaded or expanded playlist, so code must not hold
     * an old reference across those events.
     */
    private Playlist playlist;
    private PendingLoad infoLoader;

    /**
     * Refresh menu item, present only when needRefreshAction was true during onCreateOptionsMenu;
     * expanding its action view shows loading progress.
     */
    private MenuItem refreshItem;
    /**
     * A ringtone-style request waiting on a permission. The code is one of the REQUEST_CODE_*
     * values and the extra is the playlist position; -1 in either means nothing is pending, and
     * each grant, denial or cancel path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;

    /**
     * Set when a bind to the audio service has been started and not yet undone; onStart checks it
     * together with serviceBound so a second bind is not issued while the first is pending, and
     * onStop resets it after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * Asks for track 0 to be played once both playlist and service are available; onCreate sets it
     * to false and it is consumed in onServiceConnected or setupPlaylistView.
     */
    private boolean needsReload;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;

    /**
     * True when the track resources need expansion through the playlist manager; then the playlist
     * is loaded or expanded by the manager, saved in onStop and refreshed in onRestart, rather
     * than built directly in onCreate.
     */
    private boolean playlistExpandable;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Used both as permission request codes in setRingtoneWithPermission and as the switch keys in
     * onRequestPermissionsResult; codes 1 to 3 are matched there before anything reaches the base
     * class.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Activity result code for the system write-settings screen; onActivityResult matches it and
     * then resumes the pending request.
     */
    private static final int REQUEST_CODE_ALLOW_WRITE_SETTINGS = 50;

    // Context menu group ids
    private static final int SET_RINGTONE_COMMAND = 1;
    /**
     * The group id selects the command in onContextItemSelected, while the item id carries the
     * playlist position, so a row index travels with any command; an item id of -1 is passed
     * straight to the base class.
     */
    private static final int SET_NOTIFICATION_COMMAND = 2;
    private static final int SET_ALARM_COMMAND = 3;
    private static final int SHARE_COMMAND = 4;
    private static final int SHOW_TRACK_INFO_COMMAND = 6;
    private static final int DOWNLOAD_AND_PLAY_COMMAND = 11;
    private static final int DOWNLOAD_COMMAND = 12;
    private static final int CANCEL_COMMAND = 13;
    private static final int PLAY_SOUND_COMMAND = 14;
    private static final int PLAY_NOW_COMMAND = 15;
    private static final int PAUSE_COMMAND = 16;
    private static final int STOP_COMMAND = 17;
    private static final int RESET_COMMAND = 18;
    private static final int DELETE_COMMAND = 19;

    /**
     * Storage name given to the playlist manager for each load, save and expand request, and
     * inside the load PendingIntent attached to download-and-play, so all of them refer to the
     * same stored playlist.
     */
    private static final String PLAYLIST_STORAGE_FILE = "Audio490946_playlist.json";

    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated shuffle or repeat toggles replace the visible
     * text instead of queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Tint colours for the controls, white with alpha 0xdf until applyToolbarColors replaces them
     * from the theme or the swatch; the indicators use inactiveColor for off states and
     * activeColor for on states.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private boolean serviceBound = false;
    /**
     * Feature switches for the row context menu; each one decides whether onCreateItemContextMenu
     * adds the entry and is checked again in onContextItemSelected before acting. With the values
     * set here only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item is pinned to the action bar; when false onCreateOptionsMenu removes
     * it.
     */
    private boolean shareInActionBar = true;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG = 3;

    /**
     * Visibility used on the next blink tick; the blink runnable applies it and then flips it, so
     * the current-time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts onto the thread that constructed the activity;
     * metadata callbacks use it to run dialog and field updates there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 when none. It is read only
     * on a fresh start and reset to -1 once used, so a recreated activity does not restart the
     * track.
     */
    private int autoPlayTrack = -1;

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE; the list scroll position lives
     * separately in getPreferences, the activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app899058.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode with the saved preference first. loadSavedShuffleMode yields null
     * only when getPrefs returns null, otherwise the stored name or SEQUENTIAL, so the playlist
     * and service fallbacks below apply only in that case.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same precedence as getShuffleMode: the saved preference, then the playlist, then the audio
     * service, then OFF; the later steps are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored string no longer names a
            // RepeatMode, so renaming an enum constant breaks previously saved preferences.
            result = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same valueOf rule as the repeat mode: a stored name that no ShuffleMode constant
            // matches throws instead of falling back to SEQUENTIAL.
            result = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Scrolls the list back to the row saved by saveScrollPosition, or to row 0 when nothing was
     * saved; it needs layoutManager, which onCreate sets before setupPlaylistView can run.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the player state and current track when a playlist
     * exists. findFirstCompletelyVisibleItemPosition returns NO_POSITION for an empty list or one
     * with no fully visible row, which is saved as 0. commit writes synchronously, so the value is
     * on disk before onPause returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when the service is bound and its playlist counts as the same playlist as this
     * screen's; the broadcast receiver, the control updates and prev/next use it to ignore
     * playback of another playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 the app needs the user's explicit write-settings grant to change system sounds,
     * which Settings.System.canWrite reports; on older versions no runtime grant exists, so the
     * check returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }


    /*
     Returns true unless the device reports that it has no phone radio
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Without a TelephonyManager the method keeps its default of true, so only a device that
        // reports PHONE_TYPE_NONE counts as lacking a phone.
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Setting a sound needs external storage mounted for writing; any other state, including
     * read-only, returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been created
     * yet, refreshItem is null, so the request is remembered in startProgressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean justCreated = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            justCreated = false;
        }
        startProgressWhenReady = justCreated;
    }

    /**
     * Collapses the progress view and clears the deferred request, so a menu created later does
     * not start spinning again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Connection for AudioService. On connect it takes the service from the binder's serviceRef,
     * refreshes the controls, reconciles playlists, handles a pending auto-play or reload, and
     * finally repaints the shuffle and repeat indicators. Playback is started only after the
     * service holds the reconciled playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the seek bar reflects whatever the
            // service was already playing.
            updateSeekBarAndControls();

            if (audioService != null) {
                // A service paused on this playlist starts the blinking time display, matching the
                // Paused broadcast handling.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // Give the service this playlist if it has none; otherwise adopt the service's
                // copy when it matches this activity's playlist.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    // When the service already plays the same playlist, this screen adopts the
                    // service's object, so list rows and the service share one current index and
                    // player state; the adapter is switched over too.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // replace the playlist in the adapter with the one in the audio service
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // An explicit auto-play index wins over a reload request, and both flags are
                // cleared, so one track at most is started per connection. For example
                // autoPlayTrack 4 plays row 4 and the pending reload is dropped.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsReload = false;
                }
                else if (needsReload) {
                    // play the first track when a reload was requested
                    playTrackAt(0);
                    needsReload = false;
                }
            }
            // The modes are re-read here because the playlist may have just been replaced by the
            // service's copy.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. Once connected, it selects "audio_cache.dat" as the
     * current cache and then calls mergeAndDelete with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio490946_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The infoLoader reference is dropped together with the binding.
            cacheBound = false;
            infoLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Each broadcast is ignored unless the
     * service is playing this screen's playlist, so playback started from another playlist leaves
     * this screen's title, seek bar and buttons untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlayerState, so
                // the service has to send one of the enum names.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's title and the pause button and resets the seek
                    // bar and time to zero, since the new track's position is not known yet.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        // make sure blinking is turned off
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        // make sure blinking is turned off
                        stopBlinking();
                        break;
                    case Paused:
                        // set play button to play, turn on blinking
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    // The seek bar may be null after onStop, so it is looked up again before being
                    // reset. The title is cleared unless it already shows the no_track text.
                    case Stopped:
                        // reset the seek bar and time, stop blinking
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Each state change repaints the whole list, since rows show per-track playing and
                // paused marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the seek bar and the time text; the same value, in the
                // units TimeFormatter formats, feeds both.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app899058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A non-empty one is blanked when the
                // service is stopped and the title does not already show no_track; for example
                // after a stop, a late "Song" update is shown as an empty title rather than
                // reviving the stopped track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app899058.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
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

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the current
     * one, keeps the saved shuffle and repeat modes, is synced to the audio service and shown; a
     * failed load falls back to expanding from resources, and an expansion error only stops the
     * progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app899058.Audio490946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // audioStopped is true when the service has no playlist or holds one that
                // isSamePlaylist with the current field; only then is the service given the new
                // playlist directly, after the sync below.
                boolean audioStopped = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        audioStopped = true;
                    }
                }

                // Modes are read before the field is replaced, so if the preferences are
                // unavailable they still come from the old playlist rather than the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio490946_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after playlist already points at newPlaylist, so
                    // inside it the current field and the argument are the same object.
                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is written back through the manager straight away, so the
                    // stored copy carries the applied modes.
                    savePlaylist();
                    if (audioStopped) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarAndControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app899058.Audio490946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing usable was loaded, expansion from the track resources starts
                // instead; its result arrives later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app899058.Audio490946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement steps as PLAYLIST_LOADED, except no save is started here, since
                // expandPlaylist asks the manager to save after expanding, and the progress view
                // is hidden afterwards even when no playlist came back.
                boolean audioStopped = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        audioStopped = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio490946_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioStopped) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app899058.Audio490946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app899058.Audio490946.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws on an unknown status name. Only
                    // ERROR_EXPANDING has a reaction, stopping the progress view; other statuses
                    // are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }

            }
        }
    }

    // Hands the new playlist to the audio service, keeping the track the service has selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not identical to this screen's, the new list is
                // only accepted if it is the same playlist; a different playlist makes the method
                // return without touching the service, so playback of another screen survives.
                if (!currentPlaylist.isIdenticalTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when its item still matches what the
                    // service is playing. Otherwise the playing item is searched in the new list
                    // by item and then by uri; for example if the service plays an item that sits
                    // at index 5 in the new list, index 5 becomes current. An index of -1 or out
                    // of range leaves the new list's current index unchanged.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // fall back to matching by uri
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so rows show the right state marks.
                newPlaylist.playerState = audioService.getState();
            }
            // The service receives the new list here whether or not it held a playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds share text as the title, then artist, album and year in parentheses joined by ", ",
     * then the uri when it is shareable. For title "Song", artist "Band" and year "1999" the inner
     * text is "Song (Band, 1999)". Without a title only the uri is used. The result is always
     * passed through the listening_to format, even when empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            boolean haveTitle;
            if (title != null && title.length() > 0) {
                haveTitle = true;
            }
            else {
                haveTitle = false;
            }
            if (haveTitle) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean addParens = false;
                boolean haveArtist;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                else {
                    haveArtist = false;
                }
                boolean haveAlbum;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                else {
                    haveAlbum = false;
                }
                boolean haveYear;
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                else {
                    haveYear = false;
                }
                if (haveArtist || haveAlbum || haveYear) {
                    addParens = true;
                }
                result = title;
                if (addParens) {
                    result += " (";
                }
                if (haveArtist) {
                    result += artist;
                    if (haveAlbum) {
                        result += ", " + album;
                    }
                    if (haveYear) {
                        result += ", " + year;
                    }
                }
                else if (haveAlbum) {
                    result += album;
                    if (haveYear) {
                        result += ", " + year;
                    }
                }
                else if (haveYear) {
                    result += year;
                }
                if (addParens) {
                    result += ")";
                }
                // The uri is only appended when a title exists; the branch without a title uses
                // the uri regardless of hasShareableUri.
                boolean shareable = item.hasShareableUri();
                if (shareable) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Remembers the request, then checks WRITE_EXTERNAL_STORAGE. Without it, either a rationale
     * dialog or the system request runs, and the request code doubles as the permission request
     * code so onRequestPermissionsResult can map the answer back to a sound type. With the
     * permission, the sound is set at once and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int extra) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = extra;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialoginterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when the button is pressed,
                                        // not when the dialog was built; it holds the code stored
                                        // at the top of this method unless something reset it
                                        // meanwhile.
                                        ActivityCompat.requestPermissions(Audio490946.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        // permission result is handled in onRequestPermissionsResult
                                        break;
                                    // Any button other than OK, here the Cancel button which
                                    // shares this listener, drops the pending request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestExtra = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                            }
                        } );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // permission result is handled in onRequestPermissionsResult
            }
        }
        else {
            // Request codes other than the three sound codes do nothing, but still clear the
            // pending values.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsSound(extra, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setAsSound(extra, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    setAsSound(extra, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns "audio_event", built from the lowercased type name.
     */
    private static String getAudioEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringResId);
    }

    /**
     * menuId is the playlist position taken from the context menu item id. Checks run in order:
     * storage mounted, playlist present, index valid, item not a live stream, and for ringtones a
     * phone radio; each failure shows its own toast. On success SetRingtoneService gets the item,
     * the playlist folder and the type.
     */
    private void setAsSound(int menuId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(menuId)) {
                    item = playlist.getItem(menuId);
                }
                if (item != null) {
                    if (!item.type.isLive()) {
                        // A ringtone needs telephony; notification and alarm sounds can still be
                        // set on a device without a phone radio.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(Audio490946.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG ).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is created on first use with
     * empty text and then given the message.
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
     * Applies a repeat mode everywhere it is kept: the service, the playlist, the indicator and
     * the REPEAT_MODE preference, which getRepeatMode reads first. A null or empty message shows
     * no toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist and persists it as
     * PLAYLIST_MODE. Choosing SHUFFLE reorders this playlist; the service's list is reordered only
     * when there is no local playlist or its order differs from the local one, so a shared object
     * is not shuffled twice. SEQUENTIAL only changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // Rows are repainted because shuffling changes their order; recyclerView is set in
            // onCreate before any playlist is built there.
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat icon and tint: OFF uses the plain repeat icon in the inactive colour,
     * ONE_TRACK the repeat-one icon in the active colour, ALL_TRACKS the plain icon in the active
     * colour. The tint applied after the switch comes last and so decides the final colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int colorID = 0;
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorID = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorID = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorID = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(colorID, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps whatever icon is already set and only applies the active tint; SEQUENTIAL
     * resets the icon and applies the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int colorID = 0;
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorID = inactiveColor;
                    break;
                case SHUFFLE:
                    colorID = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(colorID, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both OK and Cancel go to the same click listener, so callers tell them apart by the which
     * argument; a back press or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package. The answer arrives in onActivityResult with REQUEST_CODE_ALLOW_WRITE_SETTINGS;
     * declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int extra) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = extra;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev710560.app899058"));
                            startActivityForResult(intent, REQUEST_CODE_ALLOW_WRITE_SETTINGS);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestExtra = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestExtra = -1;
                }
            });
    }

    /**
     * After the write-settings screen closes, the permission is checked again instead of reading
     * the result code. If granted and a request is pending, setRingtoneWithPermission resumes it,
     * which may still ask for storage permission; otherwise the pending request is dropped.
     * Position 0 counts as pending, only -1 does not.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == REQUEST_CODE_ALLOW_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestExtra);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode,resultCode,resultIntent);
    }

    /**
     * Makes a row current and asks the service to play it. The item comes from the adapter, so a
     * position it does not hold does nothing beyond updating the playlist index. The playlist is
     * handed to the service before the play intent, and titleView is reset so
     * updateSeekBarAndControls refreshes the title from the service.
     */
    private void playTrackAt(int index) {
        AudioItem item;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        item = adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio490946.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", index);
                startService(playIntent);

                titleView = null;
                // When unbound, the play intent is also used to bind, and onServiceConnected then
                // refreshes the controls; when already bound they are refreshed right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBarAndControls();
                }
            }
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter once and reusing it afterwards, then
     * restores the scroll position. With a bound service it handles a pending auto-play or reload:
     * a track starts when the service is stopped, or when it is paused on a different playlist;
     * while the service is playing nothing is started.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio490946));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the test reads stopped || (paused && !isCurrent).
                // For example, a service paused on this same playlist is not restarted, but one
                // paused on another playlist is.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a reload request the method returns here, leaving needsReload false.
                if (!needsReload) {
                    return;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(0);
                }
            }
            needsReload = false;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so -1 (RecyclerView.NO_POSITION) never reaches
        // playTrackAt.
        if (position < 0) return;

        playTrackAt(position);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the controls, the list and the playlist. Saved state restores the track info fields
     * and flags; the launch intent supplies the auto-play row on a fresh start. The playlist then
     * either comes from the manager later, by broadcast, or is built directly from string-array
     * resources, depending on whether the manager is already loading and whether the resources are
     * expandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain a reference to the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio490946_activity_title);

        // The stub is replaced by the music controls layout; with View.NO_ID as the inflated id,
        // the inflated root keeps the id from its own layout. The control buttons are looked up
        // only after this inflation.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View mediaControlsLayout = viewStub.inflate();
            if (mediaControlsLayout == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Fixed size lets RecyclerView skip relayout of the list view itself when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoRequested;
        // A pending metadata item counts as a track info request even when the dialog was not yet
        // showing, so the playlist below is loaded regardless of its age.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            String text = savedInstanceState.getString("StatusText");
            statusText = text;
            if (text != null) {
                setTrackTitle(text);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is read only on a fresh start, so a recreated activity does not play the
            // track again.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        needsReload = false;

        // When the manager is idle, an expandable playlist is loaded through it; a non-expandable
        // one is built here with the fixed key, the saved modes and this class name as id, and
        // shown at once.
        if (!Audio490946_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio490946_track_types, R.array.Audio490946_track_files );
            if (playlistExpandable) {
                // start loading of a new playlist, in the background (in another class)
                needRefreshAction = true;
                // load regardless of age if track info was showing or being fetched
                boolean updateNow = showingTrackInfo || trackInfoRequested;
                // Maximum age 0 when track info is involved, otherwise 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, one day.
                loadPlaylist(updateNow ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio490946/playlist_11";
                Playlist.PlaylistExpander withResources = expander.withResources(this,
                        R.array.Audio490946_track_files,
                        R.array.Audio490946_track_titles,
                        R.array.Audio490946_track_descriptions,
                        R.array.Audio490946_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.playlistId = this.getClass().getName();
                playlist = withResources.build();
                setupPlaylistView();
            }
        }
        else {
            // The manager is already busy. On a fresh start expandability is computed again to
            // decide about the refresh item; after recreation both values come from the saved
            // state. A running expansion shows progress right away.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio490946_track_types, R.array.Audio490946_track_files );
                needRefreshAction = playlistExpandable;
            }
            if (Audio490946_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch text colour yet, so the colours come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. The track info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog, and both OK and cancel clear showingTrackInfo. The
     * progress dialog's cancel stops the running metadata task, forgets the pending item and
     * removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        });
                dialog = builder.create();
                break;

            case GETTING_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling only dismisses the dialog and leaves
                        // pendingItem in place.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills dialogs just before each show. For track info, each optional section (artist, album,
     * year, station data, description) shows its heading, rule and text only when the value is
     * non-empty, and the title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description has been
                                // laid out; scrolling earlier would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            // Chooses the metadata source for pendingItem. Live streams use ArtInfoTask, unless
            // the uri is the one stored in lastBadHtml. Assets are opened from the playlist
            // folder. Everything else is looked up through StreamInfoTask. Every path ends in
            // showTrackInfo. With no pending item, the dialog is removed.
            case GETTING_INFO_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // Live items whose uri failed last time skip the fetch and show the dialog
                        // with empty station info.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;

                            FetchArtInfoTask.DownloadListener2 listener = new FetchArtInfoTask.DownloadListener2() {
                                @Override
                                public void onInfoLoaded(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only the two parse-type failures mark the uri; other errors
                                    // leave lastBadHtml unchanged, so the next attempt fetches
                                    // again.
                                    if (code == FetchArtInfoTask.ERROR_UNPARSABLE || code == FetchArtInfoTask.ERROR_NOT_A_STATION) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            FetchArtInfoTask task = new FetchArtInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {

                        pendingItem = item;
                        // The callback may arrive off the main thread, so the field updates and
                        // the dialog swap are posted through handler.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfoLoaded(final AudioInfo info) {
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GETTING_INFO_DIALOG);
                                            // An empty tag title falls back to the playlist title.
                                            trackTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                            trackArtist = info == null ? null : info.artist;
                                            trackAlbum = info == null ? null : info.album;
                                            trackYear = info == null ? null : info.year;
                                            // An empty station section keeps that part hidden for
                                            // ordinary files; artist, album and year come from the
                                            // tags and may be null.
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;

                            // Asset uris are relative to the playlist folder when one is set; for
                            // folder "music" and uri "a.mp3" the asset opened is "music/a.mp3".
                            String fileName = item.uri;
                            try {
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    fileName = playlist.folder + "/" + fileName;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing to fetch, the progress dialog is removed in a posted runnable,
                    // so the removal happens after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Checks parent reachability for the "material" style through the shared helper.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A background of -1 means no swatch colour, so the controls keep their current background;
     * text colours are applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * With textColor -1 the active colour comes from the toolbar theme, otherwise from the swatch.
     * The inactive colour starts equal to the active one and is then derived from it by the theme
     * when a theme exists. Play, pause, prev, next and the time texts use the active colour; the
     * shuffle and repeat indicators start with the inactive colour.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeAttribute = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeAttribute != 0) {
                int themeRef = ThemeUtils.getThemeStyle(this, themeAttribute);
                activeColor = ThemeUtils.getActiveColor(themeRef);
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;

        int themeAttribute = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeAttribute != 0) {
            int themeRef = ThemeUtils.getThemeStyle(this, themeAttribute);
            inactiveColor = ThemeUtils.getInactiveColor(themeRef, activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    /**
     * Inflates the options menu, pins or removes share, and keeps the refresh item only when
     * needRefreshAction is set. A progress request made before this point, remembered in
     * startProgressWhenReady, is started now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        boolean showShareMenuItem = shareInActionBar;
        if (showShareMenuItem) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry for the current shuffle and repeat modes each time the menu opens,
     * so it follows changes made through the indicator buttons. An unknown mode selects the off
     * entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu childMenu = shuffleModeItem.getSubMenu();
            if (childMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemID;
                switch (shuffleMode) {
                    default:
                    case SEQUENTIAL:
                        itemID = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        itemID = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem item = childMenu.findItem(itemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu childMenu = repeatModeItem.getSubMenu();
            if (childMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemID;
                switch (repeatMode) {
                    default:
                    case OFF:
                        itemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = childMenu.findItem(itemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds a row's context menu. The group id is the command and the item id is the row
     * position, which onContextItemSelected reads back. Track info is offered only for a non-null
     * item; ringtone also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(SHOW_TRACK_INFO_COMMAND, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(SET_RINGTONE_COMMAND, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(SET_NOTIFICATION_COMMAND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(SET_ALARM_COMMAND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_COMMAND, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches row commands by group id, with the item id as row position. Sound commands pass
     * the write-settings check first and then setRingtoneWithPermission; pause, stop and reset act
     * on the service only when this playlist is playing and the row is current. Download and
     * delete use the cache service directly when bound and start it by intent otherwise; cancel
     * needs it bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case SHOW_TRACK_INFO_COMMAND: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // pendingItem is set before showDialog because onPrepareDialog reads it to
                        // start the fetch.
                        pendingItem = audioItem;
                        showDialog(GETTING_INFO_DIALOG);
                    }
                }
                break;
            }
            case SET_RINGTONE_COMMAND:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_SET_RINGTONE, id);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, id);
                    }
                }
                break;
            case SET_NOTIFICATION_COMMAND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, id);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            case SET_ALARM_COMMAND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_SET_ALARM_SOUND, id);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, id);
                    }
                }
                break;
            case SHARE_COMMAND: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // The fallback wraps the app name in the same listening_to format.
                            if (text.length() == 0) {
                                String appTitle = AppSettings.getAppName(this, appIconIndex);
                                text = getString(R.string.listening_to, appTitle);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case PLAY_SOUND_COMMAND:
            case PLAY_NOW_COMMAND:
                playTrackAt(id);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_COMMAND: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canPlay = playlist.isCurrentIndex(id);
                    if (isPlayingThis && canPlay) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, Audio490946.this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            }
            case STOP_COMMAND: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canPlay = playlist.isCurrentIndex(id);
                    if (isPlayingThis && canPlay) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent playIntent = new Intent(audioService.getStopAction(), null, Audio490946.this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            }
            // Reset seeks to 0 when this row is the one playing, and in either case records a size
            // of 0 for its uri in the cache; the list is repainted only if something was reset.
            case RESET_COMMAND: {
                boolean reset = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(id), 0);
                        }
                        reset = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(id), 0);
                            reset = true;
                        }
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case DOWNLOAD_COMMAND:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                        // Without a bound cache service the download is requested by intent with
                        // AUTOPLAY false; a bound service uses downloadIfAbsent.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadIfAbsent(item2.uri);
                        }
                    }
                }
                break;
            case DOWNLOAD_AND_PLAY_COMMAND:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    // Builds a play intent for this row and wraps it in a PendingIntent handed to
                    // the cache service with the download. The playlist id, the manager's action
                    // prefix and a second PendingIntent that loads PLAYLIST_STORAGE_FILE travel
                    // with it. Separate RequestCodes.next() values keep the two PendingIntents
                    // distinct.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                        // use requestCode so results send by intent go back to us
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item2.title;

                        Intent playIntent = new Intent("com.mivorio.dev710560.app899058.audio.action.PLAY", null, Audio490946.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_MANAGER_PREFIX", Audio490946_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev710560.app899058.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio490946_PlaylistManager
                                .createLoadIntent(this, PLAYLIST_STORAGE_FILE);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent means the play request could not be created,
                        // reported as unable to start the audio service.
                        if (pending != null) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, pending);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                    }
                }
                break;
            case DELETE_COMMAND:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(item2.uri);
                        }
                    }
                }
                break;
            case CANCEL_COMMAND:
                // Cancel needs a bound cache service; when unbound nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Cancels and forgets the background cache sync task; onStop calls it.
     */
    private void stopCacheTask() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
    }

    /**
     * Cancels any metadata fetch and stops the blinking before dropping the service reference;
     * onStop has already released the binding when it was bound.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Undoes onStart: unbinds both services, saves an expandable playlist unless the manager is
     * already saving, unregisters the three receivers and forgets cached views. The refresh
     * progress is collapsed as well.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (playlistExpandable && !Audio490946_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        stopCacheTask();

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up lazily, so clearing them forces fresh lookups after a restart.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on each pause, so restoreScrollPosition finds it after
        // recreation.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows exactly one of play and pause. The playing flag is forced false when the service is
     * not on this playlist, so another playlist's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (!isPlaying) playButton.setVisibility(View.VISIBLE);
            else playButton.setVisibility(View.GONE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. Only when the service plays
     * this playlist is the bar enabled, its max set to the duration and its position shown; a
     * position or duration of -1 shows "0:00". While playing, progressUpdater is scheduled 1000 ms
     * later. Otherwise everything is reset to the no_track state.
     */
    private void updateSeekBarAndControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refilled from the service when the view was dropped, or when no
                    // real title is shown yet.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(audioService.getTitle());
                    }
                    int currPos = audioService.getPosition();
                    if(currPos != -1) {
                        seekBar.setProgress(currPos);
                        setCurrentTimeText(TimeFormatter.format(currPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int fullDuration = audioService.getDuration();
                    if (fullDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(fullDuration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only on this playlist's playback; setProgress
                        // calls from the updater and broadcasts report fromUser false and do not
                        // loop back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the track info state, the pending metadata item and the menu flags for onCreate. The
     * dialog's scroll offset is stored only while it is showing; otherwise no offset is saved and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed according to the
     * manager's status: EXPANDED triggers a new expansion, SAVED a load of a copy no older than
     * one day (86,400,000 ms). Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio490946_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the cache and audio services and registers the three receivers, each at most once per
     * start thanks to the flag and null checks. Binding completes later, so the final
     * updateSeekBarAndControls uses the current service reference, and onServiceConnected
     * refreshes the controls again once connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!cacheBound) {
            // bindService returns whether the bind was accepted, and that becomes cacheBound
            // directly.
            cacheBound = bindService(new Intent("com.mivorio.dev710560.app899058.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        playbackType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev710560.app899058.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Create filter(s) for the events you want to receive
            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev710560.app899058.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a receiver for the filter.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Register receiver with broadcastManager to catch the event when it is broadcasted.
                broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Create filter(s) for the events you want to receive
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev710560.app899058.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a receiver for the filter.
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // Register receiver with broadcastManager to catch the event when it is broadcasted.
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // Create filter(s) for the events you want to receive
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev710560.app899058.Audio490946.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app899058.Audio490946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app899058.Audio490946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev710560.app899058.Audio490946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev710560.app899058.Audio490946.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a receiver for the filter.
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                // Register receiver with broadcastManager to catch the event when it is broadcasted.
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateSeekBarAndControls();
    }

    /**
     * Handles the options menu. Repeat items need a playlist, otherwise they fall through to the
     * base class. The shuffle items apply the mode but report unhandled, so the base class sees
     * them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean itemHandled = true;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio490946.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else itemHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else itemHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else itemHandled = false;
                break;
            case R.id.share:
                String title = "";
                // Share text prefers what the service is playing: its title in the listening_to
                // format plus a shareable uri. Without a service track it is built from the
                // playlist's current row, and an empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getTitle();
                    if (serviceTitle != null && serviceTitle.length() > 0 &&
                            !serviceTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    title = buildNowPlayingText(item1);
                }

                if (title.length() == 0) {
                    String appTitle = AppSettings.getAppName(this, appIconIndex);
                    title = getString(R.string.listening_to, appTitle);
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio490946.this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                itemHandled = false;
                break;
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Starts expansion of the track resources in Audio490946_PlaylistManager. The manager's
     * current playlist is first set to one built with the key, modes and id but without the
     * resources, which travel as resource-id extras. SAVE_AFTER_EXPANDING makes the manager store
     * the result, and the progress view stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490946.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio490946_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio490946/playlist_11";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio490946_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID", R.array.Audio490946_track_files);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio490946_track_titles);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio490946_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio490946_track_types);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", PLAYLIST_STORAGE_FILE);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist, not through the intent, so it
     * is set before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev710560.app899058.Audio490946.PlaylistManager.action.SAVE", null, this, Audio490946_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", PLAYLIST_STORAGE_FILE);
        Audio490946_PlaylistManager.setCurrentPlaylist(playlist);
        // The playlist manager service saves in the background and reports back via broadcast.
        startService(saveIntent);
    }

    /**
     * minimumAge is sent as the MAX_AGE_MILLISECS extra; the answer comes back as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long minimumAge) {
        Intent loadIntent = new Intent("com.mivorio.dev710560.app899058.Audio490946.PlaylistManager.action.LOAD", null, this, Audio490946_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", PLAYLIST_STORAGE_FILE);
        loadIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumAge);
        // The playlist manager service loads in the background and reports back via broadcast.
        startService(loadIntent);
    }

    /**
     * A null uri counts as not new, so such live items skip the fetch.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // True if the cache service has a file for this path that exists on disk.
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Ends a live-stream metadata request. Task state is cleared at once; the dialog swap runs
     * through handler because callers include background callbacks. With station info the title
     * gets the current song after a blank line and the station section lists status, listeners,
     * peak, maximum and bitrate; artist, album and year are blanked.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG);
                    String title;
                    String shoutcast;
                    // ShoutcastInfo.empty() is compared by reference, which only works if empty()
                    // returns the same instance each time.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // For item title "Radio" and song "Tune" the title becomes "Radio", two
                        // line separators, then "Tune"; an empty song keeps just "Radio".
                        title = info.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                                : item.title;
                        shoutcast = getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate)
                        ;
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackTitle = title;
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Acts only once the time view has been looked up, and leaves it visible so it does not stay
     * hidden after playback resumes or stops.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the position once per second while the service plays. It reschedules itself only
     * while isPlaying is true, so a pause or stop ends the chain; the next
     * updateSeekBarAndControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null ) {
                if (seekBar != null) {
                    int currPos = audioService.getPosition();
                    if (currPos != -1) {
                        seekBar.setProgress(currPos);
                        setCurrentTimeText(TimeFormatter.format(currPos));
                    }
                    else {
                        seekBar.setProgress(currPos);
                        setCurrentTimeText("0:00");

                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick shows or hides the current-time text; Blinker decides the timing. It is started on
     * pause and stopped through stopBlinking and onDestroy.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * statusText is updated even when the view cannot be found, so checks that read it still see
     * the intended text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) titleView.setText(title);
    }

    /**
     * The view is looked up on first use and then cached for the activity's lifetime.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and plays the current
     * row, or row 0 without a playlist. Prev and next go to the service when it plays this
     * playlist, and otherwise only move the local current row. Shuffle toggles between its two
     * modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio490946.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio490946.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio490946.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio490946.this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(Audio490946.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio490946.this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(Audio490946.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }

    /**
     * Completes a storage permission request. The row comes from pendingRequestExtra, stored
     * before the request; codes 1 to 3 set the matching sound only on a grant. The pending values
     * are cleared for every code, including ones forwarded to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    // Brings the cache service's item states in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Has to be assigned before execute; doInBackground reads the playlist and both services
         * through it on a background thread.
         */
        Audio490946 activity;

        /**
         * Walks each row while not cancelled. For tracked items, a pinned file loses its pin
         * unless on wifi with the file on disk; a downloaded unpinned file is pinned under the
         * same condition or reset to NONE. Queued downloadable non-live items start downloading
         * when online, and rows marked playing or streaming that are not the service's current
         * item become STOPPED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean playlistChanged = false;
            if (currentList != null && activity.cacheService != null) {
                boolean isWifi = ConnectionState.isWifi();
                boolean isOnline = ConnectionState.isOnline();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is the comparison
                    // target, so no row matches as the current item.
                    AudioItem audioItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    playlistChanged = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem == null) { continue; }
                        String uri = listItem.uri;
                        boolean same = listItem.isSameAs(audioItem);
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);
                            if (item.pinned) {
                                if (!(isWifi && activity.cachedFileExists(item.fileName))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    playlistChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isWifi && activity.cachedFileExists(item.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                            CacheItem.CacheState state = item.state;
                            if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                if (listItem.isDownloadable() && !listItem.type.isLive()) {
                                    activity.cacheService.downloadIfAbsent(listItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!currentPlaylist || !same)) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                playlistChanged = true;
                            }
                        }
                        // The current item gets STREAMING or PLAYING from the service's mode, or
                        // PAUSED when paused.
                        if (currentPlaylist && same) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                // A current item that is neither playing nor paused, for example
                                // stopped, is left as it is.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                            }
                            playlistChanged = true;
                        }
                    }
                } else {
                    // Without the audio service only the pin and downloaded-state rules apply;
                    // play states are not touched.
                    int trackCount = activity.playlist.size();
                    playlistChanged = false;

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            playlistChanged = true;
                        }
                    }
                }
            }
            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the main thread; the list is repainted only for an uncancelled run that reported
         * a change, using the Boolean returned by doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Named form of the live-stream listener in onPrepareDialog: a loaded result opens the track
     * info dialog through showTrackInfo for the stored item, and the two parse-type errors record
     * the html argument as lastBadHtml.
     */
    static final class TrackInfoDownloadListener implements FetchArtInfoTask.DownloadListener2 {

    	final Audio490946 activity;
    	final AudioItem item;
	
    	TrackInfoDownloadListener(Audio490946 activity, AudioItem item) {
    		this.activity = activity;
    		this.item = item;
    	}
	
    	@Override
    	public final void onInfoLoaded(ShoutcastInfo shoutcast) {
    		activity.showTrackInfo(item,shoutcast);
    	}

    	@Override
    	public final void onError(String html, int responseCode) {
        	if ((responseCode == FetchArtInfoTask.ERROR_NOT_A_STATION) || (responseCode == FetchArtInfoTask.ERROR_UNPARSABLE)) {
        		activity.lastBadHtml = html;
        	}
    	}

    }

    /**
     * Removes the progress dialog and reports that track info could not be fetched; it touches
     * dialogs and toasts, so it has to run on the main thread.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
	
    	final Audio490946 activity;
	
    	TrackInfoErrorRunnable(Audio490946 activity) {
    		this.activity = activity;
    	}

    	@Override
    	public final void run() {
        	// loading dialog
        	activity.removeDialog(GETTING_INFO_DIALOG);
        	Toast.makeText(activity, R.string.unable_to_get_track_info, 
        			Toast.LENGTH_LONG).show();
    	}

    }
}
