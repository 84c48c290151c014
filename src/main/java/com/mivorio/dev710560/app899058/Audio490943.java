/*
 * Shows one playlist built from this screen's resource arrays, plays it through a bound
 * AudioService and shows tag or station info for a chosen track. onCreate builds the list right
 * away; for an expandable list it asks Audio490943_PlaylistManager to load a saved copy, and the
 * manager answers by local broadcast, where a missing copy leads to an expand request that builds
 * and saves the list. onStart registers both receivers and binds the service, and onStop undoes
 * both, so updates reach the views only while the screen is started. Player state is shown only
 * while the service holds the same playlist as this screen; shuffle and repeat live in shared
 * preferences and are pushed into the playlist. Track info starts from the context menu: preparing
 * the progress dialog starts a task, and its result fills the trackInfo fields before the info
 * dialog is shown.
 */
package com.mivorio.dev710560.app899058;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The sixteenth audio screen: its playlist comes through Audio490943_PlaylistManager and plays in
 * AudioService, like its fifteen siblings. Its track-info flow runs through the helpers
 * Audio490943DownloadListener (station status), Audio490943TrackInfoCallback (tags),
 * Audio490943PlainTrackInfoRunnable (basic info) and Audio490943TrackInfoFailedRunnable (failure).
 */
public class Audio490943 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

    /**
     * Receivers and intents match on exact strings built from this prefix, so the names must agree
     * with the side that sends or reads them.
     */
    private static final String P = "com.mivorio.dev710560.app899058.";
    private static final String PLAYLIST_FILENAME = "Audio490943_playlist.json";
    private static final String STORAGE_KEY = "Audio490943/playlist_2";
    /**
     * Names the preference file that holds the shuffle and repeat modes; the name carries no
     * screen id.
     */
    private static final String P_NAME = P + "AudioActivity";
    private static final String P_SHUFFLEMODE = "PLAYLIST_MODE";
    private static final String P_REPEATMODE = "REPEAT_MODE";
    /**
     * 86 400 000 ms is 24 hours (86 400 s × 1000), sent with the automatic load as its maximum
     * age.
     */
    private static final long AUTO_LOAD_MAX_AGE = 86400000L;
    private static final String MANAGER = P + "Audio490943.PlaylistManager.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Ids of the managed dialogs; onCreateDialog and onPrepareDialog branch on them.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;
    /**
     * Context items in this group carry the playlist position as their item id.
     */
    private static final int TRACKINFO_CONTEXT_GROUP = 6;
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    // The track info dialog's contents; the track-info helpers fill them.
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Reset to 0 for each new result and applied when the info dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Set just before the info dialog is shown, and cleared by OK or cancel; the dialog's views
     * are filled only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * When an item's uri equals this value, the station fetch is skipped; volatile makes a write
     * from another thread visible to the next read here.
     */
    volatile String lastBadHtml;
    /**
     * The one running info task, kept so it can be cancelled on destroy or on a progress-dialog
     * cancel; cleared once a result arrives.
     */
    LoadTask trackInfoTask;
    /**
     * The item picked from the context menu, read when the progress dialog is prepared.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Null until the connection arrives and again after a disconnect; each use here sits behind a
     * null check or isPlayingThisPlaylist.
     */
    AudioService audioService;
    /**
     * Can be replaced by the service's object on connect or by the manager's fresh list on a
     * broadcast.
     */
    Playlist playlist;
    /**
     * Decides both whether the manager is used and whether the refresh menu item stays.
     */
    private boolean playlistExpandable;
    /**
     * The result of bindService, so onStop unbinds only after a bind that succeeded.
     */
    private boolean serviceBound;
    /**
     * Created on the thread that builds the activity, so posted runnables run on that thread's
     * looper.
     */
    private final Handler handler = new Handler();
    private RecyclerView recyclerView;
    private View trackInfoView;
    /**
     * Null before the menu exists or when the list is not expandable; the refresh show and hide
     * methods check it.
     */
    private MenuItem refreshItem;
    private Blinker timeBlinker;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // When the binder's reference yields null, the screen keeps no service and skips the
            // state refresh.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }
            // Three cases: an empty service receives this list without auto start; the same
            // playlist is adopted so its cursor and order match; another screen's list is left
            // alone and shows as stopped.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // Binding alone never starts playback.
                audioService.setAutoStart(false);
                audioService.setPlaylist(playlist);
                // startIndex goes back to 0 with each handover, as in playTrack and the manager
                // receiver.
                audioService.startIndex = 0;
            } else if (servicePlaylist.isSamePlaylist(playlist)) {
                // From here on this screen and the service share one Playlist object.
                playlist = servicePlaylist;
                // Rebinds the adapter to the adopted object, so the rows reflect its current
                // index.
                refreshList();
            }
            refreshPlaybackState();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioService = null;
        }
    };

    /** Follows the player; broadcasts about another screen's playlist are ignored. */
    private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ((P + "broadcast.STATE_CHANGED").equals(action)) {
                refreshPlaybackState();
                refreshListRows();
            } else if ((P + "broadcast.POSITION_CHANGED").equals(action)) {
                // The position feeds both the bar and the label; a missing extra reads as 0.
                int position = intent.getIntExtra(P + "extra.SEEK_POSITION", 0);
                ((SeekBar) findViewById(R.id.seekbar)).setProgress(position);
                setText(R.id.time_current, TimeFormatter.format(position));
            } else if ((P + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                // Null or empty text shows the no_track string.
                setText(R.id.track_title, text == null || text.length() == 0 ? getString(R.string.no_track) : text);
            } else if ((P + "broadcast.ERROR").equals(action)) {
                String message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (message != null) {
                    setText(R.id.track_title, message);
                }
            }
        }
    };

    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Comes from the manager's shared current slot; when it is null, only the spinner
                // is hidden.
                Playlist fresh = Audio490943_PlaylistManager.getCurrentPlaylist();
                if (fresh != null) {
                    // Decided before the field changes: the service follows only when it has no
                    // playlist or plays this one.
                    boolean follow = audioService != null
                            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                    playlist = fresh;
                    // The user's modes win over the ones the list was saved with.
                    playlist.shuffleMode = getShuffleMode();
                    playlist.repeatMode = getRepeatMode();
                    refreshList();
                    if (follow) {
                        // The playing track stays current in the new list.
                        AudioItem playing = audioService.getCurrentItem();
                        // With nothing playing, the index is -1; the cursor moves only when
                        // isValidIndex accepts the index, for example 4 when the playing uri is
                        // the fifth entry.
                        int index = playing == null ? -1 : playlist.indexOfUri(playing.uri);
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                        // The service receives the new object, so this screen and the service
                        // share it again.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackState();
                }
                // Runs for both loaded and expanded broadcasts, even when no fresh list came.
                hideRefreshAction();
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved copy could be used, so the list is built again from the arrays.
                expandPlaylist();
            } else if ((MANAGER + "broadcast.ERROR").equals(action)) {
                // On a manager error only the spinner stops; the list on screen stays as it is.
                hideRefreshAction();
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio490943_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio490943_activity_title);

        // The controls must be inflated before the loop below looks up the buttons inside them;
        // NO_ID keeps the inflated root's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        // All six controls send their taps to onClick, which branches on the view id.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        ((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A drag seeks only while this screen's playlist plays; the label follows it.
                if (fromUser && isPlayingThisPlaylist()) {
                    // The bar's max is set from getDuration, so progress is in the unit seekTo
                    // takes.
                    audioService.seekTo(progress);
                    setText(R.id.time_current, TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        timeBlinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                View time = findViewById(R.id.time_current);
                // INVISIBLE keeps the label's space, so the layout does not shift while it blinks.
                time.setVisibility(time.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        });
        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that its size does not depend on the adapter's contents, so content
        // changes do not cause a new layout pass.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Lists with a feed go through the manager; the rest are built right here.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio490943_track_types, R.array.Audio490943_track_files);
        // Built at once from the four arrays, so rows show before any manager reply; newExpander
        // gives it the same identity as a loaded or expanded form.
        playlist = newExpander().withResources(this, R.array.Audio490943_track_files, R.array.Audio490943_track_titles,
                R.array.Audio490943_track_descriptions, R.array.Audio490943_track_types).build();
        refreshList();
        updateModeIcons();
        // A new load is sent only when the manager reports none in progress.
        if (playlistExpandable && !Audio490943_PlaylistManager.isLoading(this)) {
            Intent load = Audio490943_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", AUTO_LOAD_MAX_AGE);
            startService(load);
        }
    }

    /** A list builder with this screen's identity and modes, so every form of it is the same playlist. */
    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = STORAGE_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistId = getClass().getName();
        // The modes come from preferences, not from any saved list.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        return expander;
    }

    private void expandPlaylist() {
        // The manager's current slot gets a fresh list with this screen's identity before the
        // expand request is sent.
        Audio490943_PlaylistManager.setCurrentPlaylist(newExpander().build());
        // The request carries resource ids and the file name, not the list itself, and asks for
        // the result to be saved.
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audio490943_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio490943_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio490943_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio490943_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio490943_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until a loaded, expanded or error broadcast hides it.
        showRefreshAction();
    }

    @Override
    public void onStart() {
        super.onStart();
        PodcastPreferences.getPlayerType(this);
        IntentFilter audioFilter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String action : new String[]{"POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            audioFilter.addAction(P + "broadcast." + action);
        }
        // An intent matches only if every category it carries is in the filter, so the default
        // category lets broadcasts that carry it through.
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        IntentFilter managerFilter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            managerFilter.addAction(MANAGER + "broadcast." + action);
        }
        managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.registerReceiver(audioServiceReceiver, audioFilter);
        broadcasts.registerReceiver(playlistManagerReceiver, managerFilter);
        // The player type is not sent; the extra is always 0.
        Intent start = new Intent(P + "audio.action.START", null, this, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 0);
        // BIND_AUTO_CREATE creates the service if needed; the connection callback comes later, so
        // audioService stays null until then.
        serviceBound = bindService(start, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        // Mirrors onStart; the blinker is stopped too, so no runnable toggles views while the
        // screen is stopped.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.unregisterReceiver(audioServiceReceiver);
        broadcasts.unregisterReceiver(playlistManagerReceiver);
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        timeBlinker.stop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            // A task still running is cancelled before the activity goes away.
            trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AdManager.refresh();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean isPlayingThisPlaylist() {
        // Compares playlist identity, not object identity, so before a connection or during
        // another screen's playback this returns false.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void refreshList() {
        // The first call creates the adapter with this screen as all three listeners; later calls
        // only swap the playlist into it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio490943));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    private void refreshListRows() {
        if (recyclerView.getAdapter() != null) {
            // Redraws every row after the cursor, order or player state changes.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /** Title, times, seek bar and buttons as the player stands; another screen's playback shows as stopped. */
    private void refreshPlaybackState() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        boolean ours = isPlayingThisPlaylist();
        if (ours && audioService.hasTrack()) {
            seekBar.setEnabled(true);
            // A negative duration or position becomes 0 for the bar, while the labels format the
            // raw value.
            seekBar.setMax(Math.max(audioService.getDuration(), 0));
            seekBar.setProgress(Math.max(audioService.getPosition(), 0));
            setText(R.id.time_current, TimeFormatter.format(audioService.getPosition()));
            setText(R.id.time_total, TimeFormatter.format(audioService.getDuration()));
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setText(R.id.time_current, "0:00");
            setText(R.id.time_total, "0:00");
        }
        setText(R.id.track_title, ours ? audioService.getTitle() : getString(R.string.no_track));
        // Preparing counts as playing, so pause shows while a track gets ready.
        boolean playing = ours && (audioService.isPlaying() || audioService.getState() == AudioService.PlayerState.Preparing);
        // Exactly one of play and pause is visible at a time.
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // Only a paused track blinks its time.
        if (ours && audioService.isPaused()) {
            timeBlinker.start();
        } else {
            timeBlinker.stop();
            findViewById(R.id.time_current).setVisibility(View.VISIBLE);
        }
    }

    /** Hands this screen's playlist to the service and plays the track at the index. */
    private void playTrack(int position) {
        // No service, no list or an index out of range makes this a no-op.
        if (audioService == null || playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // A handover happens when the service holds another list or a different object with the
        // same identity; auto start is off, so only the play intent below starts a track.
        if (!isPlayingThisPlaylist() || audioService.getPlaylist() != playlist) {
            audioService.setAutoStart(false);
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
        // The action name comes from the service and the intent targets its class, with the chosen
        // index as an extra.
        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        play.putExtra(P + "extra.TRACK_INDEX", position);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        startService(play);
    }

    @Override
    public void onItemClick(int position) {
        playTrack(position);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            // Play resumes at the cursor, or at 0 when the cursor is -1.
            playTrack(playlist != null && playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0);
        } else if (id == R.id.pause && isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.next || id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                String action = id == R.id.next ? audioService.getNextAction() : audioService.getPreviousAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Another screen plays, so only this screen's cursor moves.
                if (id == R.id.next) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                refreshListRows();
            }
        } else if (id == R.id.indicator_shuffle) {
            // For example, SEQUENTIAL turns shuffle on with the shuffle-on message; any other
            // stored mode turns it off.
            boolean on = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
                    getString(on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Taps cycle off, the current track, all tracks.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                // Covers ALL_TRACKS and any other value, which all go back to OFF.
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE.
        return getSharedPreferences(P_NAME, 0);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Unset means SEQUENTIAL; valueOf throws IllegalArgumentException for a stored string that
        // names no constant, and only the setters below write these keys.
        return Playlist.ShuffleMode.valueOf(getPrefs().getString(P_SHUFFLEMODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString(P_REPEATMODE, Playlist.RepeatMode.OFF.name()));
    }

    /** The choice is kept in preferences, which win over a playlist's own mode. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling reorders the list at once; choosing SEQUENTIAL only sets the field
                // here.
                playlist.shuffle();
            }
            refreshListRows();
        }
        // commit writes before returning, so updateModeIcons reads the new value.
        getPrefs().edit().putString(P_SHUFFLEMODE, mode.name()).commit();
        updateModeIcons();
        if (text != null) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        if (isPlayingThisPlaylist()) {
            // The service's repeat mode is changed only while it plays this screen's playlist.
            audioService.setRepeatMode(mode);
        }
        getPrefs().edit().putString(P_REPEATMODE, mode.name()).commit();
        updateModeIcons();
        if (text != null) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    /** An active mode shows in the control colour, an inactive one in the muted mix. */
    private void updateModeIcons() {
        // White at alpha 0xDF (about 87%) and 0x7F (about 50%) apply when the theme has no
        // toolbar_theme.
        int activeColor = 0xDFFFFFFF;
        int inactiveColor = 0x7FFFFFFF;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, theme));
            inactiveColor = ThemeUtils.getInactiveColor(theme, activeColor);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        // SRC_IN tints only the icon's opaque pixels.
        shuffle.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // ONE_TRACK gets the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ
        // only in colour.
        repeat.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeat.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
    }

    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // Refresh only makes sense for an expandable list; a null refreshItem makes show and hide
        // no-ops.
        if (!playlistExpandable) {
            menu.removeItem(R.id.refresh);
            refreshItem = null;
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the menu items that match the stored modes, with a guard against an item missing
        // from the menu.
        MenuItem shuffle = menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
        if (shuffle != null) {
            shuffle.setChecked(true);
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        MenuItem repeat = menu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
        if (repeat != null) {
            repeat.setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            expandPlaylist();
        } else if (id == R.id.goto_current_track) {
            // This item always shows only the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) {
            // A null text means menu choices show no toast.
            setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else if (id == R.id.repeat_mode_single) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else if (id == R.id.repeat_mode_all) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else if (id == R.id.stop) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.share) {
            share();
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Returning true consumes every item handled above.
        return true;
    }

    /** Sends what plays, with its address when it has one to share, or else the app's name. */
    private void share() {
        // Stays empty unless this playlist plays a track, for example listening_to with the title,
        // then a space and the uri when the item can share it.
        String text = "";
        if (isPlayingThisPlaylist() && audioService.hasTrack()) {
            text = getString(R.string.listening_to, audioService.getTitle());
            AudioItem current = audioService.getCurrentItem();
            if (current != null && current.hasShareableUri()) {
                text += " " + current.uri;
            }
        }
        if (text.length() == 0) {
            // Without a playing track, the app's label is shared instead; the index argument is
            // not used.
            text = getString(R.string.listening_to, AppSettings.getAppName(this, -1));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist == null ? null : playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The item id is the position, so the selection handler can find the item again.
            menu.add(TRACKINFO_CONTEXT_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item is looked up again by id; a position that no longer holds an item falls through
        // to super.
        if (item.getGroupId() == TRACKINFO_CONTEXT_GROUP && playlist != null && playlist.getItem(item.getItemId()) != null) {
            // The work starts in onPrepareDialog, which reads the pending item.
            pendingTrackInfoItem = playlist.getItem(item.getItemId());
            // showDialog calls onPrepareDialog on every show, so each request starts one lookup.
            showDialog(PROGRESS_DIALOG_ID);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** A live stream's station status; may come from a worker, so the dialog work is posted. */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        // Cleared before posting, so a later cancel finds no task to stop.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing the progress dialog makes the next showDialog for it build a new one
                // and call onCreateDialog again.
                removeDialog(PROGRESS_DIALOG_ID);
                String newline = System.getProperty("line.separator");
                // The empty instance is compared by reference with ShoutcastInfo.empty(); both it
                // and null show only the item's title.
                if (info != null && info != ShoutcastInfo.empty()) {
                    // For example, item Radio with song Tune gives "Radio", a blank line, then
                    // "Tune".
                    trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                    trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Each new result opens scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG_ID);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG_ID) {
            // Kept in a field because onPrepareDialog and showSection read it; showDialog runs
            // onCreateDialog before the first onPrepareDialog.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel and OK both clear the flag, so a later prepare does not refill the
                    // views.
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(closed)
                    .create();
        } else if (id == PROGRESS_DIALOG_ID) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Stops a running lookup, clears its state and removes the dialog so the next
                    // request rebuilds it.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    removeDialog(PROGRESS_DIALOG_ID);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID && showingTrackInfo) {
            // A null or empty title shows the track_has_no_title string.
            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(title);
            showSection("artist", trackInfoArtist);
            showSection("album", trackInfoAlbum);
            showSection("year", trackInfoYear);
            showSection("shoutcast", trackInfoShoutcast);
            showSection("description", trackInfoDescription);
            // Restores the saved scroll offset after the sections change height.
            trackInfoView.scrollTo(0, trackInfoScrollY);
        } else if (id == PROGRESS_DIALOG_ID) {
            // The item is a plain field; when it is null here, startTrackInfo takes its failure
            // path.
            startTrackInfo(pendingTrackInfoItem);
        }
    }

    /** A section shows only when it has text: its heading, divider and text. */
    private void showSection(String name, String text) {
        // For example, an empty artist hides artist_heading, artist_line and artist_text.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        for (String part : new String[]{"_heading", "_line", "_text"}) {
            // Ids are built by name, such as album plus _line giving album_line, so the layout
            // needs all three ids for each section.
            View view = trackInfoView.findViewById(getResources().getIdentifier(name + part, "id", getPackageName()));
            view.setVisibility(visibility);
        }
        ((TextView) trackInfoView.findViewById(getResources().getIdentifier(name + "_text", "id", getPackageName()))).setText(text);
    }

    /**
     * Live streams read their station's status, unless the address failed before; assets and
     * other files read their tags. Each path ends by swapping dialog 3 for dialog 2.
     */
    private void startTrackInfo(final AudioItem item) {
        if (item == null) {
            // Without an item, the failure runnable is posted.
            handler.post(new Audio490943TrackInfoFailedRunnable(this));
        } else if (item.type.isLive()) {
            // An address equal to lastBadHtml goes straight to empty station info without a fetch.
            if (item.uri.equals(lastBadHtml)) {
                onTrackInfoLoaded(item, ShoutcastInfo.empty());
            } else {
                // The task is kept so a cancel or onDestroy can stop it.
                FetchArtInfoTask task = new FetchArtInfoTask(new Audio490943DownloadListener(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            }
        } else if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(new Audio490943TrackInfoCallback(this, item));
            trackInfoTask = task;
            try {
                String folder = playlist != null ? playlist.folder : null;
                // For example, folder audio and uri a.mp3 open audio/a.mp3; a null or empty folder
                // opens the uri alone.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                task.execute(fd);
            } catch (IOException e) {
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                handler.post(new Audio490943PlainTrackInfoRunnable(this, item));
            }
        } else {
            // Items that are neither live nor assets have their tags read by uri.
            StreamInfoTask task = new StreamInfoTask(new Audio490943TrackInfoCallback(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }
}
