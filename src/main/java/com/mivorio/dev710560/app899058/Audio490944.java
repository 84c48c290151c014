/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives a bound AudioService by sending it action intents. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes all of it, so
 * service state reaches the screen only between those two calls. AudioServiceReceiver turns player
 * broadcasts into seek bar, title and button updates, while PlaylistManagerReceiver installs
 * playlists that Audio490944_PlaylistManager has loaded or expanded. The playlist field is shared
 * by the activity, its adapter and the service, and isSamePlaylist decides whether the service is
 * playing this screen's list. Context menu actions cover downloads, cache clearing, track info
 * dialogs, sharing and setting sounds through a chain of permission requests.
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
 * The activity is its own click listener for the control buttons and the adapter's row click and
 * context menu listener, so onClick, onItemClick and onCreateItemContextMenu all land in this
 * class.
 */
@SuppressWarnings("WeakerAccess")
public class Audio490944 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

    /**
     * Listens for player broadcasts registered in onStart; every action is ignored unless the
     * service currently holds this activity's playlist, so playback started from another list
     * never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isCurrentPlaylistPlaying is false while audioService is still null, so broadcasts
            // that arrive before binding finishes are dropped; onServiceConnected calls
            // updateSeekBar to catch up on the state it missed.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or is not a PlayerState constant name. The
                // service must send the exact enum name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                // The cases mirror the player states: Preparing and Playing show the pause button,
                // Paused shows play and starts blinking the current time, Stopped resets the
                // progress and title.
                switch (state) {
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitleText(audioService.getTitle());
                        // Passing true lets updatePlayPauseButtons show the pause button, because
                        // the early return above already proved the service holds our playlist.
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // seekBar can be null here because onStop clears the field and only
                        // updateSeekBar or this branch looks it up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            // statusText mirrors the last text given to setTrackTitleText; the
                            // title is cleared on stop unless it already shows the no-track
                            // placeholder, which is left in place.
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }
                        break;
                    }
                }
                // The whole list is redrawn after any state change so each row's playing or paused
                // look follows the player; recyclerView is set in onCreate, before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updateSeekBar sets from audioService.getDuration.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app899058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked when the service is stopped and the title is not the
                // placeholder; missing or empty text becomes the no-track placeholder, so the
                // title slot is never left empty by this branch.
                if (text != null && text.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            } else if ("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev710560.app899058.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.ERROR_MESSAGE");
                // A service error message takes over the title slot; a broadcast without a message
                // leaves the title unchanged.
                if (errorMsg != null)
                    setTrackTitleText(errorMsg);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET".equals(action))
                return;
            if ("com.mivorio.dev710560.app899058.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests that loadPlaylist, expandPlaylist
     * and savePlaylistFile send to Audio490944_PlaylistManager. LOADED and EXPANDED both install
     * the manager's current playlist, NOT_LOADED falls back to expanding from resources, and an
     * ERROR carrying ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check must run before the playlist field is replaced below, because it
                // compares the service's playlist with the list the screen showed until now.
                boolean isPlaylistPlaying = false;
                if (audioService != null) {
                    // The service either has no playlist or has one of ours.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                        isPlaylistPlaying = true;
                }
                // The modes are read before the swap so that, if preferences are unavailable and
                // getRepeatMode falls back to the playlist field, the old playlist's modes carry
                // over to the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This local shadows the field; Audio490944.this.playlist is written out in full
                // below to reach the field.
                Playlist playlist = Audio490944_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio490944.this.playlist = playlist;
                    Audio490944.this.playlist.repeatMode = repeatMode;
                    Audio490944.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist copies the service's current index and player state into
                    // the new list and hands it to the service, so a track that is already playing
                    // stays highlighted after a reload.
                    syncServicePlaylist(Audio490944.this.playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Only the LOADED path writes the file again here; expandPlaylist already asks
                    // the manager to save after expanding.
                    savePlaylistFile();

                    // isPlaylistPlaying can only be true when audioService was non-null above, so
                    // this call cannot hit a null service.
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(Audio490944.this.playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshing the seek bar resets the title and timers, and a paused track of
                    // ours gets its blinking time restarted because the switch of playlists does
                    // not go through AudioServiceReceiver.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the list is rebuilt from the track
                // resource arrays; the manager answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistPlaying = false;
                if (audioService != null) {
                    // The service either has no playlist or has one of ours.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                        isPlaylistPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio490944_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio490944.this.playlist = playlist;
                    Audio490944.this.playlist.repeatMode = repeatMode;
                    Audio490944.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio490944.this.playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(Audio490944.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress is hidden even when the manager returned no playlist, so
                // the spinner started by expandPlaylist always ends on this broadcast.
                Audio490944.this.hideRefreshItem();
            } else if ("com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // Enum.valueOf throws IllegalArgumentException if the extra names no
                    // PlaylistStatus constant, so the manager must send the exact constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio490944.this.hideRefreshItem();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set in onServiceConnected and cleared in onDestroy; nearly every method checks it for null
     * because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarColor;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * Cancelled and dropped in onStop so a running sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The trackInfo fields hold the text of the track info dialog (id 2); showTrackInfo fills
     * them, onPrepareDialog renders them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Passed to AppSettings.getAppName when a share message falls back to the app name.
     */
    int accentIndex = -1;
    /**
     * Last text written by setTrackTitleText, kept even when the title view is missing; several
     * branches compare it with the no-track placeholder before overwriting the title.
     */
    private String statusText;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; it decides whether
     * onPrepareDialog fills the dialog and whether onCreate loads the playlist with a zero maximum
     * age.
     */
    boolean showingTrackInfo;
    /**
     * Holds a uri that hasNewHtml treats as already failed; it is saved under LastBad7Html and
     * restored in onCreate.
     */
    volatile String lastBadHtml;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Item whose info the progress dialog (id 3) is fetching; it is saved as a Parcelable so the
     * fetch can restart after recreation, and showTrackInfo or a failure clears it.
     */
    AudioItem pendingTrack;
    /**
     * Background task fetching track info; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    LoadTask pendingTask;
    /**
     * pendingRequestCode and pendingItemIndex keep a context-menu sound request (1 ringtone, 2
     * notification, 3 alarm) and its row across permission dialogs and results; -1 means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors, first from onCreate and again from
     * onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is set once the connection arrives, serviceBinding as soon as a bind is
     * requested; onStart checks both so a bind still in flight is not repeated, and onStop resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Playlist playlist;
    private static boolean sFlag = true;
    /**
     * Whether the track resources need expansion by the playlist manager; it chooses between
     * loading through the manager and building locally in onCreate, and enables saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu is created or when the refresh action was removed;
     * showRefreshItem and hideRefreshItem check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * acts on it once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Asks for track 0 to start once both playlist and service are ready; refreshList or
     * onServiceConnected consumes it.
     */
    private boolean pendingAutoPlay;
    /**
     * Tells the blink runnable which visibility to apply on its next run.
     */
    private boolean blinkVisible = false;
    private boolean retainedInstance;
    /**
     * Created on the main thread with the activity, so runnables posted to it from track-info
     * callbacks touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingLoad pendingLoader;

    private LocalBroadcastManager localBroadcast;
    protected RecyclerView recyclerView;

    /**
     * Static, so one helper serves every instance of this activity.
     */
    private static ActivityHelper parentHelper = new ActivityHelper();

    // Toggles the current time text on and off while playback is paused.
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the current time view between visible and invisible; stopBlinking
            // always leaves it visible afterwards.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef and can be null, which is why the
            // steps below check audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        // Start with paused icon flashing.
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            // Syncing needs both a playlist and the service; if the playlist is still loading,
            // PlaylistManagerReceiver does the equivalent work when the load broadcast arrives.
            if (playlist != null) {
                if (audioService != null) {
                    // Check if the service has a loaded playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // The service does not have a loaded playlist, so load ours (not playing).
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else {
                        // If the service's playlist is one of ours, use it in place of ours.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            // Tell PlaylistAdapter it's a new one:
                            PlaylistAdapter adapter  = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // autoPlayTrack comes from the launch intent; clearing it after playing keeps
                    // refreshList from starting the same track a second time.
                    if (autoPlayTrack >= 0) {
                        // We have a track to auto-start playing at some point. So start it now.
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        // An auto-start was pending but without an index to a track, so play the first.
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // The icons are refreshed here because getShuffleMode and getRepeatMode can fall back
            // to the service's modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is first pointed at the shared cache file name and then given the
            // activity-specific file name to merge and delete; the two calls run in this order on
            // every connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio490944_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Resetting cacheBound lets the next onStart bind again.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * -1 means no track was requested; onCreate reads the AutoPlayTrack extra only on a fresh
     * start, so recreation does not replay it.
     */
    int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio490944_activity_title);

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses
     * when present, then the uri if shareable. For title Song, artist Band, no album and year 1999
     * the text is Song (Band, 1999). Without a title only the uri is used, and a null item gives
     * empty text, but the result is always formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            // We have an item, so use title if present, else use URI (if present)
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Each present field after the first is joined with a comma, so artist and album
                // with no year gives Title (Artist, Album).
                if (hasArtist || hasAlbum || hasYear) {
                    String tail = title + " (";
                    if (hasArtist) {
                        tail += artist;
                        if (hasAlbum) {
                            tail += ", " + album;
                        }
                        if (hasYear) {
                            tail += ", " + year;
                        }
                    } else if (hasAlbum) {
                        tail += album;
                        if (hasYear) {
                            tail += ", " + year;
                        }
                    } else if (hasYear) {
                        tail += year;
                    }
                    title = tail + ")";
                }
                text = title;
                if (item.hasShareableUri()) {
                    // Add the URI to the track title
                    if (title.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                // Item has no title, so use URI (if present)
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        // Use text to format the sharing text string
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first so both the rationale dialog and onRequestPermissionsResult can
     * find the row later. With storage permission granted it sets the sound at once and clears the
     * pending pair; otherwise it requests the permission, using requestCode as the permission
     * request code so onRequestPermissionsResult's cases 1 to 3 match it.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(Audio490944.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Permission is already granted
            switch (requestCode) {
                // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, the
                // same mapping onRequestPermissionsResult uses.
                case 1: setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        } else {
            // Permission hasn't been granted yet
            // Do we need a dialog to explain why we need it?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio490944.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Yup, a dialog appropriate to the request should be presented to the user
                // stating why we need the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    // The same listener receives both the OK and Cancel buttons; only
                    // BUTTON_POSITIVE goes on to request the permission, with the stored
                    // pendingRequestCode as request code.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Proceed with requesting the permission
                                ActivityCompat.requestPermissions(Audio490944.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Cancel the operation
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;

                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;

                                break;
                            }
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No dialog needed. Request the permission straight away.
                ActivityCompat.requestPermissions(Audio490944.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.action.LOAD", null, Audio490944.this, Audio490944_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490944_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private static String getEventName() {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Clears the pending fetch fields at once and posts the dialog work to the main thread
     * handler, so it can be called from a fetch callback. The posted work removes the progress
     * dialog (id 3), fills the trackInfo fields and shows the info dialog (id 2), whose content
     * onPrepareDialog reads from those fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The empty info is detected by identity with ShoutcastInfo.empty(), the same
                    // object onPrepareDialog passes when it skips fetching.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song, for example Radio One, blank line, Some Tune; otherwise it
                        // is just the item title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                +newLine+getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                +newLine+getString(R.string.metadata_peak_listeners, info.peakListeners)
                                +newLine+getString(R.string.metadata_max_listeners, info.maxListeners)
                                +newLine+getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared on every call, so their sections are
                    // hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist, reshuffling it for SHUFFLE, then to the
     * service's playlist, and persists the mode under PLAYLIST_MODE. The service's list is
     * reshuffled only when its order differs, so when both fields refer to lists already in the
     * same order, which onServiceConnected can arrange, the two stay aligned instead of being
     * shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String infoMsg) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only reshuffle the service's playlist if its items differ from the activity's.
                boolean needsShuffle = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needsShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode called right afterwards reads the
                // new value.
                editor.commit();
            }
        }

        // Menu-driven changes pass null and show no toast; the toolbar button passes a message.
        if (infoMsg != null && infoMsg.length() > 0) {
            showToast(infoMsg);
        }
    }

    /**
     * SEQUENTIAL gets the inactive accent tint on the plain shuffle icon, SHUFFLE keeps the
     * current drawable with the primary tint, and any other mode falls back to the accent look and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int filterColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = accentColor;
                    break;
                }
                case SHUFFLE: {
                    filterColor = primaryColor;
                    break;
                }
                default: {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon in accent color, ONE_TRACK the repeat-one icon in primary
     * color, ALL_TRACKS the plain icon in primary color; the single color filter after the switch
     * applies the chosen tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int filterColor = primaryColor;
            switch (repeatMode) {
                case OFF: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = accentColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    // filterColor already has the primaryColor value
                    break;
                }
                case ALL_TRACKS: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // filterColor already has the primaryColor value
                    break;
                }
                default: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the activity's playlist, updates the icon and persists
     * it under REPEAT_MODE, which loadRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String infoMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (infoMsg != null && infoMsg.length() > 0) {
            showToast(infoMsg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives; a back
     * press or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    /**
     * The pause button appears only when the caller reports playback and this activity's playlist
     * is the service's; in every other case play is shown, so exactly one of the two is visible
     * when both views exist.
     */
    private void updatePlayPauseButtons(boolean useCurrentState) {
        boolean showPauseButton = useCurrentState && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the file at the path the cache service reports.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than the one stored in lastBadHtml; null gives false.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shows an explanation dialog and, on OK, opens the system write-settings screen for this
     * package with request code 50; onActivityResult resumes the pending request when code 50
     * returns and the permission is now granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Proceed to get the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app899058"));
                        startActivityForResult(intent, 50);

                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Cancel the operation
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;

                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;

                        break;
                    }
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Copies the service's playback position into a newly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist; if the service has no
        // playlist, the new one is handed over without copying any state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds the activity's current list, only the player state
                // is copied; otherwise the service's list must be the same playlist as the new
                // one, or the method returns without handing anything to the service.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only if it still points at the service's
                    // current item; otherwise the item is searched in the new list, by item first
                    // and then by uri. For example, a current item found at position 5 of the new
                    // list gives index 5, and an item found in neither way leaves -1, which the
                    // check below rejects.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast so rapid messages replace each other instead of queuing; null or empty text
     * shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(Audio490944.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily on first use and kept, because this setter runs on every
     * position broadcast.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)  {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * A primaryColor of -1 means derive it from the toolbar theme attribute; if the theme cannot
     * be resolved the previous primaryColor is kept. The accent color is the theme's inactive
     * variant of the primary color, used for the shuffle and repeat indicators, while the
     * transport buttons and time texts get the primary color.
     */
    private void applyThemeColors(int primaryColor) {
        int selectedToolbarThemeResId;
        if (primaryColor == -1) {
            selectedToolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (selectedToolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, selectedToolbarThemeResId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        accentColor = this.primaryColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeResId), this.primaryColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tView = (TextView) findViewById(R.id.track_title);
        if (tView != null)
            tView.setTextColor(this.primaryColor);
        tView = (TextView) findViewById(R.id.time_current);
        if (tView != null)
            tView.setTextColor(this.primaryColor);
        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        tView = (TextView) findViewById(R.id.time_total);
        if (tView != null)
            tView.setTextColor(this.primaryColor);
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for ringtones, that the device has telephony; each failure shows a
     * long toast. On success SetRingtoneService receives the item, the playlist folder and the
     * type, and its result broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int itemIndex, int ringtoneType) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
                if (item != null) {
                    if (item.type.isLive()) {
                        // Can't set live stream as ringtone/notification/alarm sound
                        String soundType = getSoundTypeLabel(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundType), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // We're on a Wi-Fi only device and the user is trying to set a ringtone.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Can't write to external storage so we can't set sounds
            String soundType = getSoundTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the track current, then hands the whole playlist to the service and sends the play
     * action with TRACK_INDEX. The item is fetched through the adapter, so adapter and playlist
     * must share the same index space. If the service is not bound yet, the same intent is used to
     * bind, and onServiceConnected updates the controls; with no adapter or no service only the
     * current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio490944.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitleText look it up again.
            titleView = null;

            if (serviceBound) {
                // Service already connected so update seek bar.
                updateSeekBar();
            } else {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);

            }
        }
    }

    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Gives the localized label for the three RingtoneManager types and throws
     * IllegalArgumentException for any other type; setRingtoneOrSound only passes those three.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int strId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: strId = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: strId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_RINGTONE: strId = R.string.ringtone; break;
            default: throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        return getString(strId);
    }

    /**
     * Builds an empty playlist carrying the key, modes and this class name as id, stores it as the
     * manager's current playlist, and asks the manager to expand it from the track resource arrays
     * and save it afterwards. The refresh progress is shown until PLAYLIST_EXPANDED or an ERROR
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio490944_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio490944/playlist_9";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Playlist playlist = expander.build();
        Audio490944_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID", R.array.Audio490944_track_files);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio490944_track_titles);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio490944_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio490944_track_types);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490944_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call, with the activity as click and context listener, and
     * later only swaps its playlist. After restoring the scroll position, a requested track starts
     * only if the service is stopped or paused on another list. For example, with AutoPlayTrack 2
     * while the service already plays this list, nothing restarts and autoPlayTrack becomes -1;
     * pendingAutoPlay starts track 0 under the same conditions. Without a service both requests
     * wait for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio490944));
        } else {
            PlaylistAdapter adapter  = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Play the requested track if the service is prepared, or paused on a playlist
                // other than ours.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay)
                    return;
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        // Shuffle and repeat modes live in this named preferences file, while the scroll position
        // and playback state go to the activity's own preferences via getPreferences.
        return getSharedPreferences("com.mivorio.dev710560.app899058.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns OFF when the key is absent, so the fallbacks below are reached
        // only when no preferences object is available.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, the stored mode wins; SEQUENTIAL is the default when nothing has been
        // saved.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name, so only values written by setRepeatMode should reach this key.
            String nameStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(nameStr);
        }

        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String nameStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(nameStr);
        }

        return result;
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by savePlaybackState, or to the top when none was saved.
            int scrollToIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollToIndex);
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state name and current index. It runs from onPause and before a manual refresh, and
     * nothing is written until the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentListIndex == -1)
                currentListIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentListIndex);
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
     * True only when both the service and a playlist exist and isSamePlaylist matches the
     * service's list; most control paths use this to decide whether to command the service or only
     * the local list.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }

        return false;
    }

    private boolean canWriteSettings() {
        // Check whether the SDK level is below 23 first because Settings.System.canWrite() is not
        // present below 23
        return Build.VERSION.SDK_INT < 23 ?
                true : Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        // Devices that don't have a TelephonyManager or have a phone type of PHONE_TYPE_NONE
        // are treated as 'Wi-Fi only' devices.
        TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    private static boolean isStorageMounted() {
        // If shared storage is not currently writeable, can't save sounds to it
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is ready the refresh item's action view is expanded now; otherwise
     * startProgressWhenReady asks onCreateOptionsMenu to do it later.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag too, so a menu created later does not start progress that has
     * already ended.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call because onStop clears the field. When the service
     * holds our playlist it sets the maximum to the duration, the position and both times, starts
     * the one-second progress updates if playing, and lets user drags seek the service. Otherwise
     * it disables the bar, zeroes the times and shows the no-track title.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // An existing title other than the placeholder is kept; only a missing or
                    // placeholder title is replaced with the service's title.
                    if (titleView != null && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            // Keep the title that is already shown.
                        } else {
                            // Set title retrieved from service.
                            setTrackTitleText(audioService.getTitle());
                        }
                    } else {
                        // Set title retrieved from service.
                        setTrackTitleText(audioService.getTitle());
                    }

                    int currentPosition = audioService.getPosition();
                    String currentTimeText = "0:00";
                    // The service reports -1 when it has no position; the bar and time then show
                    // zero.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeText);
                    String totalTimeText = "0:00";
                    currentPosition = audioService.getDuration();
                    if (currentPosition != -1) {
                        totalTimeText = TimeFormatter.format(currentPosition);
                    }
                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying()) {
                        // progressRunnable reschedules itself every second while playback
                        // continues.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set by code also fires this
                        // listener but is ignored here.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager saves its current playlist, so setCurrentPlaylist must run before the SAVE
     * request is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.action.SAVE", null, Audio490944.this, Audio490944_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490944_playlist.json");
        Audio490944_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Stops only once the time view has been looked up, and always leaves it visible so a
        // paused blink cannot hide it.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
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
        // Asks the shared static helper whether the parent screen can be reached.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
            }
            else {
                // User didn't grant permission.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the whole playlist to the service and starts at its current index, or 0 without a
     * playlist. Previous and next go to the service only when it plays our list; otherwise they
     * just move the playlist's current index and redraw the rows. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio490944.this, audioService.getClass());
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio490944.this, audioService.getClass()));
                }
            }
            else if (i == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio490944.this, audioService.getClass()));
                }
            } else if (i == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio490944.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (i == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio490944.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (i == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (i == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;

        // The menu item id is the playlist row index set in onCreateItemContextMenu; -1 sends the
        // item to the superclass.
        final int itemIndex = menuItem.getItemId();
        Intent intent = null;
        AudioItem item = null;
        int menuGroup = menuItem.getGroupId();
        if (itemIndex != -1) {
            switch (menuGroup) {
                // Download and play: a PLAY intent for AudioService, carrying the row index,
                // playlist id, manager prefix, title and a pending intent that reloads the
                // playlist, is wrapped in a PendingIntent and passed with the download. Each
                // PendingIntent gets a fresh code from RequestCodes.next, since the platform
                // treats PendingIntents with equal intents and the same request code as one.
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        item = playlist.getItem(itemIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            int requestCode = RequestCodes.next();
                            Context appCtx = getApplicationContext();
                            Playlist playlist = this.playlist;
                            String trackTitle = item.title;
                            Intent autoplayIntent = new Intent("com.mivorio.dev710560.app899058.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", itemIndex);
                            autoplayIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                autoplayIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_ID", playlist.id);
                            autoplayIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_MANAGER_PREFIX", Audio490944_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                autoplayIntent.putExtra("com.mivorio.dev710560.app899058.extra.TITLE", trackTitle);
                            Intent loadIntent = Audio490944_PlaylistManager.createLoadIntent(this, "Audio490944_playlist.json");
                            autoplayIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                            if (autoplayPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with the autoplay pending
                                // intent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, autoplayPendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, appCtx, AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Download
                    if (playlist != null) {
                        item = playlist.getItem(itemIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (audioCacheService != null) {
                                // A bound cache service downloads only if the item is not already
                                // cached; without binding a DOWNLOAD intent with AUTOPLAY false is
                                // sent instead.
                                audioCacheService.downloadIfAbsent(item.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(itemIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 18: {
                    // Clear cache
                    if (audioService != null && playlist != null) {
                        boolean dataSetChanged = false;
                        // Clearing the cache of the track our service is currently on also rewinds
                        // playback to 0; in both branches the cached size is set to 0 when the
                        // cache service is bound and the rows are redrawn.
                        boolean controllablePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (controllablePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                            }
                            dataSetChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
                                dataSetChanged = true;
                            }
                        }
                        if (dataSetChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete
                    if (playlist != null) {
                        item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service holds; other rows are ignored.
                        boolean controllablePlaylist = playlist != null ?
                                (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) : false;
                        if (controllablePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, Audio490944.this, audioService.getClass());
                            startService(intent);
                        } else {
                            // Nothing to do
                        }
                    }
                    break;
                }
                case 17: {
                    // stop
                    if (audioService != null && playlist != null) {
                        boolean controllablePlaylist = playlist != null ?
                                (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) : false;
                        if (controllablePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, Audio490944.this, audioService.getClass());
                            startService(intent);
                        } else {
                            // Nothing to do
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        item = playlist.getItem(itemIndex);
                        if (item != null) {
                            // Fetching the info happens in onPrepareDialog for id 3, which reads
                            // pendingTrack, so it must be set before showDialog.
                            pendingTrack = item;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            item = playlist.getItem(itemIndex);
                            if (item != null) {
                                String title = buildNowPlayingText(item);
                                // buildNowPlayingText always formats through listening_to, so this
                                // fallback to the app name applies only when the formatted result
                                // is empty.
                                if (title.length() == 0) {
                                    String appName = AppSettings.getAppName(this, accentIndex);
                                    title = getString(R.string.listening_to, appName);
                                }

                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, title);

                                intent = sendIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 1: {
                    // Ringtone
                    if (!ringtoneEnabled)
                        break;
                    // Without system write-settings permission the settings screen is opened
                    // first, and onActivityResult continues with the storage permission step.
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, itemIndex);
                    else
                        requestWriteSettingsPermission(1, itemIndex);
                    break;
                }
                case 2: {
                    // Notification sound
                    if (!notificationEnabled)
                        break;
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, itemIndex);
                    else
                        requestWriteSettingsPermission(2, itemIndex);
                    break;
                }
                case 3: {
                    // Alarm sound
                    if (!alarmEnabled)
                        break;
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, itemIndex);
                    else
                        requestWriteSettingsPermission(3, itemIndex);
                    break;
                }
                default: {
                    result = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the
     * recycler view exists before refreshList or any receiver touches it. Saved state is restored
     * next, then the launch intent's auto-play track on a fresh start only, then the playlist is
     * loaded through the manager or built locally, and theme colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio490944_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own ids, so the buttons can be found under their
            // layout ids.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(Audio490944.this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(Audio490944.this);
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(Audio490944.this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(Audio490944.this);
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(Audio490944.this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(Audio490944.this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the saved state shows or is fetching track info.
        boolean restoringTrackInfo = false;
        // A pending info fetch or an open info dialog counts as restoring track info, which makes
        // the playlist load below accept a file of any age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is already working, no new request is sent; the result arrives by
        // broadcast once onStart registers the receiver, and the refresh progress is shown if it
        // is expanding.
        if (!Audio490944_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio490944_track_types, R.array.Audio490944_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, normally and 0
                // while restoring track info.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A list that needs no expansion is built directly from the track resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio490944/playlist_9";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio490944_track_files, R.array.Audio490944_track_titles, R.array.Audio490944_track_descriptions, R.array.Audio490944_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.playlistId = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio490944_track_types, R.array.Audio490944_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio490944_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog, whose view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; id 3 is an indeterminate progress dialog whose cancel aborts the
     * running fetch and removes it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Android share menu
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a progress request
        // recorded before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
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

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);
    }

    /**
     * The fetch task is cancelled and the blinker stopped before the service reference is dropped,
     * so no late callback keeps working against a finished activity.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        blinkHelper.stop();
        audioService = null;

        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean processed = true;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(Audio490944.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                // Stop playback
                if (audioService != null) {
                    // start AudioService so we can call the stop handler on it
                    startService(new Intent(audioService.getStopAction(), null, Audio490944.this, audioService.getClass()));
                }
                break;
            }

            // The shuffle items mark processed false, so the superclass still sees them after the
            // mode is applied.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }
            // Repeat items are handled here only when a playlist exists; otherwise they pass to
            // the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    processed = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    processed = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    processed = false;
                break;
            }
            case R.id.refresh: {
                // The visible row is saved before the playlist is rebuilt so refreshList can
                // scroll back to it.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case R.id.share: {
                String title = "";
                // With a loaded track the share text uses the service's title, skipped when it is
                // the placeholder, plus the uri when shareable; otherwise it is built from the
                // playlist's current item, and an empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getTitle();
                    if (serviceTitle != null && serviceTitle.length() > 0) {
                        if (!serviceTitle.equals(getString(R.string.no_track))) {
                            // Use title as a base for the 'Listening to' info for sharing.
                            title = getString(R.string.listening_to, serviceTitle);
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        // Add the URI to the track title
                        if (title.length() > 0)
                            title += " ";
                        title += item.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        title = buildNowPlayingText(item);
                    }
                }
                if (title.length() == 0) {
                    String appName = AppSettings.getAppName(this, accentIndex);
                    title = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                break;
            }
            default: {
                processed = false;
                break;
            }
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(menuItem);
        }
        return processed;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause means the scroll position survives both recreation and later
        // visits.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2: {
                // Each optional section, artist, album, year, stream info and description, is
                // shown with its headings only when its text is non-empty and hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        tView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View heading2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (heading2 != null)
                            heading2.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (heading2 != null)
                            heading2.setVisibility(View.GONE);
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    heading2 = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (heading2 != null)
                            heading2.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (heading2 != null)
                            heading2.setVisibility(View.GONE);
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    heading2 = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (heading2 != null)
                            heading2.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (heading2 != null)
                            heading2.setVisibility(View.GONE);
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    heading2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (heading2 != null)
                            heading2.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (heading2 != null)
                            heading2.setVisibility(View.GONE);
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    heading2 = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (heading2 != null)
                            heading2.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the scrollview has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until after layout; scrolling
                                // immediately would be clamped to an unmeasured view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (heading2 != null)
                            heading2.setVisibility(View.GONE);
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Starts the fetch for pendingTrack each time the progress dialog is prepared,
                // including after recreation, when onCreate has restored pendingTrack.
                AudioItem loadItem = pendingTrack;
                if (loadItem != null) {
                    if (loadItem.type.isLive()) {
                        // A live stream's metadata is fetched only if its uri is not the one
                        // stored in lastBadHtml; otherwise the dialog opens at once with empty
                        // stream info.
                        if (hasNewHtml(loadItem.uri)) {
                            pendingTrack = loadItem;
                            FetchArtInfoTask.DownloadListener2 callback = new MetadataDownloadListener(this, loadItem);
                            FetchArtInfoTask loadTask = new FetchArtInfoTask(callback);
                            pendingTask  = loadTask;
                            loadTask.execute(new String[]{loadItem.uri});
                        } else {
                            showTrackInfo(loadItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrack = loadItem;
                        TrackInfoCallback callback = new TrackInfoLoadedCallback(this, loadItem);
                        if (loadItem.isAsset()) {
                            AssetInfoTask loadTask = new AssetInfoTask(callback);
                            pendingTask = loadTask;

                            try {
                                String path = loadItem.uri;
                                // Asset paths are relative to the playlist folder; folder music
                                // and uri a.mp3 open music/a.mp3, and a null or empty folder uses
                                // the uri alone.
                                String subFolder = playlist != null ? playlist.folder : null;
                                if (subFolder != null && !"".equals(subFolder)) {
                                    path = subFolder+"/"+path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                loadTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending fields are cleared
                                // and a clearing runnable is posted, so the progress dialog does
                                // not wait for a task that never started.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new ClearTrackInfoRunnable(this, loadItem));
                                }
                            }
                        } else {
                            StreamInfoTask loadTask = new StreamInfoTask(callback);
                            pendingTask = loadTask;
                            loadTask.execute(new String[]{loadItem.uri});
                        }
                    }
                } else {
                    // With nothing to fetch, the error runnable removes the progress dialog and
                    // shows a toast.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem2 = submenu.findItem(shuffleModeId);
                if (menuItem2 != null) {
                    menuItem2.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: menuItemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
                }
                MenuItem menuItem2 = submenu.findItem(menuItemId);
                if (menuItem2 != null) {
                    menuItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cases 1 to 3 match the request codes passed by setRingtoneWithPermission; the pending
        // pair is cleared afterwards whether or not permission was granted.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart the manager's saved status decides the next step: EXPANDED triggers a
        // new expansion, SAVED a load of a file up to one day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Audio490944_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here match those read back in onCreate; the scroll offset is captured only while
     * the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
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
    public void onStart() {
        super.onStart();
        // bindService's result is stored, so a failed bind leaves cacheBound false and is retried
        // on the next start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev710560.app899058.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        streamMode = PodcastPreferences.getPlayerType(this);

        // The player is bound only if neither bound nor already binding, so two starts in a row do
        // not create two bindings.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app899058.audio.action.START", null, Audio490944.this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and resets the field, keeping registrations paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app899058.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app899058.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date with a service that may have changed while the activity
        // was stopped.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // onStop mirrors onStart: it unbinds both services, unregisters every receiver and clears
        // cached views, so no broadcast or service callback reaches a stopped screen.
        super.onStop();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Save the current playlist unless the playlist manager is busy with it.
        if (playlistExpandable) {
            // The playlist is saved only when the manager is not already saving or expanding it.
            if (!Audio490944_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from AudioService
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again after restart; clearing seekBar
        // also ends the progressRunnable chain.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    private int displayRotation = -1;

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
        // A toolbarColor of -1 leaves the controls background unchanged; iconColor goes to
        // applyThemeColors, where -1 means derive from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates the seek bar and current time once, then posts itself again one second later while
     * the service reports playing, so the chain ends by itself on pause or stop, or when the
     * service or seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Set up the next update in 1 second, so we can update the time indicator
                        // based on the music player's current offset.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            return;
        }
    };

    // Brings the cache states of the playlist's items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The enclosing activity whose playlist and services the task reads; it must be set before
         * execute.
         */
        Audio490944 activity;

        /**
         * Walks the playlist in the background and brings each tracked cache item in line with the
         * files and the player: pinned items lose their pin unless ConnectionState.isWifi() holds
         * and the file exists; unpinned downloaded items are pinned under the same test or reset
         * to NONE; queued items resume downloading when online. The loop stops early on cancel,
         * and the result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheAvailable = ConnectionState.isWifi();
                boolean resumeQueued = ConnectionState.isOnline();
                if (activity.audioService != null) {
                    boolean playingOurs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, no row can be current, so rows are
                    // compared against an empty item and only the non-current rules apply.
                    AudioItem currentItem = playingOurs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(cacheAvailable && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        activity.audioCacheService.downloadIfAbsent(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingOurs || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is taken from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left unchanged in
                            // any other state.
                            if (playingOurs && isCurrent) {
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
                                activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the pin and download checks run; no row is
                    // treated as playing.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task finished uncancelled and reported a change.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Posted to the main handler when the progress dialog has no track to fetch; it removes that
     * dialog and shows a long toast.
     */
    static final class TrackInfoErrorRunnable
            implements Runnable {
        final Audio490944 activity;

        TrackInfoErrorRunnable(Audio490944 audio490944) {
            activity = audio490944;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
