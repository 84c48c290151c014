/*
 * Shows a playlist of audio tracks with transport, shuffle and repeat controls, playing through a
 * bound AudioService and caching through a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or requested from Audio490955_PlaylistManager, whose results come
 * back as local broadcasts that replace the shown playlist. Service state, position and title
 * broadcasts update the controls, but only while the service holds this playlist. Binding and
 * receiver registration happen in onStart and are undone in onStop, so audioService stays null
 * until the connection callback runs and handlers check it first. Row context menus lead to track
 * info, sharing, and ringtone setting behind permission steps.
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
 * Acts as the click listener for every transport button and, through the two PlaylistAdapter
 * interfaces, as the row-tap and row-context-menu handler; refreshAdapter passes this instance to
 * the adapter in all three roles.
 */
public class Audio490955 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener
{
    /**
     * Obtained in onCreate; all three receivers below are registered through it in onStart and
     * unregistered in onStop, so only broadcasts sent through the local manager in this process
     * reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Radio item ids in the shuffle and repeat submenus; onPrepareOptionsMenu checks the one that
     * matches the mode read from preferences.
     */
    private static final int SHUFFLE_MODE_OFF_ID = R.id.shuffle_mode_off;
    private static final int SHUFFLE_MODE_ON_ID = R.id.shuffle_mode_on;
    private static final int REPEAT_MODE_OFF_ID = R.id.repeat_mode_off;
    private static final int REPEAT_MODE_SINGLE_ID = R.id.repeat_mode_single;
    private static final int REPEAT_MODE_ALL_ID = R.id.repeat_mode_all;
    /**
     * Context-menu group ids: onCreateItemContextMenu adds an item under one of these groups with
     * the row position as the item id, and onContextItemSelected reads the group to choose the
     * action and the item id to get the position back. Only the track info, ringtone,
     * notification, alarm and share groups are added here; the other groups are still handled if
     * an item with that group arrives.
     */
    private final static int MENU_RINGTONE = 1;
    private final static int MENU_NOTIFICATION = 2;
    private final static int MENU_ALARM = 3;
    private final static int MENU_SHARE = 4;
    private final static int MENU_TRACK_INFO = 6;
    private final static int MENU_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_DOWNLOAD = 12;
    private final static int MENU_CANCEL_DOWNLOAD = 13;
    private final static int MENU_START = 14;
    private final static int MENU_PLAY = 15;
    private final static int MENU_PAUSE = 16;
    private final static int MENU_STOP = 17;
    private final static int MENU_RESET_POSITION = 18;
    private final static int MENU_DELETE = 19;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * nested runnables and callbacks call showDialog(2) and removeDialog(3), which are these two
     * values.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each sound type gets its own code (ringtone 1, notification 2, alarm 3). The same number is
     * stored in pendingType and used as the permission request code, so onRequestPermissionsResult
     * can map the code straight back to a RingtoneManager type.
     */
    private static final int STORAGE_PERMISSION_REQUESTS_START = 0;
    private static final int STORAGE_PERMISSION_RINGTONE_REQUEST = STORAGE_PERMISSION_REQUESTS_START + 1;
    private static final int STORAGE_PERMISSION_NOTIFICATION_REQUEST = STORAGE_PERMISSION_REQUESTS_START + 2;
    private static final int STORAGE_PERMISSION_ALARM_REQUEST = STORAGE_PERMISSION_REQUESTS_START + 3;

    /**
     * Request code for the system write-settings screen; it differs from the storage codes 1 to 3,
     * so onActivityResult can tell this result apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean sEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    private int toolbarColor;

    /**
     * Set only in onServiceConnected from the binder's reference and cleared in onDestroy; while
     * null, play, pause and seek requests do nothing.
     */
    private AudioService audioService;
    /**
     * audioServiceBound turns true in the connection callback, while audioServiceBinding turns
     * true as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean audioServiceBound;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Bound in onStart and unbound in onStop; when it is null the download, delete and cancel
     * actions fall back to starting AudioCacheService with an action intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, even when the title view is missing. Several checks
     * compare it with R.string.no_track to decide whether a title is already shown, and it is
     * saved and restored across recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The playlist shown in the list. It is replaced by the manager's playlist on load or expand
     * broadcasts, and by the service's own instance in onServiceConnected when both describe the
     * same playlist, so edits made by the service show up here.
     */
    private Playlist playlist;
    private PendingLoad playlistLoadTask;

    /**
     * Passed to AppSettings.getAppName when building the fallback share text; -1 is its value
     * here.
     */
    int shareTextResId = -1;

    /**
     * Hold the sound type (1 to 3) and row of a ringtone request while the permission dialogs and
     * screens are open; -1 in either means nothing is pending. Every result path resets both.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Tint colours for the controls; applyToolbarTheme overwrites them during onCreate and again
     * when the toolbar swatch is ready, and the shuffle and repeat indicators choose between them
     * by mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private boolean audioServiceBinding = false;

    /**
     * When true, the next refreshAdapter or service connection plays track 0; onCreate resets it
     * to false.
     */
    private boolean startPlaybackPending;

    /**
     * File name the playlist manager uses for every load, save and expand request, and for the
     * reload PendingIntent sent with download-and-play.
     */
    final static String PLAYLIST_FILENAME = "Audio490955_playlist.json";

    /**
     * The refresh menu item exists only when needRefreshAction is set; startProgressWhenReady
     * records that a refresh spinner was asked for before the menu was built, and
     * onCreateOptionsMenu applies it then. Both flags and playlistExpandable are saved across
     * recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * These flags control which context-menu entries appear and whether their handlers do
     * anything; with these starting values only sharing is offered.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;

    /**
     * Chooses in onCreateOptionsMenu between showing the share action on the toolbar and removing
     * it.
     */
    private boolean showShareAction = true;

    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and onSaveInstanceState stores it so the dialog can be shown again after
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the track-info text, captured on save and applied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * URL that differsFromLastBad compares with a live item's URI; when they match, no metadata
     * fetch is started and the dialog opens with empty stream info. It is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The item whose details are being fetched and the task doing it; each completion path, cancel
     * and onDestroy clear them, so a non-null pendingItem after restore means a fetch was under
     * way.
     */
    AudioItem pendingItem;
    LoadTask trackInfoTask;
    private View trackInfoView;
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; the
     * track-info callbacks post through it to touch dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * refreshAdapter or onServiceConnected plays it once and sets it back to -1.
     */
    private int autoPlayTrackIndex = -1;

    private int lastRotation = -1;

    /**
     * Values the track-info dialog shows, set by showTrackInfo, ShowTrackInfoRunnable or
     * TrackInfoLoadedCallback; onPrepareDialog hides a section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared helper with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio490955_activity_title);
    }

    /**
     * Wires the controls and list, restores saved state, then obtains a playlist in one of three
     * ways depending on whether the manager is busy and whether the playlist can be expanded, and
     * finally applies the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio490955_activity_title);

        ViewStub controls = (ViewStub) Audio490955.this.findViewById(R.id.music_controls);
        if(controls != null)
        {
            // setInflatedId(-1), that is View.NO_ID, lets the inflated root keep the id from its
            // own layout instead of taking a new one; if inflation yields nothing the stub is
            // hidden.
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);

            View view = controls.inflate();
            if(view == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        // Both button fields are still null on a fresh create, so these lookups run; the same lazy
        // lookup in updatePlayPauseButtons covers later calls.
        if(playButton == null)
        {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if(prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if(next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; there is no null check before it is used here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //restore state
        boolean showingTrackInfo = false;
        // The local flag also becomes true when a track-info fetch was pending, because
        // onPrepareDialog restarts the fetch; the field keeps only the saved value. Further down,
        // the local flag decides the playlist load age.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
            {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            // The autoplay extra is read only on a fresh create, so recreating the activity after
            // rotation does not start the track again.
            if (savedInstanceState == null)
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // While the manager is loading or expanding, no new request is sent; its result arrives
        // later through PlaylistManagerReceiver. The expandable check runs only on a fresh create
        // because the saved value is already restored otherwise, and the spinner is shown only for
        // an expansion.
        if(Audio490955_PlaylistManager.isLoadingOrExpanding(this))
        {
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio490955_track_types, R.array.Audio490955_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio490955_PlaylistManager.isExpanding(this))
            {
                showRefreshIcon();
            }
        } else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio490955_track_types, R.array.Audio490955_track_files);
            // An expandable playlist is requested from the manager with a maximum age of 0 when
            // track info was showing or pending, and 86400000 ms (one day) otherwise;
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED then continues the flow.
            if(playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo ? 0 : 86400000L);
            } else
            {
                // A non-expandable playlist is built here from the four resource arrays, with the
                // same key, modes and id that expandPlaylist uses, so both paths produce playlists
                // that can be compared with isSamePlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio490955/playlist_14";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio490955_track_files,
                        R.array.Audio490955_track_titles,
                        R.array.Audio490955_track_descriptions,
                        R.array.Audio490955_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        //noinspection deprecation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the colours from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * A swatch of -1 means no swatch colour, so the controls' background is left alone and only
     * the contrasting colour is applied to the icons and text.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastingColor)
    {
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(contrastingColor);
    }

    /**
     * Picks activeColor from the argument or, when it is -1, from the toolbar theme; if the theme
     * attribute resolves to 0 the previous activeColor stays. inactiveColor starts equal to
     * activeColor and is derived from the theme when one exists. Play, pause, prev, next, title
     * and both time views get the active colour; shuffle and repeat get the inactive one until the
     * indicator methods retint them by mode.
     */
    private void applyToolbarTheme(int preferredColor)
    {
        if(preferredColor == -1)
        {
            int themeOrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeOrId != 0)
            {
                preferredColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, themeOrId));
                activeColor = preferredColor;
            }
        } else
        {
            activeColor = preferredColor;
        }

        inactiveColor = activeColor;
        int themeOrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeOrId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeOrId), activeColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if(imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if(imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if(imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if(imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if(imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if(textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Stores the same keys that onCreate reads back. The track-info scroll offset is taken from
     * the live dialog view only while the dialog is showing; otherwise the last stored value is
     * kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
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

    /**
     * Runs only when the activity is being recreated for a configuration change; onPause clears
     * the flag, so it stays true from here until the next pause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * On return to a stopped activity with an expandable playlist, reads the manager's saved
     * status: EXPANDED starts a new expansion, SAVED loads the saved file if it is at most one day
     * old, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio490955_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the cache service, reads the player type, binds the audio service unless a binding
     * exists or is pending, and registers each receiver once, since onStop sets them back to null.
     * updateSeekBar runs before the connection callback, so it sees whatever audioService still
     * holds; onServiceConnected calls it again.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent("com.mivorio.dev710560.app899058.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        playbackSource = PodcastPreferences.getPlayerType(this);
        if(!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev710560.app899058.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app899058.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app899058.Audio490955.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.Audio490955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.Audio490955.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.Audio490955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.Audio490955.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Handles playback broadcasts from AudioService. Every action is ignored unless
     * isPlayingCurrentPlaylist is true, so a service playing another playlist never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist())
            {
                return;
            }

            if("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the state extra is missing, so the service must always
                // send a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch(state)
                {
                    // Preparing resets the bar and time to zero and shows the pause button while
                    // the track loads; the title comes from the service when it is connected.
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused keeps the play button visible and starts the blinker; Playing
                    // restarts the progress updater through updateSeekBar.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // When paused, the current time view blinks; the other states stop the
                        // blink through stopTimeBlink.
                        if(timeBlinker != null)
                        {
                            timeBlinker.start();
                        }
                        break;
                    }
                    // Stopped looks the seek bar up again because onStop cleared the field; the
                    // title is cleared unless it already shows the "no track" text.
                    case Stopped:
                    {
                        if(seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the adapter can show the new state
                // on the current row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is applied only when the seek bar is cached, which updateSeekBar
                // guarantees while the activity is started.
                if(seekBar != null)
                {
                    int pos = intent.getIntExtra("com.mivorio.dev710560.app899058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows the "no track" string. A non-empty text becomes
                // "" when the service is Stopped and the title shows something other than "no
                // track", matching the Stopped branch above; for example, a title after Stop stays
                // blank instead of reappearing.
                String npText = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.NOW_PLAYING_TEXT");
                if(npText == null || npText.length() == 0)
                {
                    npText = getString(R.string.no_track);
                } else
                {
                    if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        npText = "";
                    }
                }
                setTrackTitle(npText);
            } else if("com.mivorio.dev710560.app899058.broadcast.ERROR".equals(action))
            {
                // A missing error message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * current playlist; NOT_LOADED falls back to an expansion; ERROR hides the spinner only for an
     * expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev710560.app899058.Audio490955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // loaded first, then saved
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current shuffle and repeat modes are carried onto the newly loaded playlist
                // so a load does not reset the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio490955_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the LOADED branch saves here; an expansion saves itself because
                    // expandPlaylist sends SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if(isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // The blinker is restarted because the new playlist may now match a paused
                    // service, and the Paused broadcast may already have been missed.
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if(timeBlinker != null)
                        {
                            timeBlinker.start();
                        }
                    }
                }
            } else if("com.mivorio.dev710560.app899058.Audio490955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was available, so the playlist is built fresh from the
                // resource arrays.
                expandPlaylist();
            } else if("com.mivorio.dev710560.app899058.Audio490955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio490955_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returns no playlist, so it never
                // stays running after an expansion ends.
                hideRefreshIcon();
            } else if("com.mivorio.dev710560.app899058.Audio490955.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS");
                if(message != null)
                {
                    // valueOf throws for a status name that PlaylistStatus does not define, so the
                    // manager must send one of its names.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshIcon();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            } else if("com.mivorio.dev710560.app899058.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Stores the list's scroll position and the current track each time the activity is paused, so
     * restoreListIndex can return to the same place.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        configRetained = false;
    }

    private boolean configRetained;

    /**
     * Undoes everything onStart set up. The playlist is saved unless the manager is already saving
     * or expanding. Both audio flags are reset so onStart binds again, and receivers are set to
     * null so onStart registers fresh ones. The cached title and seek bar views are dropped so
     * they are looked up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if(playlistExpandable && !Audio490955_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    /**
     * Cancels a running track-info fetch and stops the blinker. Dropping audioService stops later
     * callbacks from issuing service calls through it.
     */
    @Override
    public void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        timeBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds each managed dialog once; the activity reuses it until removeDialog, which the
     * track-info code calls so the next showDialog builds a fresh one. The progress dialog's
     * cancel stops the fetch. The info dialog keeps its inflated view in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case DIALOG_GETTING_TRACK_INFO
                    :
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only when a fetch is still running is it cancelled and the dialog
                        // removed; if the task already finished, its callback has removed the
                        // dialog.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }
            case DIALOG_TRACK_INFO
                    :
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            default
                    :
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before each display. The info dialog is filled from the trackInfo fields; the progress
     * dialog starts the background fetch that will later replace it with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(textView != null)
                {
                    // A null or empty title shows the "track has no title" text instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream info and description each follow one pattern:
                // heading, divider and text are shown when the value is non-empty and set to GONE
                // otherwise, so a track with only a title shows one section.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(trackInfoArtistHeading != null)
                    {
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if(trackInfoArtistLine != null)
                    {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(trackInfoArtistHeading != null)
                    {
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    }
                    if(trackInfoArtistLine != null)
                    {
                        trackInfoArtistLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(trackInfoAlbumHeading != null)
                    {
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if(trackInfoAlbumLine != null)
                    {
                        trackInfoAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(trackInfoAlbumHeading != null)
                    {
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    }
                    if(trackInfoAlbumLine != null)
                    {
                        trackInfoAlbumLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(trackInfoYearHeading != null)
                    {
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    }
                    if(trackInfoYearLine != null)
                    {
                        trackInfoYearLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(trackInfoYearHeading != null)
                    {
                        trackInfoYearHeading.setVisibility(View.GONE);
                    }
                    if(trackInfoYearLine != null)
                    {
                        trackInfoYearLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(trackInfoShoutcastHeading != null)
                    {
                        trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(trackInfoShoutcastLine != null)
                    {
                        trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(trackInfoShoutcastHeading != null)
                    {
                        trackInfoShoutcastHeading.setVisibility(View.GONE);
                    }
                    if(trackInfoShoutcastLine != null)
                    {
                        trackInfoShoutcastLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(trackInfoDescriptionHeading != null)
                    {
                        trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(trackInfoDescriptionLine != null)
                    {
                        trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted because the ScrollView has no laid-out content yet
                        // while the dialog is being prepared; scrolling right away would have no
                        // effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if(trackInfoDescriptionHeading != null)
                    {
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                    }
                    if(trackInfoDescriptionLine != null)
                    {
                        trackInfoDescriptionLine.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO)
        {
            // The fetch method depends on the item: a live stream gets a metadata fetch by URI, an
            // asset is read through its file descriptor, and any other item is read as a stream.
            // With no pending item an error toast is posted.
            if(pendingItem != null)
            {
                final AudioItem item = pendingItem;
                if(item.type.isLive())
                {
                    // A live URI equal to lastBadHtml is not fetched again; the dialog opens at
                    // once with empty stream info.
                    if(differsFromLastBad(item.uri))
                    {
                        pendingItem = item;
                        AudioLoadCallback callback = new AudioLoadCallback(this, item);
                        FetchArtInfoTask task = new FetchArtInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else
                {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);

                    if(item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            // Asset paths are relative to the playlist folder when it is set; for
                            // example folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch(IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if(uiHandler != null)
                            {
                                uiHandler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else
                    {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else
            {
                // Posted rather than run inline so removeDialog is not called while this dialog is
                // being prepared.
                if(uiHandler != null)
                {
                    uiHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    // Shows the track info dialog for the item, using the stream metadata when available.
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Clears the fetch state immediately, then does all dialog work in a runnable posted to
        // uiHandler.
        trackInfoTask = null;
        pendingItem = null;
        if(uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title;
                    String shoutcast;
                    // info is compared by reference with ShoutcastInfo.empty(). With real info,
                    // the song title is appended after two line separators, and the stream text
                    // lists online status, current and unique listeners, peak, maximum and
                    // bitrate, one per line.
                    if(info != null && info != ShoutcastInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        title = item.title;
                        if(info.getSongTitle().length() > 0)
                        {
                            title += lineSeparator + lineSeparator + info.getSongTitle();
                        }

                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else
                    {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need a connected service;
     * prev and next either command the service or, when it holds another playlist, just move this
     * playlist's cursor and redraw.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();

            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    // Play first hands this playlist to the service, then starts it at the
                    // playlist's current index (0 without a playlist), so pressing play switches
                    // the service to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if(id == R.id.prev)
            {
                if(isPlayingCurrentPlaylist())
                {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next)
            {
                if(isPlayingCurrentPlaylist())
                {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other stored mode counts as
                // shuffled and switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                    case OFF:
                    {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, as an adapter reports for a row that is gone, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if(position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * An invalid position adds nothing, not even a header. The track-info entry is added only for
     * a non-null item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if(canSetRingtone)
        {
            if(hasVoiceNetwork())
            {
                menu.add(MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if(canSetNotification)
        {
            menu.add(MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if(canSetAlarm)
        {
            menu.add(MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if(canShare)
        {
            menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the row position and the group id the action; every listed group reports
     * the click as handled even when its preconditions stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int position = item.getItemId();
        if(position != -1)
        {
            int groupId = item.getGroupId();
            switch(groupId)
            {
                case MENU_TRACK_INFO:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_RINGTONE:
                {
                    if(canSetRingtone)
                    {
                        // Setting a system sound first needs the write-settings permission;
                        // saveAsSound then checks the storage permission.
                        if(canWriteSettings())
                        {
                            saveAsSound(STORAGE_PERMISSION_RINGTONE_REQUEST, position);
                        } else
                        {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_RINGTONE_REQUEST, position);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_NOTIFICATION:
                {
                    if(canSetNotification)
                    {
                        if(canWriteSettings())
                        {
                            saveAsSound(STORAGE_PERMISSION_NOTIFICATION_REQUEST, position);
                        } else
                        {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_NOTIFICATION_REQUEST, position);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_ALARM:
                {
                    if(canSetAlarm)
                    {
                        if(canWriteSettings())
                        {
                            saveAsSound(STORAGE_PERMISSION_ALARM_REQUEST, position);
                        } else
                        {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_ALARM_REQUEST, position);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_SHARE:
                {
                    if(canShare)
                    {
                        Intent intent = null;
                        String shareString = null;
                        AudioItem audioItem;
                        if(playlist != null)
                        {
                            audioItem = playlist.getItem(position);
                            if(audioItem != null)
                            {
                                // describeTrack wraps its text in the "listening to" string, so
                                // the app-name fallback applies only when that text is empty.
                                shareString = describeTrack(audioItem);
                                if(shareString.length() == 0)
                                {
                                    shareString = getString(R.string.listening_to, AppSettings.getAppName(this, shareTextResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_START:
                case MENU_PLAY:
                {
                    playTrack(position);
                    handled = true;
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_PAUSE:
                {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track, so they never affect another track.
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                    handled = true;
                    break;
                }
                case MENU_STOP:
                {
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                    handled = true;
                    break;
                }
                case MENU_DOWNLOAD_AND_PLAY:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            if(audioItem.isDownloadable())
                            {
                                // Live streams and items that are not downloadable are ignored
                                // without a message.
                                if(!audioItem.type.isLive())
                                {
                                    // Two request codes are drawn so the play intent and the
                                    // nested playlist reload intent become different
                                    // PendingIntents. The cache service receives the play intent
                                    // to fire once the download ends, and the reload intent
                                    // travels inside it so the player can load the saved playlist
                                    // file.
                                    int requestCode = RequestCodes.next();

                                    Intent playIntent = new Intent("com.mivorio.dev710560.app899058.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", position);
                                    playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                                    playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_ID", playlist.id);
                                    playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_MANAGER_PREFIX", Audio490955_PlaylistManager.getPrefix());
                                    String title = audioItem.title;
                                    if(title != null && !title.isEmpty())
                                    {
                                        playIntent.putExtra("com.mivorio.dev710560.app899058.extra.TITLE", title);
                                    }
                                    Intent loadPlaylistIntent = Audio490955_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME);
                                    playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    // When the cache service is not bound, an explicit DOWNLOAD
                                    // intent with the autoplay extras is sent instead of the
                                    // direct call.
                                    if(pendingIntent != null)
                                    {
                                        if(cacheService != null)
                                        {
                                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                                        } else
                                        {
                                            Intent startIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            startIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", audioItem.uri);
                                            startIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", true);
                                            startIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(startIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }

                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_DOWNLOAD:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            if(audioItem.isDownloadable())
                            {
                                if(!audioItem.type.isLive())
                                {
                                    if(cacheService == null)
                                    {
                                        Intent startIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        startIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", audioItem.uri);
                                        startIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", false);
                                        startService(startIntent);
                                    } else
                                    {
                                        cacheService.downloadIfAbsent(audioItem.uri);
                                    }
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_CANCEL_DOWNLOAD:
                {
                    if(playlist != null)
                    {
                        if(cacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if(audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_RESET_POSITION:
                {
                    if(audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        // For the current track the service seeks to 0, and the cache entry's size
                        // is set to 0 when the cache service is bound; for other rows only the
                        // cache entry is reset, and without a cache service nothing changes.
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if(cacheService != null)
                            {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if(cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if(changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_DELETE:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            // Deletion goes straight to the bound cache service, or through a
                            // DELETE action intent when it is not bound.
                            if(cacheService == null)
                            {
                                Intent startIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", audioItem.uri);
                                startService(startIntent);
                            } else
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                {
                    handled = super.onContextItemSelected(item);
                }
            }
        } else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The share action is pinned to the toolbar or removed. The refresh item is kept only when a
     * refresh action is needed, and a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
            {
                showRefreshIcon();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item that matches the modes read from preferences, so the submenus always
     * show the saved state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeMenuItem != null)
        {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if(shuffleModeMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int radioItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? SHUFFLE_MODE_OFF_ID : SHUFFLE_MODE_ON_ID;
                MenuItem radioItem = shuffleModeMenu.findItem(radioItemId);
                if(radioItem != null)
                {
                    radioItem.setChecked(true);
                }

            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenuItem != null)
        {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if(repeatModeMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int radioItemId = REPEAT_MODE_OFF_ID;
                switch(repeatMode)
                {
                    case ONE_TRACK:
                    {
                        radioItemId = REPEAT_MODE_SINGLE_ID;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        radioItemId = REPEAT_MODE_ALL_ID;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem radioItem = repeatModeMenu.findItem(radioItemId);
                if(radioItem != null)
                {
                    radioItem.setChecked(true);
                }

            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            // The go-to-current-track entry only shows the "no current track" toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share:
            {
                // With a track loaded in the service, shares "listening to" plus the title and, if
                // shareable, the URI; otherwise describes the playlist's current item; if neither
                // gives text, the app name is used.
                String shareString = "";
                if(audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getTitle();
                    if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareString = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null)
                    {
                        if(currentItem.hasShareableUri())
                        {
                            if(shareString.length() > 0)
                            {
                                shareString += " ";
                            }
                            shareString += currentItem.uri;
                        }
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareString = describeTrack(currentItem);
                }
                if(shareString.length() == 0)
                {
                    shareString = getString(R.string.listening_to, AppSettings.getAppName(this, shareTextResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // The repeat entries act only when a playlist exists; the shuffle entries apply
                // even without one.
                if(playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the expansion, because the new playlist
                // resets the adapter and refreshAdapter restores the position from preferences.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The pause button shows only when the caller reports playing and the service holds this
     * playlist; a service playing another list therefore leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if(playButton == null)
        {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(isPlaying)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, a track that is not
     * live, and a phone radio when the type is a ringtone. It then starts SetRingtoneService with
     * the item, the playlist folder and the type; each failed check shows its own toast.
     */
    private void setRingtone(int position, int type)
    {
        if(!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist != null)
        {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if(item != null)
            {
                if(!item.type.isLive())
                {
                    if(hasVoiceNetwork() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent startIntent = new Intent(this, SetRingtoneService.class);
                        startIntent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_ITEM", item);
                        startIntent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        startIntent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(startIntent);
                    } else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by saveAsSound are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type)
    {
        int resId;
        switch(type)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));

            }
        }
        return getString(resId);
    }

    /**
     * Builds "title (album, artist, year)", leaving out missing parts and the brackets when all
     * three are missing, then appends the URI when it is shareable. For example title "Song",
     * album "A", no artist and year "1999" give "Song (A, 1999)". Without a title the URI alone is
     * used, and a null item gives an empty description.
     */
    private String describeTrack(AudioItem item)
    {
        String trackDescription = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String comment = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasComment = comment != null && comment.length() > 0;

                trackDescription = title;
                if(hasAlbum || hasArtist || hasComment)
                {
                    trackDescription = title + " (";
                    if(hasAlbum)
                    {
                        trackDescription += album;
                        if(hasArtist)
                        {
                            trackDescription += ", " + artist;
                        }
                        if(hasComment)
                        {
                            trackDescription += ", " + comment;
                        }
                    } else
                    {
                        if(hasArtist)
                        {
                            trackDescription += artist;
                            if(hasComment)
                            {
                                trackDescription += ", " + comment;
                            }
                        } else
                        {
                            if(hasComment)
                            {
                                trackDescription += comment;
                            }
                        }
                    }
                    trackDescription += ")";
                }
                if(item.hasShareableUri())
                {
                    if(trackDescription.length() > 0)
                    {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else
            {
                String path = item.uri;
                if(path != null && path.length() > 0)
                {
                    trackDescription = item.uri;
                }
            }
        }
        // The result is always wrapped in the "listening to" string, even when the description is
        // empty.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Moves the playlist cursor, then reads the item from the adapter; nothing is played unless
     * the adapter has the item and the service is connected. The title view is dropped so the next
     * update looks it up and refreshes it.
     */
    private void playTrack(int position)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if(item != null)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", position);
                startService(playIntent);
                trackTitleView = null;

                // If the service is started but not bound, the play intent is also used to bind,
                // so onServiceConnected later updates the controls.
                if(!audioServiceBound)
                {
                    audioServiceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request, and onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void showRefreshIcon()
    {
        boolean startProgressAnimation = true;
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressAnimation = false;
        }
        startProgressWhenReady = startProgressAnimation;
    }

    private void hideRefreshIcon()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age; the
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490955.PlaylistManager.action.LOAD", null, this, Audio490955_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * A null URL never counts as different, so a live item without a URI is not fetched.
     */
    private boolean differsFromLastBad(String url)
    {
        boolean differs = false;
        if(url != null)
        {
            differs = !url.equals(lastBadHtml);
        }
        return differs;
    }

    /**
     * Looks the seek bar up again on each call. When the service holds this playlist, it sets
     * range, position, times and title from the service, schedules the progress updater if audio
     * is playing, and installs the drag listener. Otherwise it disables the bar, resets both times
     * to "0:00" and shows "no track".
     */
    private void updateSeekBar()
    {
        if((seekBar = (SeekBar) this.findViewById(R.id.seekbar)) != null)
        {
            if(audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached or the
                    // shown text is empty or "no track", so a title set by a broadcast is not
                    // overwritten.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTitle());
                    }

                    int pos = audioService.getPosition();
                    String currentTime;
                    // A position of -1 means the service has none yet, so the bar and time start
                    // at zero.
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        currentTime = TimeFormatter.format(pos);
                    } else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int dur = audioService.getDuration();
                    String totalTime = dur != -1 ? TimeFormatter.format(dur) : "0:00";
                    setTotalTime(totalTime);
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser)
                            {
                                // Only user drags seek, and only while the service holds this
                                // playlist; the time text follows the thumb either way.
                                if(fromUser && audioService != null)
                                {
                                    if(isPlayingCurrentPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));

                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTime(String totalTime)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service reports playing, so the loop ends on pause
     * or stop. It also stops once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The playlist is published through the manager's static field before the SAVE request,
     * because the manager saves whatever that field holds.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490955.PlaylistManager.action.SAVE", null, this, Audio490955_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio490955_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the same key, modes and id as the
     * resource-built one, passes the four resource array ids, and asks for a save once expanding
     * is done. The finished playlist arrives through PLAYLIST_EXPANDED, which hides the spinner
     * shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490955.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio490955_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio490955/playlist_14";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();

        Audio490955_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID", R.array.Audio490955_track_files);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio490955_track_titles);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio490955_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio490955_track_types);

        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshIcon();
    }

    // Hands the new playlist to the service, carrying over the service's current position when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign playlist before calling, so the isIdenticalTo check compares the
        // service's playlist with the new one. When the two differ and describe different
        // playlists, the method returns and the service keeps its own list.
        if(audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if(currentPlaylist != null)
            {
                Playlist.prepare();
                if(!currentPlaylist.isIdenticalTo(playlist))
                {
                    if(!currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's cursor is trusted only if its item matches what the service is
                    // playing; otherwise the playing item is looked up in the new list, first as
                    // an item and then by URI. For example, if the playing track moved from row 4
                    // to row 5, the new cursor becomes 5.
                    int position = currentPlaylist.getCurrentIndex();
                    if(position == -1 || !AudioItem.areSame(currentPlaylist.getItem(position), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            position = newPlaylist.indexOf(current);
                            if(position == -1)
                            {
                                position = newPlaylist.indexOfUri(current.uri);
                            }
                        } else
                        {
                            position = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(position))
                    {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The service's player state is copied onto the new playlist, so saveListState
                // records it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
     * position. A pending autoplay starts only when the service is stopped, or paused on another
     * playlist, since && binds tighter than ||. The flags are cleared even when playback is not
     * started.
     */
    private void refreshAdapter()
    {

        if(recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio490955));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if(playlist != null && audioService != null)
        {
            if(autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                startPlaybackPending = false;
            } else if(startPlaybackPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Reads "listIndex" from the activity's private preferences, defaulting to 0, and scrolls
     * there.
     */
    private void restoreListIndex()
    {
        //restore the list scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, along with the playlist's player state
     * and current index. commit writes synchronously, so the values are stored before the activity
     * stops.
     */
    private void saveListState()
    {
        if(layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null)
                {
                    edit.putInt("listIndex", firstVisible);
                    if(playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The preference comes first; loadShuffleMode returns null only when no preferences object is
     * available, and then the playlist's mode, the service's mode and SEQUENTIAL are tried in that
     * order.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the shown playlist, reshuffling it for SHUFFLE, and to the service's
     * playlist. The service list is reshuffled only when it does not already have the shown
     * playlist's order, so a shared playlist is not shuffled twice. The mode is saved under
     * "PLAYLIST_MODE" and the optional message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }
        Playlist servicePlaylist;
        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null)
            {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The service, the shown playlist, the indicator and the "REPEAT_MODE" preference are updated
     * together, so getRepeatMode returns the same value from any of them.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * True when the service holds the same playlist, whether or not audio is playing; it is the
     * gate for broadcasts, prev/next and the seek bar.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service is reached through the binder's serviceRef; a null result leaves
            // audioService null and the checks below skip the playlist handover.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            updateSeekBar();
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if(timeBlinker != null)
                {
                    timeBlinker.start();
                }
            }
            // An empty service gets this playlist without autostart. A service holding the same
            // playlist has its instance adopted here, so cursor and state stay in step with
            // playback. A service playing another playlist is left alone.
            if(playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if(currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else
                {
                    if(playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // A pending autoplay from the launching intent, or a pending start, runs only
                // after the playlist handover above, so playTrack finds the right list.
                if(autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;

                } else if(startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            audioServiceBound = false;
        }
    };

    /**
     * SHUFFLE keeps the current icon and tints it active; SEQUENTIAL and any other mode restore
     * the plain shuffle icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode m)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageView != null)
        {
            switch(m)
            {
                case SEQUENTIAL:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, ALL_TRACKS shows the plain repeat icon in the
     * active colour, and OFF uses the plain icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode m)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            switch(m)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Points the cache service at "audio_cache.dat" and then merges in and deletes
            // "Audio490955_cache.dat", so this screen's entries end up in the shared cache file.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio490955_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The disconnect clears the bound flag and playlistLoadTask; cacheService keeps its
            // reference.
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Toggles the current time view each time it runs.
     */
    private Blinker timeBlinker = new Blinker(new Runnable()
    {
        // Shows the view when the flag is true and then flips it, so successive runs alternate
        // between visible and invisible; stopTimeBlink forces it visible again.
        public void run()
        {
            if(currentTimeView != null)
            {
                if(timeBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Only acts once the current time view has been looked up; it then stops the blinker and
     * leaves the time visible.
     */
    private void stopTimeBlink()
    {
        if(timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when no title view exists, so later checks against "no track"
     * still see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * A stored name that RepeatMode does not define makes valueOf throw; a missing key gives OFF.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs()
    {
        final String KEY_PREFERENCE_NAME = "com.mivorio.dev710560.app899058.AudioActivity";
        return getSharedPreferences(KEY_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Before Android M no runtime write-settings grant exists, so the check passes.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Devices without a telephony manager count as having a phone radio; otherwise only
     * PHONE_TYPE_NONE counts as none.
     */
    private boolean hasVoiceNetwork()
    {
        boolean hasVoiceNetwork = true;
        TelephonyManager telMan = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if(telMan != null)
        {
            hasVoiceNetwork = (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasVoiceNetwork;
    }

    // permissions

    private static boolean isExternalStorageMounted()
    {
        // Only the MEDIA_MOUNTED state counts; read-only or removed storage fails.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the storage permission granted, the type code maps to a RingtoneManager type and
     * setRingtone runs at once, for example 2 to TYPE_NOTIFICATION. Otherwise the type and row
     * stay pending and the permission is requested, after a confirm dialog when a rationale should
     * be shown; onRequestPermissionsResult then continues with the same code.
     */
    private void saveAsSound(int type, int position)
    {
        pendingType = type;
        pendingTrackIndex = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and Cancel share this listener, so any button other than positive
                        // drops the pending request.
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio490955.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), positiveClickListener, cancelListener);
            } else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else
        {
            switch(type)
            {
                case STORAGE_PERMISSION_RINGTONE_REQUEST:
                {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case STORAGE_PERMISSION_NOTIFICATION_REQUEST:
                {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case STORAGE_PERMISSION_ALARM_REQUEST:
                {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Returning from the system write-settings screen retries saveAsSound with the pending type
     * and row once the grant is present; without the grant the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if(pendingType != -1 && pendingTrackIndex != -1)
                {
                    saveAsSound(pendingType, pendingTrackIndex);
                }
            } else
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type, so each granted case runs setRingtone for the stored
     * row. The pending values are cleared afterwards whatever the outcome, including codes handled
     * by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case STORAGE_PERMISSION_RINGTONE_REQUEST:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case STORAGE_PERMISSION_NOTIFICATION_REQUEST:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case STORAGE_PERMISSION_ALARM_REQUEST:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system write-settings screen for this package after confirmation; its result
     * returns to onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingType = type;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app899058"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveClickListener, cancelListener);
    }

    /**
     * Both buttons call the same listener, which tells them apart by the which argument;
     * dismissing the dialog calls cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * One Toast is reused, so quick toggles replace the text of the visible toast instead of
     * queuing new ones.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist in the background and reports
     * whether anything changed. For tracked items, a pinned entry keeps its pin only while
     * ConnectionState.isWifi() is true and its file exists. An unpinned downloaded entry becomes
     * pinned under the same conditions, or is reset to NONE. With a connected service, queued
     * items are downloaded when online, a stale PLAYING or STREAMING entry becomes STOPPED, and
     * the playing track gets PLAYING, STREAMING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio490955 activity;

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            boolean updated = false;

            if(activity.playlist != null && activity.cacheService != null)
            {
                boolean keepLastDownload = ConnectionState.isWifi();
                boolean autoDownload = ConnectionState.isOnline();
                if(activity.audioService != null)
                {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist in the service, AudioItem.empty() stands for the
                    // current item, so no row counts as playing.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so cancel(true) in onStop ends it
                    // between items.
                    for(int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean isTrackPlaying = item.isSameAs(currentItem);
                            if(activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if(cacheItem.pinned)
                                {
                                    if(keepLastDownload && activity.cacheService != null)
                                    {
                                        if(cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
                                        {
                                            // cached file is gone
                                            activity.cacheService.setItemFlag(uri, false);
                                            updated = true;
                                        }
                                    } else
                                    {

                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else
                                {
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if(keepLastDownload && activity.cacheService != null)
                                        {
                                            if(cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
                                            {
                                                // cached file is gone
                                                activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);

                                            } else
                                            {
                                                activity.cacheService.setItemFlag(uri, true);
                                            }
                                        } else
                                        {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLive())
                                    {
                                        activity.cacheService.downloadIfAbsent(item.uri);
                                    }
                                } else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if(!isPlayingCurrentPlaylist || !isTrackPlaying)
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            if(isPlayingCurrentPlaylist && isTrackPlaying)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    activity.cacheService.setItemState(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else
                {
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if(cacheItem.pinned)
                                {
                                    if(keepLastDownload && activity.cacheService != null)
                                    {
                                        if(cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
                                        {
                                            // cached file is gone
                                            activity.cacheService.setItemFlag(uri, false);
                                            updated = true;
                                        }
                                    } else
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else
                                {
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if(keepLastDownload && activity.cacheService != null)
                                        {
                                            if(cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
                                            {
                                                // cached file is gone
                                                activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                            } else
                                            {
                                                activity.cacheService.setItemFlag(uri, true);
                                            }
                                        } else
                                        {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else
            {
                if(activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // The adapter is redrawn only when a record changed and the task was not cancelled.
            boolean updated = ((Boolean) o).booleanValue();
            if(!isCancelled() && updated)
            {
                if(activity.recyclerView != null)
                {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Fallback used when an asset cannot be opened: closes the progress dialog (3) and opens the
     * info dialog (2) with only the item's title and description.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
    	final Audio490955 owner;
    	final AudioItem item;

    	ShowTrackInfoRunnable(Audio490955 owner, AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void run() {
    		this.owner.removeDialog(3);
    		this.owner.trackInfoTask = null;
    		this.owner.pendingItem = null;
    		this.owner.trackInfoTitle = item.title;
    		this.owner.trackInfoArtist = "";
    		this.owner.trackInfoAlbum = "";
    		this.owner.trackInfoYear = "";
    		this.owner.trackInfoShoutcast = "";
    		this.owner.trackInfoDescription = item.description;
    		this.owner.trackInfoScrollY = 0;
    		this.owner.showingTrackInfo = true;
    		this.owner.showDialog(2);
    	}
    }

    /**
     * Closes the progress dialog and shows a toast when onPrepareDialog finds no pending item to
     * fetch.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
    	final Audio490955 owner;

    	TrackInfoErrorRunnable(Audio490955 owner) {
    		this.owner = owner;
    	}
	
    	@Override
    	public final void run() {
    		this.owner.removeDialog(3);
    		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Receives the result of an asset or stream metadata fetch; a null result leaves artist, album
     * and year empty, so onPrepareDialog hides those sections.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
    	final Audio490955 owner;
    	final AudioItem item;

    	TrackInfoLoadedCallback(Audio490955 owner, AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}
	
    	@Override
    	public final void onTrackInfoLoaded(AudioInfo trackInfo) {
    		this.owner.removeDialog(3);
    		this.owner.trackInfoTask = null;
    		this.owner.trackInfoTitle = item.title;
    		if (trackInfo != null) {
    			this.owner.trackInfoArtist = trackInfo.artist;
    			this.owner.trackInfoAlbum = trackInfo.album;
    			this.owner.trackInfoYear = trackInfo.year;
    		} else {
    			this.owner.trackInfoArtist = "";
    			this.owner.trackInfoAlbum = "";
    			this.owner.trackInfoYear = "";
    		}
    		this.owner.trackInfoShoutcast = "";
    		this.owner.trackInfoDescription = item.description;
    		this.owner.trackInfoScrollY = 0;
    		this.owner.showingTrackInfo = true;
    		this.owner.pendingItem = null;
    		this.owner.showDialog(2);
    	}
    }
}
