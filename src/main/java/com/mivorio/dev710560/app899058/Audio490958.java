/*
 * Runs a screen that lists a playlist of audio tracks and controls playback through a bound
 * AudioService: play, pause, previous, next, seeking, shuffle and repeat. The same screen offers
 * per-track actions from a context menu: track info, sharing, ringtone, notification and alarm
 * sounds, and cache operations. onCreate either builds the playlist at once from four string-array
 * resources or asks Audio490958_PlaylistManager, a started service, to load or expand it; that
 * service answers with local broadcasts that PlaylistManagerReceiver turns into the shown list.
 * onStart binds the player and cache services and registers three local receivers, and onStop
 * undoes each step, so all service-driven UI updates happen between those two calls. The service
 * reports playback through AudioServiceReceiver broadcasts, and a runnable that repeats every
 * second moves the seek bar. Repeat and shuffle choices go to private shared preferences and are
 * read back ahead of the playlist's or service's own values.
 */
package com.mivorio.dev710560.app899058;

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

public class Audio490958 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    private static boolean enabled = true;

    /**
     * Ids for the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog. The
     * static helper classes at the end of the class use the literals 2 and 3 directly, so changing
     * either value means changing those calls too.
     */
    private static final int DialogTrackInfo = 2;
    private static final int DialogGettingTrackInfo = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a ringtone request that was waiting for that permission.
     */
    private static final int SettingsRequestCode = 50;

    /**
     * These codes do two jobs. They are the request code given to requestPermissions, and they are
     * the ringtone kind kept in pendingPermissionType. That lets onRequestPermissionsResult map a
     * result straight back to a RingtoneManager type: 1 is ringtone, 2 is notification, 3 is
     * alarm.
     */
    private static final int SetRingtoneSvc_RequestCodeRingtone = 1;
    private static final int SetRingtoneSvc_RequestCodeNotification = 2;
    private static final int SetRingtoneSvc_RequestCodeAlarm = 3;

    /**
     * Group ids for context menu entries. Each entry carries the track's playlist position as its
     * item id, so onContextItemSelected switches on the group and uses the item id as the index.
     * onCreateItemContextMenu adds only the info, ringtone, notification, alarm and share groups.
     */
    private static final int ContextMenuGroupRingtone = 1;
    private static final int ContextMenuGroupNotificationSound = 2;
    private static final int ContextMenuGroupAlarmSound = 3;
    private static final int ContextMenuGroupShare = 4;
    private static final int ContextMenuGroupItemInfo = 6;
    private static final int ContextMenuGroupDownloadAndPlay = 11;
    private static final int ContextMenuGroupDownloadTrack = 12;
    private static final int ContextMenuGroupCancelDownload = 13;
    private static final int ContextMenuGroupPlayTrack = 14;
    private static final int ContextMenuGroupResumeTrack = 15;
    private static final int ContextMenuGroupPauseTrack = 16;
    private static final int ContextMenuGroupStopTrack = 17;
    private static final int ContextMenuGroupRestartTrack = 18;
    private static final int ContextMenuGroupDeleteFromCache = 19;

    private int toolbarColor;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * When true, track 0 is played once both the playlist and the bound service exist. onCreate
     * resets it to false, and refreshList or onServiceConnected clears it once it is consumed.
     */
    private boolean autoPlayPending;
    /**
     * Chooses between two ways of getting the list. True means the list is loaded, expanded and
     * saved through the playlist manager service; false means it is built in place from resources.
     * The value survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    protected RecyclerView recyclerView;

    /**
     * bindRequested stops onStart from issuing a second bind while one is already pending.
     * playerBound turns true only in onServiceConnected. onStop clears both after unbinding, so
     * the next onStart binds again.
     */
    private boolean bindRequested = false;
    private boolean playerBound = false;
    private AudioService audioService;

    /**
     * Takes the return value of bindService in onStart, meaning only that the bind was accepted.
     * The connection callback then sets it to true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop. The null check is what keeps each receiver registered at
     * most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A value of -1 means no ringtone request is waiting. Otherwise these fields hold the request
     * code and the playlist index while the user passes through the write-settings page and the
     * storage permission prompt.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so a quick second message replaces the first instead
     * of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors start as translucent white and are recomputed by applyToolbarColors. The active
     * color tints the buttons and time labels; the inactive color tints the shuffle and repeat
     * indicators when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Gates for the context menu entries and the share menu item. These fields are private and
     * nothing in the class assigns them again, so with these initial values only sharing is
     * offered.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean retainingInstance;
    /**
     * True while the track info dialog should show its content. It is saved and restored so the
     * dialog is refilled after recreation, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The item whose info is being fetched. A non-null value survives recreation as a Parcelable
     * and marks an info fetch as in progress.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    LoadTask pendingTask;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner was asked for before the menu existed. onCreateOptionsMenu then
     * expands the refresh action.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track placeholder to decide whether a title may be replaced.
     */
    private String statusText;
    /**
     * Passed to AppSettings.getAppName to build the fallback share message.
     */
    int settingValue = -1;

    private PendingLoad pendingDialogLoad;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A vibrant color of -1 means no swatch color was found. In that case the controls bar keeps
     * its current background, but the foreground colors are still reapplied from textColor, and a
     * textColor of -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used for all three receivers. They stay inside the app process, and
        // onStart and onStop register and unregister them through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(Audio490958.this);
        setToolbarTitle(R.string.Audio490958_activity_title);

        // The controls bar is a ViewStub. An inflated id of -1 (View.NO_ID) leaves the inflated
        // root with the id from its own layout instead of replacing it with the stub's id. If
        // inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons swaps their
        // visibility. The other buttons only need this activity as their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that content changes do not resize the view itself. The
        // layout manager is kept in a field because scroll saving and restoring need
        // findFirstCompletelyVisibleItemPosition and scrollToPosition.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores transient state after recreation. A saved pendingTrack means an info fetch was
        // running, so gettingTrackInfo turns true even if the dialog was not yet showing. Either
        // flag later shortens the playlist cache age to 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is read only on a fresh start. After recreation autoPlayTrack keeps its
        // initial -1, so a rotation does not restart playback.
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading, no second load is started here; the result broadcast
        // reaches PlaylistManagerReceiver once onStart has registered it.
        if (!Audio490958_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio490958_track_types, R.array.Audio490958_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to 24 hours old may be reused: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms. While track info is showing or being fetched, 0 is passed
                // instead.
                long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 24 * (60 * (60 * 1000L)) : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Builds the playlist at once from the four parallel arrays (files, titles,
                // descriptions, types) and shows it. The key, expand mode, modes and playlistId
                // match the ones expandPlaylist sets.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio490958/playlist_16";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio490958_track_files, R.array.Audio490958_track_titles, R.array.Audio490958_track_descriptions, R.array.Audio490958_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            // Only on a fresh start, since after recreation these flags come from the saved
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio490958_track_types, R.array.Audio490958_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Restores the spinner when an expansion is still running in the manager.
            if (Audio490958_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Routes hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors derive its colors from the theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Asks Audio490958_PlaylistManager to read the playlist JSON file, passing maxAgeMillis as an
     * extra. The answer comes back as a broadcast; PLAYLIST_NOT_LOADED makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.action.LOAD", null, this, Audio490958_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490958_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Places a playlist built with this screen's key and modes in the manager's static
     * current-playlist slot before starting the manager. The manager gets the resource ids of the
     * four arrays and is told to save after expanding. The spinner shown here is hidden by the
     * PLAYLIST_EXPANDED broadcast or by an ERROR broadcast with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio490958_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio490958/playlist_16";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio490958_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID", R.array.Audio490958_track_files);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio490958_track_titles);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio490958_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio490958_track_types);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490958_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The info dialog's scroll offset is read from its ScrollView at save time. On recreation
     * onPrepareDialog scrolls back to it with a posted runnable.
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
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When shareMenuVisible is true, the share item is forced onto the toolbar with an icon;
     * otherwise it is removed. The refresh item survives only while needRefreshAction is set, and
     * a spinner requested earlier through progressWhenReady is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * If the menu exists, expands the refresh item's action view. Otherwise it records the request
     * in progressWhenReady for onCreateOptionsMenu. Example: onCreate calls this before any menu
     * is built, refreshMenuItem is null, so progressWhenReady becomes true and the spinner appears
     * once the menu is created.
     */
    private void showRefreshAction() {
        boolean enableProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            enableProgress = false;
        }

        progressWhenReady = enableProgress;
    }

    /**
     * Also clears progressWhenReady, so a later menu rebuild does not restart a spinner that was
     * already dismissed.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Checks the submenu entry that matches the current modes. SEQUENTIAL maps to shuffle off and
     * anything else to shuffle on. For repeat, ONE_TRACK maps to single, ALL_TRACKS to all, and
     * any other value to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = null;
        MenuItem subItem = null;
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio490958_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Repeat entries count as handled only when a playlist exists; otherwise they fall through to
     * super. Shuffle entries call setShuffleMode but leave handled false, so
     * super.onOptionsItemSelected also runs for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.RepeatMode newRepeatMode;
        Playlist.ShuffleMode newShuffleMode;

        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            if (playlist != null) {
                newRepeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(newRepeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(newRepeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(newRepeatMode, null);
                handled = true;
            }
            break;

        case R.id.shuffle_mode_on:
            newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(newShuffleMode, null);
            break;

        case R.id.shuffle_mode_off:
            newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(newShuffleMode, null);
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        // Saves the scroll position first because the refreshList call after expansion restores it
        // from preferences.
        case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();
            handled = true;

            eventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The service's now-playing title is used unless it is empty or the no_track placeholder,
        // and the item's URI is appended when it is shareable. Example: title "Song A" and a
        // shareable URI u give listening_to("Song A") + " " + u. With no service track,
        // describeTrack of the playlist's current item is used. If the message is still empty, a
        // generic one with the app name takes its place.
        case R.id.share:
            String shareMessage = "";

            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getTitle();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareMessage = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (shareMessage.length() > 0) {
                        shareMessage += " ";
                    }

                    shareMessage += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareMessage = describeTrack(playlist.getCurrentItem());
            }

            if (shareMessage.length() == 0) {
                shareMessage = getString(R.string.listening_to, AppSettings.getAppName(this, settingValue));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(intent);

            handled = true;
            break;

        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Empty override: nothing runs when the user leaves, and super is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A named preferences file for repeat and shuffle modes. It is separate from getPreferences,
     * which holds scroll and track position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app899058.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The fallbacks (playlist, then service, then OFF) apply only when getSavedRepeatMode returns
     * null, which happens only if getPrefs returns null. Otherwise the saved value wins, with OFF
     * as its default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode. The saved shuffle mode wins, with SEQUENTIAL as its default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     * setRepeatMode writes mode.name(), which keeps the two in step.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * On return to a stopped activity with an expandable playlist, a manager status of EXPANDED
     * runs expansion again and SAVED reloads the file with a 24-hour window. Any other status does
     * nothing. 24 * 60 * 60 * 1000 = 86,400,000 fits in an int before it widens to the long
     * parameter.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio490958_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * (60 * (60 * 1000)));
            }
        }
    }

    /**
     * Binds the cache and player services and registers the three receivers, each guarded so that
     * repeated starts do not duplicate them. The player intent always carries PLAYER_TYPE 0.
     * updateSeekBar runs last; on a first start audioService is still null, so it shows the idle
     * state until onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev710560.app899058.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app899058.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app899058.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * NO_POSITION (-1), for example when no row is fully visible, is stored as 0. The player state
     * and current index are stored next to it, and commit() writes them synchronously before
     * onPause returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position;

            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Only listIndex is read back; a missing key gives 0, the top of the list.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Unbinds the cache service, saves an expandable playlist unless a save is already running,
     * and cancels the cache sync task. It then unbinds the player and unregisters the receivers.
     * titleView and progressBar are nulled so that they are looked up again, and the spinner is
     * hidden. audioService keeps its reference after unbinding; only onDestroy clears it.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (playlistExpandable) {
            if (!Audio490958_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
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

        titleView = null;
        progressBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels an info fetch that is still running and stops the blinker before super tears down
     * the activity.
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

    /**
     * Puts the shown playlist into the manager's static slot, then asks the manager to write it to
     * the JSON file named in the extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.action.SAVE", null, this, Audio490958_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490958_playlist.json");
        Audio490958_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service exists and holds the same playlist as the one shown, judged by
     * isSamePlaylist. Most playback updates from the service are ignored unless this holds.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Stores the text in statusText even when the view cannot be found, so it is still saved and
     * restored across recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (progressBar != null) {
            progressBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for TYPE_RINGTONE the device has a phone radio. Each failed
     * check shows its own toast and stops. Only then does it start SetRingtoneService with the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int track, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any other type. All callers pass one of the three
     * RingtoneManager constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resourceId);
    }

    /**
     * A color of -1 means the active color comes from the toolbar_theme attribute; any other value
     * is used as given. The inactive color starts equal to the active one and is replaced from the
     * theme when toolbar_theme resolves to a non-zero resource. Shuffle and repeat take the
     * inactive color; all other controls take the active one.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, themeRes));
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeRes), activeColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Sets the shown playlist's current index, then requires both an adapter item at that index
     * and a service. It then hands the playlist to the service and sends the play action with
     * TRACK_INDEX. titleView is nulled so the next title update looks the view up again. If the
     * player is not bound yet, the same play intent is used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        boolean valid = false;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null) {
            valid = true;
        }

        valid = valid && audioService != null;

        if (valid) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null;
            if (!playerBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Negative positions, such as NO_POSITION (-1) from a row being removed, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Applies the mode to the service and the shown playlist, retints the indicator, and commits
     * the mode name to preferences so getRepeatMode returns it later. The toast appears only for
     * non-empty text, which only the indicator button passes.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notificationText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * Turning shuffle on reshuffles the shown playlist and redraws it. Turning it off only changes
     * the mode and leaves the current order. When onServiceConnected has already made the shown
     * playlist the service's own object, the orders match, so hasSameOrder keeps the list from
     * being shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notificationText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }

        Playlist audioListPlaylist = null;
        if (audioService != null) {
            audioListPlaylist = audioService.getPlaylist();
        }

        if (audioListPlaylist != null) {
            audioListPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    // The service's list is shuffled only if its order differs from the shown
                    // list's; when both are in the same order, shuffling this list covers it.
                    shuffle = !(audioListPlaylist.hasSameOrder(playlist));
                }

                if (shuffle) {
                    audioListPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon, and OFF and other values restore the plain icon.
     * ALL_TRACKS first sets a colorPrimary filter, but the final setColorFilter replaces it with
     * activeColor. Active modes use activeColor and OFF uses inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color = inactiveColor;

        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
            case OFF:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;

            case ONE_TRACK:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            }

            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is present and only tints it with the active color. Other
     * modes restore the shuffle icon with the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color = inactiveColor;

        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (mode) {
            case SEQUENTIAL:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Contents of the track info dialog. setStreamInfo, the info callbacks or the saved state fill
     * them, and onPrepareDialog reads them.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Managed dialogs: the info dialog's inflated view is kept in trackInfoView so onPrepareDialog
     * can fill it and onSaveInstanceState can read its scroll offset. Cancelling the progress
     * dialog cancels the running fetch and removes the dialog, so the next request builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DialogTrackInfo:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).
                setTitle(R.string.track_info_dialog_title).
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
                }).create();
            break;

        case DialogGettingTrackInfo:
            ProgressDialog progDialog = new ProgressDialog(this);
            dialog = progDialog;
            progDialog.setMessage(getString(R.string.getting_track_info));
            progDialog.setIndeterminate(true);
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrack = null;
                        removeDialog(DialogGettingTrackInfo);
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
     * For the info dialog, each section (artist, album, year, stream status, description) shows
     * its heading, divider and text only when its string is non-empty, and is set to GONE
     * otherwise. The title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DialogTrackInfo:
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                        trackTitle != null && trackTitle.length() > 0 ? trackTitle :
                            getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the pending layout pass; before
                        // that the ScrollView has no content height and scrollTo would be clamped
                        // to 0.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {

                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        // Preparing the progress dialog starts the fetch for pendingTrack. Live items fetch
        // station info unless the URL equals lastBadHtml, in which case empty info is shown at
        // once. Asset items read tags from the asset file descriptor, and other items use
        // StreamInfoTask. If nothing is pending, the dialog is removed through the handler.
        case DialogGettingTrackInfo:
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrack = item;
                        FetchArtInfoTask.DownloadListener2 listener = new FetchArtInfoTask.DownloadListener2() {
                            @Override
                            public void onInfoLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Remembers a URL that returned unparsable content or is not a
                                // station, so the next info request for it skips the download and
                                // shows empty info.
                                if (code == FetchArtInfoTask.ERROR_UNPARSABLE || code == FetchArtInfoTask.ERROR_NOT_A_STATION) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        FetchArtInfoTask downloader = new FetchArtInfoTask(listener);
                        pendingTask = downloader;
                        downloader.execute(new String[] {item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingTrack = item;
                // Copies the tag fields out of info before posting, so the dialog swap runs on the
                // handler's main-thread looper. A null info leaves all four fields null, and
                // onPrepareDialog then hides those sections.
                TrackInfoCallback infoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfoLoaded(AudioInfo info) {
                        final String title = info == null ? null : info.title;
                        final String album = info == null ? null : info.album;
                        final String artist = info == null ? null : info.artist;
                        final String year = info == null ? null : info.year;
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DialogGettingTrackInfo);
                                    trackTitle = title;
                                    trackAlbum = album;
                                    trackArtist = artist;
                                    trackYear = year;
                                    trackShoutcast = "";
                                    trackDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DialogTrackInfo);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask infoLoader = new AssetInfoTask(infoListener);
                    pendingTask = infoLoader;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        infoLoader.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DialogGettingTrackInfo);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask loader = new StreamInfoTask(infoListener);
                pendingTask = loader;
                loader.execute(new String[] {item.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DialogGettingTrackInfo);
                    }
                });
            }
            break;

        default:
            break;
        }
    }

    /**
     * volatile because the download listener writes it while UI code reads it. It holds the last
     * URL that failed as a station.
     */
    private volatile String lastBadHtml;

    /**
     * Returns false for a null URL, so a live item without a URI goes straight to empty info.
     */
    private boolean isNewHtml(String url) {
        return url != null && (!url.equals(lastBadHtml));
    }

    /**
     * With real station data, the song title is added below the item title after a blank line, and
     * the stream text lists online status, current and unique listeners, peak, maximum and
     * bitrate, one per line. Example: item "Radio X" and song "Tune" give "Radio X", a blank line,
     * then "Tune". Artist, album and year are cleared for streams.
     */
    private void setStreamInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The identity check on ShoutcastInfo.empty() tells "no data" apart from a real result.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;
            shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
            shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep;
            shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep;
            shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep;
            shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackTitle = item.title;
            shoutcastText = "";
        }

        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the pending fetch at once, then posts the dialog swap to the handler so it runs on
     * the main thread even when the listener is called from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogGettingTrackInfo);
                    setStreamInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DialogTrackInfo);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empty or null text shows nothing. Reusing the single Toast means a new message replaces the
     * one on screen.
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
     * Play hands the shown playlist to the service and starts its current index, or 0 with no
     * playlist. Previous and next go to the service only when it plays this playlist; otherwise
     * they move the selection in the shown playlist alone and redraw. Shuffle toggles, and repeat
     * cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;

        int id;

        if (v != null) {
            id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrent()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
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
            else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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
     * True only when external storage reports MEDIA_MOUNTED, meaning mounted for reading and
     * writing.
     */
    private static boolean isStorageMounted() {
        boolean result;

        result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        return result;
    }

    /**
     * True when no TelephonyManager is available; otherwise false only for PHONE_TYPE_NONE, a
     * device with no phone radio.
     */
    private boolean canSetRingtone() {
        boolean result;

        result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected uses as the playlist
     * index. The info entry needs a non-null item; the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenuGroupItemInfo, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && canSetRingtone()) {
                menu.add(ContextMenuGroupRingtone, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(ContextMenuGroupNotificationSound, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(ContextMenuGroupAlarmSound, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(ContextMenuGroupShare, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Looks the SeekBar up again on every call. When the service plays this playlist, it enables
     * the bar, sets max to the duration, and replaces the title only if it is missing or the
     * placeholder. It shows current and total times, with -1 shown as 0:00, and starts one-second
     * polling while playing. Otherwise it resets every control to the idle state, stops blinking
     * and redraws the list.
     */
    private void updateSeekBar() {
        progressBar = (SeekBar)findViewById(R.id.seekbar);

        if (progressBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                progressBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration;

                    progressBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int seekPosition = audioService.getPosition();
                    String timeString;
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        timeString = TimeFormatter.format(seekPosition);
                    }
                    else {
                        progressBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTime(timeString);

                    duration = audioService.getDuration();
                    timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(timeString);
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }

                // Only user drags seek, and only while the service still plays this playlist. The
                // time label follows the drag in either case.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrent()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A playing state is shown only if the service also plays this playlist. Example: the service
     * plays another screen's list, so isPlayingCurrent is false and play stays visible. Exactly
     * one of play and pause is visible at a time.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingCurrent();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }

            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An item id of -1 goes straight to super; every handled group returns true. The ringtone-type
     * groups check write-settings access first (needed from API 23), then continue through the
     * storage permission flow.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int itemGroup = item.getGroupId();
            switch (itemGroup) {
            case ContextMenuGroupItemInfo:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingTrack = selectedItem;
                        showDialog(DialogGettingTrackInfo);
                    }
                }
                break;

            case ContextMenuGroupRingtone:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(SetRingtoneSvc_RequestCodeRingtone, itemId);
                    }
                    else {
                        requestSettingsPermission(SetRingtoneSvc_RequestCodeRingtone, itemId);
                    }
                }
                break;

            case ContextMenuGroupNotificationSound:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(SetRingtoneSvc_RequestCodeNotification, itemId);
                    }
                    else {
                        requestSettingsPermission(SetRingtoneSvc_RequestCodeNotification, itemId);
                    }
                }
                break;

            case ContextMenuGroupAlarmSound:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(SetRingtoneSvc_RequestCodeAlarm, itemId);
                    }
                    else {
                        requestSettingsPermission(SetRingtoneSvc_RequestCodeAlarm, itemId);
                    }
                }
                break;

            // Builds a plain-text send intent from describeTrack. Missing playlist or item shows a
            // toast instead of starting anything.
            case ContextMenuGroupShare:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareMessage = describeTrack(audioItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppSettings.getAppName(this, settingValue));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Builds a PendingIntent for the service's PLAY action carrying the index, playlist
            // id, manager prefs name, title, and a nested PendingIntent that reloads the playlist
            // file. That PendingIntent goes to the bound cache service, or through a DOWNLOAD
            // intent when unbound. Fresh request codes keep each PendingIntent distinct, since
            // PendingIntent matching ignores extras and flag 0 would return an existing one with
            // its old extras.
            case ContextMenuGroupDownloadAndPlay:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        int requestCode = RequestCodes.next();

                        Playlist autoplayPlaylist = playlist;
                        String autoplayTitle = audioItem.title;
                        Intent autoplay = new Intent("com.mivorio.dev710560.app899058.audio.action.PLAY", null, this, AudioService.class);
                        autoplay.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", itemId);
                        autoplay.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                        if (autoplayPlaylist != null) {
                            autoplay.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_ID", autoplayPlaylist.id);
                        }

                        autoplay.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_MANAGER_PREFIX", Audio490958_PlaylistManager.getPrefsName());
                        if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
                            autoplay.putExtra("com.mivorio.dev710560.app899058.extra.TITLE", autoplayTitle);
                        }

                        Intent loadPlaylistIntent = Audio490958_PlaylistManager.createLoadIntent(this, "Audio490958_playlist.json");
                        autoplay.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, autoplay, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Uses the bound cache service when present; otherwise starts it with a DOWNLOAD
            // intent and autoplay off. Live and non-downloadable items are skipped.
            case ContextMenuGroupDownloadTrack:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            cacheService.downloadIfAbsent(audioItem.uri);
                        }
                    }
                }
                break;

            case ContextMenuGroupCancelDownload:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case ContextMenuGroupPlayTrack:
            case ContextMenuGroupResumeTrack:
                playTrack(itemId);

                eventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track.
            case ContextMenuGroupPauseTrack:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case ContextMenuGroupStopTrack:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // For the current track of this playlist, seeks to 0 and resets the cache size. For
            // any other track, only the cache size is reset, and only while the cache is bound.
            // The list is redrawn only if something changed.
            case ContextMenuGroupRestartTrack:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes through the bound cache service, or starts it with a DELETE intent when
            // unbound.
            case ContextMenuGroupDeleteFromCache:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Before API 23 (Android M) settings writes need no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    /**
     * Keeps the pending request, then asks the user. OK opens the system write-settings page for
     * this package, and the result returns to onActivityResult under SettingsRequestCode. The same
     * listener serves the negative button, whose path clears the pending request, as cancelling
     * does.
     */
    private void requestSettingsPermission(final int type, final int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app899058"));
                        startActivityForResult(intent, SettingsRequestCode);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            });
    }

    /**
     * Without the storage permission, it either explains first (when Android says a rationale is
     * due) or asks directly, using type as the request code so onRequestPermissionsResult can map
     * it back. With the permission already granted, it sets the sound now and clears the pending
     * request.
     */
    private void requestRingtonePermission(final int type, final int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio490958.this,
                                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        switch (type) {
        case SetRingtoneSvc_RequestCodeRingtone:
            setRingtone(item, RingtoneManager.TYPE_RINGTONE);
            break;

        case SetRingtoneSvc_RequestCodeNotification:
            setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case SetRingtoneSvc_RequestCodeAlarm:
            setRingtone(item, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The track index comes from pendingPermissionItem, since the permission result carries only
     * the code. Both pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case SetRingtoneSvc_RequestCodeRingtone:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case SetRingtoneSvc_RequestCodeNotification:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case SetRingtoneSvc_RequestCodeAlarm:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Returning from the settings page: if writing is now allowed and a request is pending, it
     * continues to the storage permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case SettingsRequestCode:
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionItem);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }

            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Aligns the service's playlist position with the track it is currently playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist is a different object but the same playlist, its current
        // track carries over. If its index is -1 or points at a different item than the one the
        // service plays, the item is looked up in the new list by equality, then by URI. Example:
        // the service plays item u at index 4, the new list has u at 2, so the new index becomes
        // 2. A different playlist returns early without handing over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioListPlaylist = audioService.getPlaylist();
            if (audioListPlaylist != null) {
                Playlist.prepare();

                if (!audioListPlaylist.isIdenticalTo((Object)playlist)) {
                    if (!audioListPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentTrack = audioListPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(audioListPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The player state is copied so the new playlist's rows reflect what the service
                // is doing.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the file on disk.
     */
    private boolean isCachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * On connect, takes the service from the binder's reference, refreshes the seek bar, and
     * blinks the time if the service is paused on this playlist. If the service holds a non-empty
     * playlist equal to ours, ours is replaced by the service's object so both share one index and
     * order. If the service's playlist is null or empty, ours is handed over. A pending autoplay
     * then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            playerBound = true;

            updateSeekBar();

            if (audioService != null && isPlayingCurrent()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioListPlaylist = audioService.getPlaylist();
                if (audioListPlaylist != null && audioListPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioListPlaylist)) {
                        playlist = audioListPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioListPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };

    /**
     * On connect, selects the shared cache file and calls mergeAndDelete with this screen's own
     * cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio490958_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingDialogLoad = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app899058.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED updates the
     * buttons, blinking and progress, then redraws the list so row states follow. valueOf throws
     * if the STATE extra is null or not a PlayerState name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    break;

                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // On stop, a real title is blanked, but the no_track placeholder stays.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition;

                    seekPosition = intent.getIntExtra("com.mivorio.dev710560.app899058.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app899058.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * LOADED and EXPANDED both adopt the manager's playlist, reapply the saved repeat and shuffle
     * modes, sync the service, and redraw. LOADED also saves the playlist back and refreshes the
     * seek bar; EXPANDED hides the spinner. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean assignPlaylist = true;
            if ("com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // assignPlaylist is decided before the shown playlist is replaced. Example: the
                // service is unbound, so it is false and setPlaylist is skipped. It is also false
                // when the service holds a different playlist, so another screen's playback is
                // left alone.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    assignPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio490958_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (assignPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingCurrent()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    assignPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio490958_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (assignPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status reacts here, by hiding the spinner. valueOf
                // throws if STATUS holds an unknown name.
                PlaylistStatus status;
                String statusStr = intent.getStringExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    protected LinearLayoutManager layoutManager;

    /**
     * Creates the adapter on the first call and only swaps its playlist later, then restores the
     * saved scroll. A pending autoplay is consumed only with a bound service: it plays if the
     * service is stopped, or paused on another playlist. autoPlayTrack resets to -1 even when
     * nothing plays; with no autoplay request, the method returns early.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;

        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio490958);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean sameCurrentPlaylist = false;
            if (autoPlayTrack >= 0) {
                sameCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                sameCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts and appends the URI when it is
     * shareable; without a title it uses the URI alone. The local named genre holds item.year.
     * Example: title "T", empty artist, album "B", year "1999" gives "T (B, 1999)". The result is
     * wrapped in listening_to, so it is never an empty string.
     */
    private String describeTrack(AudioItem item) {
        String trackText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String genre = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                if (hasArtist || hasAlbum || hasGenre) {
                    String titleSuffix = title + " (";
                    if (hasArtist) {
                        titleSuffix += artist;
                        if (hasAlbum) {
                            titleSuffix += ", " + album;
                        }
                        if (hasGenre) {
                            titleSuffix += ", " + genre;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasGenre) {
                            titleSuffix += genre;
                        }
                    }
                    else {
                        titleSuffix += album;
                        if (hasGenre) {
                            titleSuffix += ", " + genre;
                        }
                    }

                    title = titleSuffix + ")";
                }

                if (item.hasShareableUri()) {
                    trackText = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    trackText = title;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    private boolean blinkVisible = false;
    /**
     * Each run toggles the current-time label between visible and invisible, so the elapsed time
     * blinks while paused. It does nothing while the label has not been looked up.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Forces the label visible after stopping, so a blink does not leave it hidden. Nothing
     * happens while the label is still null.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 means no track was asked to start automatically.
     */
    private int autoPlayTrack = -1;

    /**
     * Views cached from lazy findViewById calls. onStop nulls titleView and progressBar so they
     * are found again after a restart.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created during construction on the main thread, so runnables posted from fetch callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position every 1000 ms while it plays and stops rescheduling once it does
     * not. A position of -1 is passed to setProgress, which clamps it to 0, and the label shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && progressBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    progressBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles cache entries with files on disk and with current playback, off the UI thread.
     * owner must be set before execute. The Boolean result tells onPostExecute whether to redraw,
     * which it skips after cancellation.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio490958 owner;

        @Override
        protected void onPostExecute(Object result) {
            Boolean updateList = (Boolean)result;

            if (!isCancelled() && updateList && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;

            if (ownerPlaylist != null && owner.cacheService != null) {
                // Download-related states are kept only on Wi-Fi, and queued downloads start only
                // while online.
                boolean downloadFiles = ConnectionState.isWifi();
                boolean autodownloadFiles = ConnectionState.isOnline();

                if (owner.audioService != null) {
                    boolean isCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // For a different playlist, the current item is AudioItem.empty(), so match is
                    // decided against that placeholder instead of a real item.
                    AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean match = item.isSameAs(currentItem);
                            if (owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A pinned entry is unpinned unless it is on Wi-Fi and its file
                                // exists. A downloaded entry is pinned under those conditions and
                                // otherwise reset to NONE; either way the list changes.
                                if (cacheItem.pinned) {
                                    if (!(downloadFiles && owner.isCachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (downloadFiles && owner.isCachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued, downloadable, non-live items start downloading while
                                // online. An entry still marked playing or streaming that is not
                                // the service's current item is set to STOPPED.
                                if (autodownloadFiles && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.cacheService.downloadIfAbsent(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    ((!isCurrent) || (!match))) {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item takes STREAMING or PLAYING while playing,
                            // or PAUSED. Any other player state skips the update with continue.
                            if (isCurrent && match) {
                                CacheItem.CacheState state;
                                if (owner.audioService.isPlaying()) {
                                    state = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (owner.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }

                                owner.cacheService.setItemState(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no service bound, only the pinned and downloaded states are reconciled,
                    // using the same Wi-Fi and file checks.
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (downloadFiles && owner.isCachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (downloadFiles && owner.isCachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return changed;
        }
    }

    /**
     * Does the same job as the anonymous listener in onPrepareDialog as a static class, holding
     * the activity and item explicitly.
     */
    static final class TrackInfoDownloadListener implements FetchArtInfoTask.DownloadListener2
    {
    	final Audio490958 activity;
    	final AudioItem item;
	
    	TrackInfoDownloadListener(Audio490958 activity, AudioItem item)
    	{
    		this.activity = activity;
    		this.item = item;
    	}

    	@Override
    	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo)
    	{
    		this.activity.showTrackInfo(this.item, shoutcastInfo);
    	}

    	@Override
    	public final void onError(String html, int errorCode)
    	{
    		if(errorCode == FetchArtInfoTask.ERROR_NOT_A_STATION || errorCode == FetchArtInfoTask.ERROR_UNPARSABLE)
    		{
    			this.activity.lastBadHtml = html;
    		}
    	}
    }

    /**
     * Removes the progress dialog (id 3) and shows a failure toast. It must run on the main thread
     * because it touches dialogs and Toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
    	final Audio490958 activity;
	
    	TrackInfoErrorRunnable(Audio490958 activity)
    	{
    		this.activity = activity;
    	}

    	@Override
    	public final void run()
    	{
    		this.activity.removeDialog(3);
    		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Unlike the anonymous callback, the title comes from the item, not from the tags, and a null
     * info gives empty strings. It changes the dialogs directly instead of posting, so the caller
     * must be on the main thread.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback
    {
    	final Audio490958 activity;
    	final AudioItem item;
	
    	TrackInfoLoadedCallback(Audio490958 activity, AudioItem item)
    	{
    		this.activity = activity;
    		this.item = item;
    	}

    	@Override
    	public final void onTrackInfoLoaded(AudioInfo trackInfo)
    	{
    		this.activity.removeDialog(3);
    		this.activity.pendingTask = null;
    		this.activity.trackTitle = this.item.title;
    		if(trackInfo != null)
    		{
    			this.activity.trackArtist = trackInfo.artist;
    			this.activity.trackAlbum = trackInfo.album;
    			this.activity.trackYear = trackInfo.year;
    		}
    		else
    		{
    			this.activity.trackArtist = "";
    			this.activity.trackAlbum = "";
    			this.activity.trackYear = "";
    		}
    		this.activity.trackShoutcast = "";
    		this.activity.trackDescription = this.item.description;
    		this.activity.trackInfoScrollY = 0;
    		this.activity.showingTrackInfo = true;
    		this.activity.pendingTrack = null;
    		this.activity.showDialog(2);
    	}

    }

    /**
     * Shows the info dialog (id 2) with only the item's title and description, after removing the
     * progress dialog (id 3) and clearing the pending fetch.
     */
    static final class EmptyTrackInfoRunnable implements Runnable
    {
    	final Audio490958 activity;
    	final AudioItem item;
	
    	EmptyTrackInfoRunnable(Audio490958 activity, AudioItem item)
    	{
    		this.activity = activity;
    		this.item = item;
    	}

    	@Override
    	public final void run()
    	{
    		this.activity.removeDialog(3);
    		this.activity.pendingTask = null;
    		this.activity.pendingTrack = null;
    		this.activity.trackTitle = item.title;
    		this.activity.trackArtist = "";
    		this.activity.trackAlbum = "";
    		this.activity.trackYear = "";
    		this.activity.trackShoutcast = "";
    		this.activity.trackDescription = item.description;
    		this.activity.trackInfoScrollY = 0;
    		this.activity.showingTrackInfo = true;
    		this.activity.showDialog(2);
    	}

    }
}
