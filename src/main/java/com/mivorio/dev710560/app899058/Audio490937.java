/*
 * Shows one audio playlist as a list with play, pause, seek, skip, shuffle and repeat controls,
 * and drives a bound audio service rather than playing anything itself. The playlist comes either
 * straight from resource arrays or, when expandable, from a playlist manager service that loads,
 * expands and saves it and answers through local broadcasts. onStart binds the audio and cache
 * services and registers the receivers, and onStop releases them. When the audio service connects,
 * the callback reconciles this playlist with the service's before any pending autoplay runs. Row
 * context menu entries carry the action as their group id and the track position as their item id.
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

public class Audio490937 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener
{
    /**
     * When the cache service connects, CACHE_KEY becomes its current cache, and the data kept
     * under STREAM_CACHE_FILENAME is merged into it and then deleted.
     */
    private static final String CACHE_KEY = "audio_cache.dat";
    private static final String STREAM_CACHE_FILENAME = "Audio490937_cache.dat";
    /**
     * Sent as EXTRA_FILENAME with every load, save and expand request to the playlist manager, and
     * used again for the reload intent that is attached to a cache-then-play download.
     */
    private static final String PLAYLIST_FILENAME = "Audio490937_playlist.json";
    /**
     * Set as the builder key both when the playlist is built directly from resources in onCreate
     * and when a playlist is seeded for expansion in expandPlaylist.
     */
    private static final String CACHEPATH_KEY = "Audio490937/playlist_3";

    /**
     * Keys inside the P_NAME preferences that hold enum names; loadShuffleMode and loadRepeatMode
     * turn them back into enums with valueOf.
     */
    private static final String P_SHUFFLEMODE = "PLAYLIST_MODE";
    private static final String P_REPEATMODE = "REPEAT_MODE";

    /**
     * These keys live in the activity's own getPreferences file, which is separate from the P_NAME
     * file. saveListState writes all three and restoreListScroll reads the list index.
     */
    private static final String P_PLAYERSTATE = "playerState";
    private static final String P_CURRENT_INDEX = "currentTrack";
    private static final String P_LIST_INDEX = "listIndex";

    /**
     * Fallback scroll position when no list index has been saved, and the track that is played
     * when restoreListOnResume is set.
     */
    private static final int DEFAULT_LIST_INDEX = 0;

    /**
     * Name of the shared preferences file that getPrefs opens to persist the shuffle and repeat
     * modes.
     */
    private static final String P_NAME = "com.mivorio.dev710560.app899058.AudioActivity";
    /**
     * Staleness limit in milliseconds passed to the playlist manager's load request: 86400000 ms
     * is 24 hours. onCreate passes 0 instead while a track info dialog is being restored.
     */
    private static final long AUTO_LOAD_MAX_AGE = 86400000L;

    /**
     * Bundle keys for the onSaveInstanceState to onCreate round trip, so the track info dialog,
     * the refresh spinner and the title text survive recreation.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_AUDIO_ITEM = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_TRACK_INFO_URL = "LastBad7Html";
    private static final String STATE_SHOWING_REFRESH = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * A track index read from the launching intent only when the activity is created fresh;
     * AUTO_PLAY_NONE (-1) means nothing is queued.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Actions and extras for requests to the Audio490937_PlaylistManager service. The array ids
     * name the resource arrays used to expand the playlist.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev710560.app899058.Audio490937.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev710560.app899058.Audio490937.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev710560.app899058.Audio490937.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STALE_INTERVAL = "com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_ARRAY_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_ARRAY_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_ARRAY_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_ARRAY_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_EXPANDED_PLAYLIST = "com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS";

    /**
     * Results that the playlist manager broadcasts; PlaylistManagerReceiver handles all five
     * through the LocalBroadcastManager.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev710560.app899058.Audio490937.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app899058.Audio490937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev710560.app899058.Audio490937.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app899058.Audio490937.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev710560.app899058.Audio490937.PlaylistManager.broadcast.ERROR";

    /**
     * Actions and extras understood by AudioService. EXTRA_CURRENT_INDEX carries the playlist
     * position to play.
     */
    private static final String ACTION_AUDIO_START = "com.mivorio.dev710560.app899058.audio.action.START";
    private static final String ACTION_AUDIO_PLAY = "com.mivorio.dev710560.app899058.audio.action.PLAY";
    private static final String EXTRA_CURRENT_INDEX = "com.mivorio.dev710560.app899058.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev710560.app899058.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app899058.extra.PLAYLIST_ID";
    private static final String EXTRA_MANAGER_PREFIX = "com.mivorio.dev710560.app899058.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev710560.app899058.extra.TITLE";
    private static final String EXTRA_LOAD_INTENT = "com.mivorio.dev710560.app899058.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev710560.app899058.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev710560.app899058.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev710560.app899058.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev710560.app899058.extra.ERROR_MESSAGE";

    /**
     * Local broadcasts from the audio service; the filter registered in onStart lists all five and
     * AudioServiceReceiver dispatches on them.
     */
    private static final String ACTION_STATE_CHANGED = "com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_SEEK_POSITION_CHANGED = "com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED";
    private static final String ACTION_AUDIO_ERROR = "com.mivorio.dev710560.app899058.broadcast.ERROR";

    /**
     * Used only when the cache service is not bound, so a download or delete can still be
     * requested by starting the service with an intent.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev710560.app899058.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev710560.app899058.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev710560.app899058.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev710560.app899058.extra.AUTOPLAY_INTENT";

    /**
     * Broadcast actions and request extras for SetRingtoneService; setAsRingtoneOrSound fills in
     * the item, its folder and the RingtoneManager type.
     */
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev710560.app899058.SetRingtoneService.ERROR";
    private static final String EXTRA_RINGTONE_AUDIO_ITEM = "com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_RINGTONE_AUDIO_FOLDER = "com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    // The three system sound types share these permission request codes
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Kept apart from codes 1 to 3 so that onActivityResult can tell the system write-settings
     * screen from the runtime permission requests, which reuse codes 1 to 3 as their request code.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    private int pendingRingtoneType = -1;       // One of the preceding 3 request codes while a request is pending
    private int pendingTrackIndex = -1;         // Track index while a permission request is pending

    /**
     * Group ids for row context menu entries. onContextItemSelected switches on the same numbers
     * as literals, so changing a value here also means changing the case labels there.
     */
    private static final int RINGTONE_CONTEXT_GROUP = 1;
    private static final int NOTIFICATIONSOUND_CONTEXT_GROUP = 2;
    private static final int ALARMSOUND_CONTEXT_GROUP = 3;
    private static final int SHARE_CONTEXT_GROUP = 4;
    private static final int TRACKINFO_CONTEXT_GROUP = 6;

    /**
     * Contents of the track info dialog. The fetch callbacks fill them, onPrepareDialog reads
     * them, and onSaveInstanceState stores them so a recreated dialog shows the same text.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog, cleared when the fetch ends, and if it is found in saved state it counts as
     * a dialog being shown.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared as soon as any result arrives.
     */
    LoadTask trackInfoTask;
    volatile String lastBadHtml;            // Last track info URL that could not be parsed

    /**
     * Sent as EXTRA_PLAYER_TYPE in the start, play and cache-autoplay intents.
     */
    private static final int PLAYER_TYPE = 0;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Ids for the managed dialogs, created in onCreateDialog and filled in onPrepareDialog;
     * removeDialog discards them so each showDialog builds them fresh.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;

    /**
     * Passed to AppSettings.getAppName to build share text when no track text is available.
     */
    int fallbackIndex = -1;

    /**
     * Each receiver is non-null only between onStart and onStop. The null checks in onStart stop a
     * receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * cacheStateListener is cleared when the cache service disconnects; cacheSyncTask is cancelled
     * and released in onStop.
     */
    private PendingLoad cacheStateListener;
    private CacheSyncTask cacheSyncTask;

    /**
     * Each flag is checked both when the context menu is built and when an entry is selected, so
     * an entry with its flag false is not offered and does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * progressPending records a spinner request made before the options menu existed, so
     * onCreateOptionsMenu can replay it. refreshNeeded decides whether the refresh item stays in
     * the menu, and playlistExpandable marks a playlist owned by the manager. restoreListOnResume
     * asks for DEFAULT_LIST_INDEX to be played once.
     */
    private boolean progressPending;
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private boolean restoreListOnResume;

    /**
     * bindPending stops onStart from binding again while an earlier bind, from onStart or
     * playTrack, has not reported yet; onStop clears it together with serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean bindPending = false;

    /**
     * The playlist shown in the list. When the service already holds the same playlist, this field
     * is replaced by the service's object, so both sides share one index and order.
     */
    private Playlist playlist;
    /**
     * View fields are looked up lazily and some are nulled in onStop, so the helpers that use them
     * call findViewById again when they find null.
     */
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Mirrors the title text last set through setTrackTitle, including placeholder and error text;
     * it is saved in instance state.
     */
    private String statusText;
    /**
     * Used once, by either the service connection or refreshList, then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * One Toast reused by showToast, so a quick series of messages replaces the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * controlColor tints active controls and indicatorColor tints indicators that are off. Both
     * keep these defaults until applyToolbarColors derives them from the toolbar theme or the
     * swatch.
     */
    private int swatchColor;
    private int controlColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * True keeps the share item pinned in the action bar; false removes it in onCreateOptionsMenu.
     */
    private boolean shareMenu = true;

    /**
     * Visibility used on the blinker's next tick; it is flipped after each tick.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from info
     * fetch callbacks run on the UI thread, where dialogs may be touched.
     */
    private final Handler mainHandler = new Handler();
    private static final int AUTO_PLAY_NONE = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Runs on each successful bind. It refreshes the controls, then either adopts the service's
     * copy of the same playlist or hands this playlist to a service that holds none, and finally
     * starts any queued autoplay now that a service exists to play it.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // serviceRef.get() can return null, which is why each later use checks audioService
            // first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackState();

            // A paused track of this playlist keeps its time shown steadily, so any blink still
            // running is stopped.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (timeBlinker != null)
                {
                    timeBlinker.stop();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();

                // Only a non-empty playlist on the service is compared; an empty one is replaced
                // as if the service had none.
                if (audioPlaylist != null && audioPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(audioPlaylist))
                    {
                        // Taking the service's object means index and shuffle changes the service
                        // makes show up directly in this list.
                        playlist = audioPlaylist;

                        // The same startIndex and autoStart reset is applied wherever a playlist
                        // is handed to the service, so binding alone does not start playback.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioAdapter != null)
                        {
                            audioAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else
                {
                    // The service holds no playlist, or an empty one, so it is given this one with
                    // the same reset and without starting.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track from the launch intent takes priority over restoring the default track.
                // Both are cleared after one use, so a later reconnect does not replay them.
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    restoreListOnResume = false;
                }
                else if (restoreListOnResume)
                {
                    playTrack(DEFAULT_LIST_INDEX);
                    restoreListOnResume = false;
                }
            }

            // Redraws the indicators now that the service's modes can be used when no preference
            // value exists.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so the
            // code after the null checks may still call into it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The cache service is set up the same way on every bind: it selects this activity's
            // cache, then folds in and removes the separate stream cache data.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.setCurrentCache(CACHE_KEY);
            cacheService.mergeAndDelete(STREAM_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // The listener is dropped because it belongs to the service connection that just
            // ended.
            cacheServiceBound = false;
            cacheStateListener = null;
        }
    };

    /**
     * Each tick toggles the current time between visible and invisible. With blinkOn false, the
     * first tick hides the text and the next shows it again.
     */
    private Blinker timeBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second. It posts itself again only while the service
     * reports playing, so a pause or stop ends the loop until refreshPlaybackState posts it again.
     */
    private Runnable seekProgressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the text then shows 0:00, and -1 is
                // handed to the bar as it is.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekProgressUpdater, 1000L);
            }
        }
    };

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!ACTION_RINGTONE_SET.equals(action))
            {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Handles audio service broadcasts, but only while the service plays this activity's playlist.
     * State changes switch the play and pause buttons, the time blink, the seek bar and the title,
     * and then redraw the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen's controls stay in
            // their idle state.
            if (!isPlayingThisPlaylist())
                return;

            if (ACTION_STATE_CHANGED.equals(action))
            {
                // The state arrives as an enum name. valueOf throws IllegalArgumentException for
                // an unknown name and NullPointerException when the extra is missing.
                String state = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
                switch (AudioService.PlayerState.valueOf(state))
                {
                    // Preparing shows the pause button and blinks the time at 0:00 until playback
                    // starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so a stop broadcast arriving after a restart looks
                        // the bar up again.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        // Clears the title on stop but keeps the no-track placeholder, so the
                        // placeholder is not overwritten with an empty string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // refreshPlaybackState reads the new duration and position and restarts
                        // the once-a-second progress poll.
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null)
                        {
                            timeBlinker.stop();
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null)
                        {
                            timeBlinker.stop();
                        }
                        break;
                    default:
                        break;
                }

                // Row appearance depends on the player state, so every state change redraws all
                // rows.
                final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            } else if (ACTION_SEEK_POSITION_CHANGED.equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0, which shows 0:00.
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                // Empty text becomes the no-track placeholder. Real text becomes blank when the
                // player is stopped and the current title is not the placeholder; for example, a
                // stop followed by a title broadcast leaves the title empty.
                String statusText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && Audio490937.this.statusText != null &&
                        !Audio490937.this.statusText.equals(getString(R.string.no_track))) {
                    statusText = "";
                }
                setTrackTitle(statusText);
            } else if (ACTION_TRACK_CHANGED.equals(action))
            {
            } else if (ACTION_AUDIO_ERROR.equals(action))
            {
                // A null error message leaves the current title in place.
                String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the current one,
     * keeps the repeat and shuffle modes now in use, and is handed to the audio service. A failed
     * load falls back to expanding, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {

                // Worked out before the playlist is replaced: it is true when the service has no
                // playlist or holds the playlist being replaced, and false when the service is
                // busy with another one.
                boolean restart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the current repeat and shuffle modes on the loaded playlist
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // The manager passes the playlist through a static holder rather than through the
                // broadcast; a null result leaves everything as it was.
                Playlist fresh = Audio490937_PlaylistManager.getCurrentPlaylist();
                if (fresh != null) {
                    playlist = fresh;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // updatePlaylist carries the service's current track over, refreshList rebinds
                    // the adapter, and savePlaylist writes back the playlist with the modes
                    // applied.
                    updatePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // Hands the new playlist to a service that was idle or on this playlist, with
                    // the usual startIndex reset.
                    if (restart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackState();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (timeBlinker != null)
                        {
                            timeBlinker.stop();
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {

                // No saved playlist could be used, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {

                // Same replacement as the load case, without a save here: the expand request
                // already asked the manager to save.
                boolean restart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the current repeat and shuffle modes on the expanded playlist
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist fresh = Audio490937_PlaylistManager.getCurrentPlaylist();
                if (fresh != null) {

                    playlist = fresh;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    updatePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (restart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner stops in both cases.
                hideRefreshAction();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {

            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {

                // Only ERROR_EXPANDING is acted on, by stopping the spinner; a status name that is
                // not in PlaylistStatus makes valueOf throw.
                String statusName = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Checks each playlist item against the cache in the background and corrects stale states,
     * then redraws the list on the main thread if anything changed. activity must be assigned
     * before execute, since doInBackground reads every service and the playlist through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio490937 activity;

        // Compare the playlist items with the cache and correct stale cache states
        @Override
        protected Boolean doInBackground(Void[] args)
        {
            boolean itemsUpdated = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // A pinned or downloaded item counts as cached only on Wi-Fi and only while its
                // file is present; streaming of queued items needs only a connection.
                boolean cacheAllowed = ConnectionState.isWifi();
                boolean streamingAllowed = ConnectionState.isOnline();
                if (activity.audioService != null)
                {
                    boolean matchesCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current one, so no item here can match it.
                    AudioItem currentItem = matchesCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int index = 0, numItems = activity.playlist.size(); index < numItems && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean matchesRunning = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned item whose file is missing, or that is checked off
                                // Wi-Fi, is unpinned.
                                if (cacheItem.pinned)
                                {
                                    boolean cached = cacheAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (!cached)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        itemsUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded item is pinned when its file is present and
                                    // reset to NONE when it is not; either way the list is marked
                                    // as changed.
                                    boolean cached = cacheAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (cached)
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    itemsUpdated = true;
                                }

                                // The state is read from cacheItem as it was fetched above, before
                                // the updates just made.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading once online, but live streams and
                                // items that cannot be downloaded are skipped.
                                if (streamingAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        activity.cacheService.downloadIfAbsent(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        !(matchesCurrent && matchesRunning))
                                {
                                    // Only the item the service is really playing may stay PLAYING
                                    // or STREAMING; any other item left in those states becomes
                                    // STOPPED.
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    itemsUpdated = true;
                                }
                            }

                            // The running item's state is rewritten from the player: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. A stopped player leaves
                            // it unchanged.
                            if (matchesCurrent && matchesRunning)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    itemsUpdated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    itemsUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service nothing counts as running, so only the pinned
                    // and downloaded file checks are made.
                    for (int index = 0, numItems = activity.playlist.size(); index < numItems && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned)
                                {
                                    boolean cached = cacheAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (!cached)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        itemsUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cached = cacheAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (cached)
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    itemsUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            return itemsUpdated;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean itemsUpdated)
        {
            // A cancelled task or one that changed nothing leaves the list alone.
            if (!isCancelled() && itemsUpdated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for an item. The title is followed by any of artist, album and year in
     * parentheses, and then by the URI when it may be shared; an item without a title falls back
     * to its URI alone. Everything is put into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String details = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // For example, title Song with artist A, no album and year 1999 gives "Song (A,
                // 1999)"; with only an album it gives "Song (Album)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                        title += artist;
                    if (hasAlbum)
                        title += (hasArtist ? ", " : "") + album;
                    if (hasYear)
                        title += ((hasArtist || hasAlbum) ? ", " : "") + year;
                    title += ")";
                }
                details = item.hasShareableUri() ? title + " " + item.uri : title;
            }
            else
            {
                // Without a title the URI is shown even if hasShareableUri would reject it; an
                // empty URI leaves details empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    details = item.uri;
                }
            }
        }
        // A null item still yields the format string, filled with an empty string.
        return getString(R.string.listening_to, details);
    }

    /**
     * Records the sound type and track so the permission result can continue the flow. Without
     * storage permission it requests it, after a rationale dialog if Android advises one, and
     * passes the sound type as the request code. With permission already granted it maps the type
     * to a RingtoneManager constant straight away.
     */
    private void startSetSoundFlow(final int ringtoneType, final int itemIndex)
    {
        pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Android reports true here when the user has denied the permission before without
            // choosing not to be asked again.
            boolean shouldProvideRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldProvideRationale)
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, so
                                        // onRequestPermissionsResult can switch on it to pick the
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio490937.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        // The negative button reaches this branch, because
                                        // showConfirmDialog gives both buttons the same listener.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // The pending values stay set while the dialog or the permission request is open,
                // and are cleared later in onRequestPermissionsResult.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }

        // Permission has already been granted
        switch (ringtoneType)
        {
            case REQUEST_RINGTONE:
                setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND:
                setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared once the item has been handed to setAsRingtoneOrSound, so a stale pair cannot be
        // picked up by onActivityResult.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file. The answer arrives as a LOADED or
     * NOT_LOADED broadcast, and the stale interval is passed on to the manager.
     */
    private void startPlaylistLoad(long staleAfterMsecs)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio490937_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_STALE_INTERVAL, staleAfterMsecs);
        startService(intent);
    }

    /**
     * Called from an info fetch callback. It drops the task state at once, then switches to the UI
     * thread to fill the dialog fields from the station info, or from the item alone when no info
     * came back. The dialog is shown once the fields are set.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo trackInfo2)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG_ID);

                    // The info object is compared by reference with ShoutcastInfo.empty(), the
                    // value passed when a fetch is skipped or fails.
                    if (trackInfo2 != null && trackInfo2 != ShoutcastInfo.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        // For a station titled Radio playing Song, the dialog title becomes Radio,
                        // two line breaks, then Song; with no current song it is the station title
                        // alone.
                        trackInfoTitle = (trackInfo2.getSongTitle().length() > 0 ? audioItem.title + newline + newline + trackInfo2.getSongTitle() : audioItem.title);
                        trackInfoShoutcast = getString((trackInfo2.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)) + newline +
                             getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners) + newline +
                             getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) + newline +
                             getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) + newline +
                             getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Station info supplies no tags, so artist, album and year are emptied and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmer indicator color. SHUFFLE keeps the current
     * drawable and uses the active control color. Any other value resets the icon, dims it and
     * returns before the shared filter line.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist, shuffling it when turned on, and then to the service's
     * playlist. The choice is stored with commit, which writes synchronously, and the toast
     * appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }
        Playlist playPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playPlaylist != null)
        {
            playPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is shuffled only when its order differs from this one.
                // When both fields hold the same object, hasSameOrder matches and the list is not
                // shuffled a second time.
                if (playlist == null || !playPlaylist.hasSameOrder(playlist))
                    playPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(P_SHUFFLEMODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /**
     * OFF dims the plain repeat icon, ONE_TRACK uses the single-track icon in the control color,
     * and ALL_TRACKS uses the plain icon in the control color. The primary-color filter set for
     * ALL_TRACKS is replaced by the control color filter at the end.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service even when it is playing another playlist, and is then stored in
     * preferences, so getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(P_REPEATMODE, repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /**
     * Both buttons get the same click listener, which tells them apart by the which argument;
     * dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmationListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmationListener).setNegativeButton(android.R.string.cancel, confirmationListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button appears only when playing and when the service is on this playlist;
     * otherwise the play button shows. Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the cache service for the full path of a cached file name. It returns false when the
     * service is unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URL except the last one whose info could not be parsed; a null URL
     * gives false.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Records the sound type and track, then offers to open the system screen where this package
     * may be allowed to write settings. onActivityResult checks the outcome and resumes with
     * startSetSoundFlow.
     */
    private void startWriteSettingsFlow(final int ringtoneType, final int itemIndex)
    {
        pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app899058"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a new playlist to the service. When the service holds a different object of the same
     * playlist, the current position is carried over. When the service plays an entirely different
     * playlist, nothing is handed over and that playback is left alone.
     */
    private void updatePlaylist(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioLoaded = audioService.getPlaylist();
            if (audioLoaded != null)
            {
                Playlist.prepare();
                if (!audioLoaded.isIdenticalTo((Object) this.playlist))
                {
                    if (!audioLoaded.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Carry the current track over to the new playlist
                    int index = audioLoaded.getCurrentIndex();
                    // The service's index is kept only if it still points at the item being
                    // played; otherwise the item is searched for in the new list, first by
                    // equality and then by URI.
                    if (index == -1 || !AudioItem.areSame(audioLoaded.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // For example, a current item found at position 5 moves the new list to 5. An
                    // item found nowhere gives -1, which fails isValidIndex, so the new list keeps
                    // its own index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the player's state, so saveListState stores what the
                // service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Does nothing for null or empty messages; otherwise it reuses the single toast, so a newer
     * message replaces the visible one.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1, the control color comes from the toolbar theme's active color; any other value is
     * used as given. The indicator color is then the theme's inactive version of it. If the theme
     * attribute is missing, -1 leaves controlColor at its previous value.
     */
    private void applyToolbarColors(int control)
    {
        if (control == -1) {
            int tintAttrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (tintAttrId != 0)
            {
                int tintStyleId = ThemeUtils.getThemeStyle(this, tintAttrId);
                controlColor = ThemeUtils.getActiveColor(tintStyleId);
            }
        } else
        {
            controlColor = control;
        }
        indicatorColor = controlColor;
        int themeAttrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeAttrId != 0)
        {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeAttrId), controlColor);
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) playImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) pauseImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null) trackTitleTextView.setTextColor(controlColor);
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) currentTimeTextView.setTextColor(controlColor);

        ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if (prevImageView != null) prevImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if (nextImageView != null) nextImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) shuffleImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) repeatImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) totalTimeTextView.setTextColor(controlColor);
    }

    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType)
    {
        // The checks run in order: storage mounted, playlist present, valid item, not live, and a
        // phone for ringtones. Each failure shows a toast naming the problem and stops.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream cannot be used as a sound
        if (item.type.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are still allowed on devices without a phone radio; only
        // ringtones are refused.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start a Service to set the ringtone
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra(EXTRA_RINGTONE_AUDIO_ITEM, item);
        intent.putExtra(EXTRA_RINGTONE_AUDIO_FOLDER, playlist.folder);
        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
        startService(intent);
    }

    /**
     * Looks the view up lazily and does nothing if the layout has no total time view.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist to the position, then asks the service to play it there, without
     * auto-start. If the service is not bound yet, the same intent is used to bind, and the
     * connection callback refreshes the controls instead of this method.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // Adapter positions are taken to be playlist indices. A null item or service leaves only
        // the playlist index changed.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_CURRENT_INDEX, position);
            startService(intent);

            // Nulled so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackState();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event": "Audio" is lowercased and the suffix added.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws. Every caller in this class
     * passes one of the three RingtoneManager types.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int typeLabelResId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                typeLabelResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeLabelResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeLabelResId);
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the stop logic
     * still see the latest title.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Seeds the manager with a playlist built from the current modes, key and id but without
     * resource arrays. It then asks the manager to expand the playlist from the arrays and save
     * the result, and shows the spinner until an EXPANDED or error broadcast hides it.
     */
    protected void expandPlaylist()
    {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio490937_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = CACHEPATH_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio490937_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(EXTRA_FILES_ARRAY_ID, R.array.Audio490937_track_files);
        intent.putExtra(EXTRA_TITLES_ARRAY_ID, R.array.Audio490937_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_ARRAY_ID, R.array.Audio490937_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_ARRAY_ID, R.array.Audio490937_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_EXPANDED_PLAYLIST, true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll. Queued autoplay or the restore runs only when the service is stopped, or paused on
     * another playlist, so a session already in progress is not interrupted.
     */
    private void refreshList()
    {
        final RecyclerView r = recyclerView;
        if (r == null)
        {
            return;
        }

        final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
        if (listAdapter == null)
        {
            r.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio490937));
        }
        else
        {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) listAdapter;
            if (audioAdapter != null)
            {
                audioAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean matchesPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchesPlayingPlaylist))
                {
                    playTrack(pendingAutoPlayTrack);
                }
                // Cleared even when nothing was played. For example, with the service already
                // playing, a queued track is dropped instead of being retried later.
                pendingAutoPlayTrack = -1;
                restoreListOnResume = false;
            }
            else if (restoreListOnResume)
            {
                boolean matchesPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchesPlayingPlaylist))
                {
                    playTrack(DEFAULT_LIST_INDEX);
                }
                restoreListOnResume = false;
            }
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences(P_NAME, 0);
        return prefs;
    }

    /**
     * The stored preference wins; with preferences present a missing key reads as OFF. The
     * playlist's or the service's mode, or OFF, is used only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: the stored name, defaulting to SEQUENTIAL, then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // An unknown stored name makes valueOf throw IllegalArgumentException.
            String repeatName = prefs.getString(P_REPEATMODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleName = prefs.getString(P_SHUFFLEMODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return shuffleMode;
    }

    /**
     * Scrolls back to the first row saved by saveListState, or to DEFAULT_LIST_INDEX when none was
     * saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt(P_LIST_INDEX, DEFAULT_LIST_INDEX);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // -1 comes back when no row is fully visible, for example with an empty list, and is
            // stored as 0.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(P_LIST_INDEX, firstIndex);
                    // Player state and current index are stored only when a playlist exists; the
                    // list index is stored regardless.
                    if (playlist != null) {
                        editor.putString(P_PLAYERSTATE, playlist.playerState.name());
                        editor.putInt(P_CURRENT_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both sides exist and the service's playlist is the same playlist as this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * A missing TelephonyManager is treated as having a phone; PHONE_TYPE_NONE marks devices
     * without a phone radio.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, its action view is expanded at once; without it, progressPending
     * makes onCreateOptionsMenu show the spinner later.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressPending = refreshMenuItem == null;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Looks up the seek bar again, since onStop nulls it. When the service plays this playlist it
     * fills the bar, the times and the title and installs the seek listener; otherwise it resets
     * everything to an idle state with the no-track title and a blinking 0:00.
     */
    private void refreshPlaybackState()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces only a missing or placeholder title, so
                    // now-playing text that came in by broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total.
                    int total = audioService.getDuration();
                    if (total != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(total));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress poll only while playing; the updater stops
                    // itself when playback stops.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekProgressUpdater, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only on this playlist's playback; the time
                        // text follows the thumb in both cases.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();

                // Rows are redrawn so none of them looks active while another playlist or nothing
                // plays.
                final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static holder, so the holder is set before the
     * service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio490937_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);

        // Hand the playlist to the manager, which saves it
        Audio490937_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Needs currentTimeView to have been looked up already; otherwise no blink starts.
     */
    private void startTimeBlink()
    {
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) return;
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as group id and the row position as item id, which
     * onContextItemSelected decodes. Track info is offered only for an existing item, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(TRACKINFO_CONTEXT_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(RINGTONE_CONTEXT_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(NOTIFICATIONSOUND_CONTEXT_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(ALARMSOUND_CONTEXT_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(SHARE_CONTEXT_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio490937_activity_title);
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen, the permission is checked again. If it was granted and a
     * request is still pending, the sound flow resumes and checks storage permission next; if it
     * was refused, the pending request is dropped. super is called in all cases.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    startSetSoundFlow(pendingRingtoneType, pendingTrackIndex);
                }
            } else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays the current index, or 0 without a
     * playlist. Pause and stop go straight to the service, while previous and next go to the
     * service only when it plays this playlist and otherwise just move the selection.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_CURRENT_INDEX, currentIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Without active playback the playlist moves locally and the rows are redrawn;
                    // nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle)
            {
                // The button switches between sequential and shuffle and toasts the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final int itemId = item.getItemId();
        // itemId is the row position set in onCreateItemContextMenu; -1 is passed to the
        // superclass.
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // For ringtone, notification and alarm, the write-settings permission comes first
                // when it is missing; the storage permission step follows inside
                // startSetSoundFlow.
                case 1:
                {
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            startSetSoundFlow(REQUEST_RINGTONE, itemId);
                        } else
                        {
                            startWriteSettingsFlow(REQUEST_RINGTONE, itemId);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            startSetSoundFlow(REQUEST_NOTIFICATION_SOUND, itemId);
                        } else
                        {
                            startWriteSettingsFlow(REQUEST_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            startSetSoundFlow(REQUEST_ALARM_SOUND, itemId);
                        } else
                        {
                            startWriteSettingsFlow(REQUEST_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                }
                case 4:
                {
                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                // When the built text is empty, the app name is shared in the
                                // listening_to format instead.
                                String playerText = buildNowPlayingText(audioItem);
                                if (playerText.length() == 0)
                                {
                                    String playlistTitle = AppSettings.getAppName(this, fallbackIndex);
                                    playerText = getString(R.string.listening_to, playlistTitle);
                                }
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playerText);
                                startActivity(intent);
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // The item is stored before showDialog, because onPrepareDialog reads it to choose
                // and start the right fetch.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            pendingTrackInfoItem = audioItem;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }
                case 11:        // Cache the item, then play it once downloaded
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            // Builds a play intent for AudioService carrying the index, playlist
                            // id, manager prefix, title and a pending reload of the playlist file.
                            // This is wrapped in a PendingIntent that the cache download fires
                            // when it finishes. Each PendingIntent gets its own code from
                            // RequestCodes.next(), so one does not replace another.
                            int autoplayRequestCode = RequestCodes.next();
                            Playlist autoplayPlaylist = playlist;
                            String autoplayTitle = audioItem.title;
                            Intent autoplayIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
                            autoplayIntent.putExtra(EXTRA_CURRENT_INDEX, itemId);
                            autoplayIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);

                            if (autoplayPlaylist != null)
                            {
                                autoplayIntent.putExtra(EXTRA_PLAYLIST_ID, autoplayPlaylist.id);
                            }

                            autoplayIntent.putExtra(EXTRA_MANAGER_PREFIX, Audio490937_PlaylistManager.getKeyPrefix());

                            if (autoplayTitle != null && !autoplayTitle.isEmpty())
                            {
                                autoplayIntent.putExtra(EXTRA_TITLE, autoplayTitle);
                            }

                            Intent loadIntent = Audio490937_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            autoplayIntent.putExtra(EXTRA_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent operation = PendingIntent.getService(this, autoplayRequestCode, autoplayIntent, 0);
                            if (operation != null)
                            {
                                if (cacheService != null)
                                {
                                    // A bound service takes the download directly; otherwise the
                                    // same request goes to the service by intent with the autoplay
                                    // flag set.
                                    cacheService.download(audioItem.uri, false, true, operation);
                                }
                                else {
                                    // Not bound to the cache service, so start it with an Intent
                                    Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, operation);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12:        // Cache the item only
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            // Unlike the cache-then-play entry, nothing is queued to play when the
                            // download finishes.
                            if (cacheService == null)
                            {
                                // Not bound to the cache service, so start it with an Intent
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.downloadIfAbsent(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both entries simply play the chosen track.
                case 14:
                case 15:
                {
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16:
                {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean listChanged = false;
                        // The current track also seeks to the start; any other row only has its
                        // cached size reset, which needs a bound cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            listChanged = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                            listChanged = true;
                        }

                        if (listChanged)
                        {
                            final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null)
                            {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:        // Delete cached item
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService == null)
                            {
                                // Not bound to the cache service, so start it with an Intent
                                Intent intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Any group handled above counts as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls into the stub, wires the buttons, sets up the list and restores saved
     * dialog and spinner state. It then picks the playlist source: a busy manager is left to
     * report by broadcast, an expandable playlist is loaded through the manager, and any other
     * playlist is built from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio490937_activity_title);

        // Setting NO_ID as inflated id keeps the layout's own root id, which onToolbarSwatchReady
        // later looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView must exist in the layout; other methods use it without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingDialog;
        if (savedInstanceState != null)
        {
            showingDialog = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = showingDialog;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_TRACK_INFO_URL);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_TRACK_INFO_AUDIO_ITEM);
            // A fetch item saved in state means the progress dialog was up, so the restored
            // activity counts as showing a dialog.
            if (pendingTrackInfoItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            // The saved title is shown at once, before any service reports.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // Restored so onCreateOptionsMenu can keep the refresh item and replay the spinner.
            progressPending = savedInstanceState.getBoolean(STATE_SHOWING_REFRESH);
            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        else
        {
            showingDialog = false;
        }

        final Intent activityIntent = getIntent();
        if (activityIntent != null)
        {
            // Read only on a fresh start, so recreation does not play the launch track a second
            // time.
            if (savedInstanceState == null)
                pendingAutoPlayTrack = activityIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK, AUTO_PLAY_NONE);
            activityIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        restoreListOnResume = false;

        // A manager that is already busy will broadcast its result, so no second request is sent.
        if (!Audio490937_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio490937_track_types, R.array.Audio490937_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Load the saved playlist regardless of age while track info is being shown
                startPlaylistLoad(!showingTrackInfo && !showingDialog ? AUTO_LOAD_MAX_AGE : 0L);
            }
            else
            {
                // A non-expandable playlist needs no manager: it is built from the four resource
                // arrays with the stored modes and shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = CACHEPATH_KEY;
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio490937_track_files,
                        R.array.Audio490937_track_titles, R.array.Audio490937_track_descriptions,
                        R.array.Audio490937_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on a fresh start; recreation keeps the flags restored from the bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio490937_track_types, R.array.Audio490937_track_files);
            }

            // An expansion already running shows the spinner now, and its broadcast will hide it.
            if (Audio490937_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerContainer);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks for colors from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Both OK and cancel clear showingTrackInfo, so saved state stops
                                // restoring the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case PROGRESS_DIALOG_ID:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog while a fetch runs stops it and discards
                        // the dialog, so the next request builds it fresh.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon; when shareMenu is false it is
        // removed.
        if (shareMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // Show or hide the refresh action
        if (refreshNeeded)
        {
            // refreshMenuItem is set only when refresh is shown, so the spinner helpers do nothing
            // while it is null.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshAction();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass's three-argument variant with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // A running fetch is cancelled so its callback does not touch a destroyed activity's
        // dialogs.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (timeBlinker != null)
        {
            timeBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handledByThisOrParent = false;
        switch (item.getItemId())
        {
            // The current-track item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledByThisOrParent = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before expanding, so refreshList can restore it when
                // the new playlist arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handledByThisOrParent = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items count as handled only when a playlist exists; otherwise the
                // item goes on to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledByThisOrParent = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledByThisOrParent = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledByThisOrParent = true;
                }
                break;
            case R.id.share:
            {
                String nowPlayingText = "";
                // Sharing prefers the service's track title and shareable URI; the placeholder
                // title is skipped. The title and URI are joined with a space, for example
                // "listening to X" followed by the URI.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, the playlist's current item is shared through
                    // buildNowPlayingText.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Nothing to share falls back to the app name.
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppSettings.getAppName(this, fallbackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handledByThisOrParent = true;
                break;
            }
            // The shuffle items leave the flag false, so the item is also offered to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop counts as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handledByThisOrParent = true;
                break;
            default:
                break;
        }
        return handledByThisOrParent || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll position and player state every time the activity leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section is filled from the stored fields and hidden when its text
     * is empty, and the scroll is restored after layout. For the progress dialog, the pending item
     * chooses the fetch: station info for live streams, embedded tags for assets, stream tags
     * otherwise. Without an item the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID)
        {
            // Nothing is filled while showingTrackInfo is false or the view has not been inflated.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null)
                        {
                            // The scroll is posted because the ScrollView has not laid out its new
                            // text yet; scrolling at once would have no effect.
                            scroller.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == PROGRESS_DIALOG_ID)
        {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLive())
                {
                    // A URL that failed to parse before skips the network fetch and goes straight
                    // to basic info.
                    if (isNewHtml(audioItem.uri))
                    {
                        pendingTrackInfoItem = audioItem;
                        FetchArtInfoTask.DownloadListener2 parseListener = new FetchArtInfoTask.DownloadListener2()
                        {
                            @Override
                            public void onInfoLoaded(ShoutcastInfo info)
                            {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only unparsable pages and pages that are not a station are
                                // remembered; other errors leave the URL to be tried again.
                                if (code == FetchArtInfoTask.ERROR_UNPARSABLE || code == FetchArtInfoTask.ERROR_NOT_A_STATION)
                                {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        FetchArtInfoTask fetchTask = new FetchArtInfoTask(parseListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // The URL could not be parsed before, so show the basic info only
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                pendingTrackInfoItem = audioItem;
                TrackInfoCallback listener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfoLoaded(final AudioInfo info)
                    {
                        // The callback clears the task state itself and posts the dialog work to
                        // the UI thread.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(PROGRESS_DIALOG_ID);
                                    // An empty tag title falls back to the playlist title.
                                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                                    trackInfoArtist = info == null ? null : info.artist;
                                    trackInfoAlbum = info == null ? null : info.album;
                                    trackInfoYear = info == null ? null : info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                    }
                };

                if (audioItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String url = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty folder is prefixed, so folder audio and URI a.mp3 open the
                        // asset audio/a.mp3; no folder opens the URI as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // An asset that cannot be opened still shows a dialog, with the playlist
                        // title and description only.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask fetchTask = new StreamInfoTask(listener);
                trackInfoTask = fetchTask;
                fetchTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // on the next UI turn.
            if (mainHandler != null)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(PROGRESS_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * Ticks the submenu entries that match the current shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type chosen in startSetSoundFlow. A grant goes straight on to
     * set the sound; a denial, or an empty result from an interrupted request, does nothing
     * further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared in every case, including codes passed on to the superclass.
        pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For an expandable playlist, a manager status of EXPANDED causes another expansion, and
        // SAVED reloads the file if it is older than AUTO_LOAD_MAX_AGE.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus mgrStatus = Audio490937_PlaylistManager.getStatus(this);
            if (mgrStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (mgrStatus == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(AUTO_LOAD_MAX_AGE);
            }
        }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The fetch item is saved only while a fetch is pending, and its presence in the bundle
        // brings the progress dialog back in onCreate.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(STATE_TRACK_INFO_AUDIO_ITEM, pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_TRACK_INFO_URL, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read from the dialog view, so the description reopens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Saving these lets onCreate restore the refresh item and spinner without asking the
        // manager again.
        outState.putBoolean(STATE_SHOWING_REFRESH, progressPending);
        outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The value returned by bindService is stored as the bound flag, so a failed bind is
        // retried on the next onStart.
        if (!cacheServiceBound)
        {
            cacheServiceBound = bindService(new Intent("com.mivorio.dev710560.app899058.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind AudioService to Activity and update UI
        playerType = PodcastPreferences.getPlayerType(this);
        // Nothing is bound again while a bind is already pending; the connection callback sets
        // serviceBound.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
            bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
        }
        // All five audio broadcasts go to one receiver, which ignores them unless this playlist is
        // playing.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
            intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(ACTION_SEEK_POSITION_CHANGED);
            intentFilter.addAction(ACTION_TRACK_CHANGED);
            intentFilter.addAction(ACTION_AUDIO_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            intentFilter.addAction(ACTION_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(ACTION_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Shows the current state straight away, even before the service connects; the connection
        // callback refreshes again.
        refreshPlaybackState();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio490937_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled so it stops between items and its result is not applied.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind AudioService
        if (serviceBound)
        {
            // bindPending is cleared with the binding so the next onStart binds again.
            unbindService(playerServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear view references
        trackTitleView = null;
        seekBar = null;
        // Also clears progressPending, so a spinner is not replayed when the menu is rebuilt after
        // restart.
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged; control is passed on as given,
     * so -1 falls back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int control)
    {
        if (swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null)
            {
                controlBar.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(control);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The layout must contain the music_controls stub, the recycler view and the ad container that
     * onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
