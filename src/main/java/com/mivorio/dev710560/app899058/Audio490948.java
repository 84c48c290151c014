/*
 * Shows a playlist of audio tracks in a RecyclerView, binds to AudioService for playback and
 * AudioCacheService for downloads, and mirrors their state in the play, pause, seek and time
 * controls. The playlist is built straight from string-array resources or, when expandable, is
 * loaded, expanded and saved by a playlist manager service that answers through local broadcasts.
 * Shuffle and repeat modes are persisted in preferences and pushed into both the local and the
 * service playlist. Services and receivers are bound in onStart and released in onStop.
 * Context-menu ringtone actions pass through permission prompts before reaching
 * SetRingtoneService.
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

public class Audio490948 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener
{
    private static boolean enabled = true;
    /**
     * Shared helper consulted by isParentReachable, with the material key, to decide whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in serviceConnection.onServiceConnected and cleared in onDestroy; most handlers check it
     * for null because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; the download and delete context actions fall back to
     * starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Menu item hosting the refresh progress action view; null before the options menu is built or
     * when needRefresh caused the item to be removed.
     */
    private MenuItem refreshItem;
	private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
	private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the instance state and compared against the no-track placeholder.
     */
    private String statusText;

    private int toolbarColor;
    int accentColor = -1;
    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and track position carried across the
     * write-settings screen and the runtime permission request; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True while cacheConnection is bound; keeps onStart from binding twice and onStop from
     * unbinding a connection that was never bound.
     */
    private boolean cacheBound;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Fallback colour used until applyThemeColors finds a toolbar theme; primaryColor tints active
     * controls and iconColor the inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
 
    /**
     * serviceBound turns true only once onServiceConnected runs, while bindRequested is set as
     * soon as bindService is called, so onStart and playTrack do not issue a second bind while the
     * first is still pending.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;
    /**
     * Gate which context-menu entries are added and honoured; the ringtone, notification and alarm
     * entries start disabled and sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Main-thread handler used to post dialog changes from the info task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Playlist currently shown; replaced wholesale when the manager broadcasts a loaded or
     * expanded playlist, or by the service's own instance when both refer to the same playlist.
     */
    private Playlist playlist;

    private boolean blinkVisible = false;

    // Toggles the current time display while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // blinkVisible holds the visibility for the next tick, so starting from false the
            // first tick hides the time and the next shows it again; stopTitleBlink forces it back
            // to visible when blinking ends.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private int lastRotation = -1;

    private PendingLoad cacheDialogTask;
    /**
     * Background cache reconciliation task; cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * autoPlayTrack holds the AutoPlayTrack extra from the launching intent or -1, and
     * autoPlayPending asks for track 0 when no explicit track was given; both are cleared once
     * acted on so a request plays at most once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * True when the track resources need expanding; decides whether onCreate builds the playlist
     * itself or goes through the manager's load, expand and save cycle.
     */
    private boolean playlistExpandable;

    /**
     * needRefresh keeps the refresh menu item; startProgress records that the refresh spinner was
     * requested before the menu existed, so onCreateOptionsMenu can start it later.
     */
    private boolean needRefresh;
    private boolean startProgress;

    private boolean retainingInstance;

	/**
	 * Single reusable toast so repeated shuffle and repeat toggles replace the shown message
	 * instead of queuing several toasts.
	 */
	private Toast toast = null;

    /**
     * State of the track-info dialog (id 2) and the progress dialog (id 3), saved in
     * onSaveInstanceState and read back in onCreate so the dialogs can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    AudioItem pendingInfoItem;
    /**
     * URL of the last live stream whose info page could not be parsed or was not a station;
     * volatile so writes from the task listeners are visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Task currently fetching track info; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    LoadTask infoTask;

    /**
     * Named preference file shared by the shuffle and repeat settings; the list position uses
     * getPreferences instead, which is a separate per-activity file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev710560.app899058.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Because getString supplies SEQUENTIAL as its default, the result is null only when the
     * preferences object is null; a stored name that no longer matches an enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
        {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        return mode;
    }
    /**
     * The persisted value wins; the local playlist, then the service, then SEQUENTIAL are
     * consulted only when loadShuffleMode returned null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * SEQUENTIAL resets the drawable and takes the inactive tint, SHUFFLE keeps whatever drawable
     * is set and takes the active primary tint. Any other mode resets the drawable with the
     * inactive tint and returns before the shared tint step.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies the mode to the local playlist, reshuffling it when turning shuffle on, then to the
     * service's playlist, updates the indicator, persists the choice and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }
        Playlist service = null;
        if (audioService != null)
            service = audioService.getPlaylist();
        if (service != null)
        {
            service.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service playlist is reshuffled only when there is no local playlist or
                // hasSameOrder reports that its order differs from the local one.
                boolean modified = (playlist != null ? !service.hasSameOrder(playlist) : true);
                if (modified)
                    service.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears and
                // before any later read in getShuffleMode.
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    /**
     * Defaults to OFF when nothing is stored; returns null only if the preferences object is null,
     * and throws on an unknown stored name.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
        {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        return mode;
    }
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    /**
     * OFF uses the plain drawable with the inactive tint; ONE_TRACK switches to the repeat-one
     * drawable and ALL_TRACKS to the plain one, both ending with the active primary tint applied
     * by the shared step after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Unlike setShuffleMode, the service is told through its own setRepeatMode call rather than by
     * editing its playlist; the local playlist field is set separately and the choice is committed
     * to preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    /**
     * Ignores null or empty messages; the toast is created lazily on first use and afterwards only
     * its text changes before each show.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * The playlist is handed over through the manager's static current-playlist slot before the
     * SAVE intent starts, because the intent carries only the target file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.action.SAVE", null, this, Audio490948_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490948_playlist.json");
        Audio490948_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * maxAgeMillisecs is passed through to the manager; onCreate and onRestart use 86400000 (24
     * hours), and onCreate passes 0 while a track-info dialog is being restored. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.action.LOAD", null, this, Audio490948_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490948_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    private void expandPlaylist()
    {
        // Same key as the one onCreate uses, so the expanded playlist is identified consistently.
        final String KEY = "Audio490948/playlist_12";
        Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio490948_PlaylistManager.class);

        // The expander here carries only identity and modes; the track resources travel as extras,
        // the manager fills the playlist in, saves it because SAVE_AFTER_EXPANDING is true, and
        // the result comes back as PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio490948_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID", R.array.Audio490948_track_files);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio490948_track_titles);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio490948_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio490948_track_types);
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490948_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Starts the refresh spinner, or defers it until the menu exists; PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status hides it again.
        showRefreshAction();
    }

    /**
     * Attaches an adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position and handles any pending autoplay request.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio490948);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // An explicit autoPlayTrack wins over autoPlayPending. Playback starts only if the
            // service is stopped, or paused on a different playlist; with autoPlayTrack 3 and the
            // service paused on this same playlist nothing plays, yet both flags are still cleared
            // so the request is not retried.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Relies on recyclerView being set in onCreate; the item is looked up through the adapter, so
     * nothing is sent when the adapter, the item or the service is missing.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null)
        {
            // Before the PLAY intent goes out the service receives this playlist, a startIndex of
            // 0 and autostart off; the track itself travels as the TRACK_INDEX extra.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            boolean autoplay = false;
            audioService.setAutoStart(autoplay);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again on the next
            // update.
            titleView = null;
            // When not yet bound, the bind leads to onServiceConnected, which refreshes the
            // controls; when already bound they are refreshed at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * Builds share text: the title, then whichever of album, artist and year are non-empty in
     * parentheses, then the URI if shareable, wrapped in the listening_to string. For title Song,
     * no album, artist Band and year 1999 the inner text is Song (Band, 1999). Without a title
     * only the URI is used.
     */
    private String describeItem(AudioItem item)
    {
        String audio = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                String s = item.title;
                if (showAlbum || showArtist || showYear)
                {
                    s += " (";
                    if (showAlbum)
                    {
                        s += album;
                        if (showArtist)
                        {
                            s += ", " + artist;
                        }
                        if (showYear)
                            s += ", " + year;
                    }
                    else if (showArtist)
                    {
                        s += artist;
                        if (showYear)
                            s += ", " + year;
                    }
                    else if (showYear)
                        s += year;
                    s += ")";
                }
                if (item.hasShareableUri())
                {
                    if (s.length() > 0)
                        s += " ";
                    s += item.uri;
                }
                audio += s;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                audio = item.uri;
            }
        }
        // The format is applied even for a null or untitled item with no URI, with an empty
        // argument.
        return getString(R.string.listening_to, audio);
    }

    private static String getEventName()
    {
        // Evaluates to audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the text before touching the view so statusText stays current even while the layout
     * lacks the title view.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
	}
    /**
     * The time setters look their views up lazily and keep them; unlike titleView and seekBar,
     * onStop does not clear these.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}
	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}
    /**
     * The write-settings permission exists only from API 23 (M); on earlier releases it is treated
     * as granted.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    /**
     * A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int id = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index with an item, a
     * non-live track, and for the ringtone type a phone radio. Each failing check shows a long
     * toast; when all pass, the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType)
    {
        final boolean hasExternalStorage = isExternalStorageMounted();
        if (hasExternalStorage)
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        boolean hasPhoneRadio = hasPhoneRadio();
                        // Notification and alarm sounds are allowed without a phone radio; only
                        // the ringtone type requires one.
                        if (hasPhoneRadio || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }
    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist, so playback of some other playlist still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingThis = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playingThis ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playingThis ? View.VISIBLE : View.GONE);
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);

        String event = getEventName();
        String location = this.getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                // Restarts the service on this playlist at its current index, or 0 without a
                // playlist, with PLAYER_TYPE 0 as in the bind made by onStart.
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        String event = getEventName();
                        String location = this.getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local selection moves and the list redraws without starting
                // playback. isPlayingCurrentPlaylist guarantees audioService is non-null in the
                // first branch.
                case R.id.prev:
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                }
                // Mirrors prev: the service advances when it holds this playlist, otherwise the
                // local playlist advances with a MANUAL reason and the list redraws.
                case R.id.next:
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                }
                // Toggles between the two modes, with any non-sequential mode counting as on.
                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                }
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // new mode.
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode)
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
                    }
                    break;
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and isSamePlaylist matches them; many
     * controls use it to choose between commanding the service and moving the local playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean v = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return v;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio490948_activity_title);
    }

    /**
     * The menu item id carries the track position and the group id selects the action, matching
     * the ids added in onCreateItemContextMenu. An id of -1 and unknown groups go to the
     * superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // Groups 1 to 3 double as the request codes used by requestStorageThenSet and
                // onRequestPermissionsResult, so the permission result maps back to a ringtone
                // type. Without write-settings access the user is first sent to the system
                // settings screen.
                case 1:

                    // Set ringtone

                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            requestStorageThenSet(1, position);
                        else
                            requestWriteSettings(1, position);
                    }
                    break;

                case 2:

                    // Set notification sound

                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            requestStorageThenSet(2, position);
                        else
                            requestWriteSettings(2, position);
                    }
                    break;

                case 3:

                    // Set alarm sound

                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            requestStorageThenSet(3, position);
                        else
                            requestWriteSettings(3, position);
                    }
                    break;

                // Builds a plain-text ACTION_SEND from describeItem, falling back to the app name;
                // a missing playlist or item shows a toast and starts nothing.
                case 4:

                    // Share item

                    if (shareAllowed)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(position);
                            if (track != null)
                            {
                                String content = describeItem(track);
                                if (content.length() == 0)
                                    content = getString(R.string.listening_to, AppSettings.getAppName(this, accentColor));
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
                            }
                            else
                            {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Stores the item and shows progress dialog 3, whose onPrepareDialog starts the
                // metadata fetch.
                case 6:

                    // Get track info

                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            pendingInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                // Only downloadable, non-live tracks are handled. A PendingIntent that plays this
                // position, carrying the playlist id, manager prefix, title and a second
                // PendingIntent that reloads the playlist file, is handed to the cache download as
                // its autoplay intent.
                case 11:

                    // Pin Track
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLive())
                        {
                            int requestCode = RequestCodes.next();
                            Playlist service_playlist = playlist;
                            Intent serviceIntent;

                            String title = track.title;
                            serviceIntent = new Intent("com.mivorio.dev710560.app899058.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                            if (service_playlist != null)
                                serviceIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_ID", service_playlist.id);
                            serviceIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_MANAGER_PREFIX", Audio490948_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                serviceIntent.putExtra("com.mivorio.dev710560.app899058.extra.TITLE", title);
                            {
                                Intent loadIntent = Audio490948_PlaylistManager.createLoadIntent(this, "Audio490948_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                serviceIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            }

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the same PendingIntent starts it.
                                if (cacheService != null)
                                    cacheService.download(track.uri, false, true, pendingIntent);
                                else
                                {
                                    Intent intent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;

                // Queues a download without autoplay: downloadIfAbsent on a bound service,
                // otherwise a DOWNLOAD intent with AUTOPLAY false.
                case 12:

                    // Download Track
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLive())
                        {
                            if (cacheService != null)
                                cacheService.downloadIfAbsent(track.uri);
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Needs a bound cache service; without one nothing is cancelled.
                case 13:

                    // Cancel download

                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);

                        if (track != null && cacheService != null)
                            cacheService.cancelDownload(track.uri);
                    }
                    break;

                // Groups 14 and 15 share the play path by falling through.
                case 14:

                    // Play track

                case 15:
                    playTrack(position);

                    String event = getEventName();
                    String location = this.getActivityTitleForAnalytics();
                    break;

                // Acts only when the selected row is the service's current track in this playlist;
                // pausing any other row does nothing.
                case 16:

                    // Pause track

                    if (audioService != null && playlist != null)
                    {
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean valid = same && playlist.isCurrentIndex(position);
                        if (same && valid)
                        {
                            audioService.startIndex = 0;
                            boolean autoplay = false;
                            audioService.setAutoStart(autoplay);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:

                    // Stop track

                    if (audioService != null && playlist != null)
                    {
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean valid = same && playlist.isCurrentIndex(position);
                        if (same && valid)
                        {
                            audioService.startIndex = 0;
                            boolean autoplay = false;
                            audioService.setAutoStart(autoplay);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the service's current track the service seeks to 0 and the cached size is
                // zeroed; for other rows only the cached size is zeroed, and only with a bound
                // cache service. The list redraws when something changed.
                case 18:

                    // Stop and reset downloaded track

                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean valid = same && playlist.isCurrentIndex(position);
                        if (same && valid)
                        {
                            audioService.startIndex = 0;
                            boolean autoplay = false;
                            audioService.setAutoStart(autoplay);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemSize(playlist.getUri(position),0);
                            changed = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                                changed = true;
                            }
                        }
                        if (changed && recyclerView != null)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes through the bound cache service or, without one, through a DELETE
                // intent.
                case 19:

                    // Delete downloaded track

                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            if (cacheService != null)
                                cacheService.deleteItem(track.uri);
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", track.uri);
                                startService(intent);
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
     * Records the pending action, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, handled in onActivityResult; Cancel, any other
     * button or dismissing the dialog clears the pending values.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app899058"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    /**
     * On return from the settings screen the pending action resumes only if access is now granted
     * and both pending values are set; a refusal clears them. Every request code also reaches the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Second step of the ringtone flow. With storage permission granted it dispatches at once and
     * clears the pending values; otherwise it shows a rationale dialog when the system suggests
     * one, or requests the permission directly, passing the action code as the request code.
     */
    private void requestStorageThenSet(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            // shouldShowRequestPermissionRationale is false on the first request and after the
            // user chose not to be asked again, so those cases go straight to the system request.
            boolean showDialog = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showDialog)
            {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from pendingRequestCode, set at
                                        // the start of this method.
                                        ActivityCompat.requestPermissions(Audio490948.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;

                                    // Cancel falls through to the default branch and clears the
                                    // pending values.
                                    case DialogInterface.BUTTON_NEGATIVE:

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(android.content.DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(Audio490948.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
    }
    /**
     * Codes 1 to 3 match the action codes; a granted result runs setRingtone with the stored track
     * index. The pending values are cleared afterwards in every case, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * The same listener serves both buttons and tells them apart by its which argument; back
     * presses and outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio490948_activity_title);

        // The controls layout must be inflated from the stub before the button lookups below,
        // since those views live in it; setInflatedId(NO_ID) leaves the inflated root with the id
        // from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Fixed size tells the RecyclerView that adapter changes do not alter its own size; later
        // code uses recyclerView without null checks, so the layout must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingDialog = false;

        // Restores the dialog and refresh state written by onSaveInstanceState; the keys must
        // match there. A non-null pendingInfoItem means the progress dialog was showing, which
        // also makes the playlist load below ask for maximum age 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                showingDialog = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The AutoPlayTrack extra is read only on a fresh start, so recreation after rotation
            // does not restart playback.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is not already loading, an expandable playlist is loaded from its saved
        // file and delivered later by broadcast; otherwise the playlist is built synchronously
        // from the four string arrays and shown at once. While a load is running, its broadcast
        // supplies the result and a running expansion restarts the spinner.
        if (!Audio490948_PlaylistManager.isLoading(this))
        {
            final String KEY = "Audio490948/playlist_12";

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio490948_track_types, R.array.Audio490948_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                loadPlaylistFile((showingTrackInfo || showingDialog) ? 0 : 86400000L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = KEY;
                expander = expander.withResources(this, R.array.Audio490948_track_files, R.array.Audio490948_track_titles,
                        R.array.Audio490948_track_descriptions, R.array.Audio490948_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio490948_track_types, R.array.Audio490948_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio490948_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        if (windowManager != null)
        {
            Display display = windowManager.getDefaultDisplay();
            if (display != null)
            {
                lastRotation = display.getRotation();
            }
        }

        // -1 asks applyThemeColors to derive the colour from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a real swatch.
        applyThemeColors(-1);
    }

    /**
     * With swatch -1 the active colour comes from the toolbar theme if one is set, otherwise
     * primaryColor keeps its previous value. The inactive colour is derived from the theme and
     * primaryColor, and equals primaryColor without a theme. Transport buttons and texts get the
     * active colour, the shuffle and repeat indicators the inactive one.
     */
    private void applyThemeColors(int swatch)
    {
        if (swatch == -1)
        {
            int toolbarThemeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeID != 0)
            {
                swatch = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, toolbarThemeID));
                primaryColor = swatch;
            }
        }
        else
            primaryColor = swatch;

        iconColor = primaryColor;
        int toolbarThemeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeID != 0)
        {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarThemeID), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView  = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);

    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Cancels any running info task and stops blinking before dropping the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items set handled so the superclass is skipped; the shuffle items leave it false and
     * fall through to the superclass result, and the repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Prefers the service's current title, ignoring the no-track placeholder, plus its
            // shareable URI; otherwise describes the local current item; finally falls back to the
            // app name.
            case R.id.share:
            {
                // Share

                String content = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        content = getString(R.string.listening_to, title);
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri())
                    {
                        if (content.length() > 0)
                            content += " ";
                        content += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    content = describeItem(playlist.getCurrentItem());

                if (content.length() == 0)
                    content = getString(R.string.listening_to, AppSettings.getAppName(this, accentColor));

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // Saving the scroll position first lets refreshPlaylistView restore it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                String event = getEventName();
                String location = this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving here keeps the list position and current track across leaving and returning to
        // the screen.
        saveListPosition();
        retainingInstance = false;
    }
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, in this activity's own preference file, which
     * restoreListPosition reads.
     */
    private void saveListPosition()
    {
        final String KEY = "listIndex";
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    final String KEY_PLAYER_STATE = "playerState";
                    ed.putInt(KEY, index);
                    if (playlist != null)
                    {
                        ed.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }
    /**
     * Scrolls to row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        final String KEY = "listIndex";
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt(KEY, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info loads.
     * Both are created once and reused, so per-show content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg = null;
        switch (id)
        {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next showDialog(3)
                // builds a fresh one; nothing happens when no task is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            Audio490948.this.removeDialog(3);
                        }
                    }
                });
                dlg = progress;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * Runs every time a dialog is shown, filling dialog 2 from the stored fields and starting the
     * fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // Fills the view only while showingTrackInfo is set. The title always shows, with
                // a placeholder when empty; artist, album, year, stream status and description
                // each hide their heading, divider and text when empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = null;
                    View heading = null;
                    View line = null;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                        }
                        else
                            break;

                        // The scroll is posted so it runs after layout, when the offset saved
                        // before recreation can take effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Starts fetching info for pendingInfoItem. Live streams go through FetchArtInfoTask
            // unless the URL equals the last bad one, in which case empty info is shown at once.
            // Other tracks read tags from an asset descriptor or from the stream URI. Without an
            // item the dialog is removed by a posted runnable.
            case 3:
            {
                final AudioItem item = pendingInfoItem;
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        String url = item.uri;
                        if (differsFromLastBad(url))
                        {
                            pendingInfoItem = item;
                            FetchArtInfoTask.DownloadListener2 listener = new FetchArtInfoTask.DownloadListener2() {
                                @Override
                                public void onInfoLoaded(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Marks the URL as bad so later requests for it skip the
                                    // fetch; other error codes record nothing.
                                    if (code == FetchArtInfoTask.ERROR_UNPARSABLE || code == FetchArtInfoTask.ERROR_NOT_A_STATION) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            FetchArtInfoTask task = new FetchArtInfoTask(listener);
                            infoTask = task;
                            task.execute(url);
                        }
                        else
                            showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    else
                    {
                        pendingInfoItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfoLoaded(final AudioInfo info) {
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            // An empty tag title falls back to the playlist title.
                                            trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                            // A null info leaves artist, album and year null,
                                            // which onPrepareDialog treats the same as empty.
                                            trackInfoArtist = info == null ? null : info.artist;
                                            trackInfoAlbum = info == null ? null : info.album;
                                            trackInfoYear = info == null ? null : info.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are relative to the playlist folder when it is non-empty;
                        // folder music and uri a.mp3 open music/a.mp3.
                        if (item.isAsset())
                        {
                            AssetInfoTask mmr = new AssetInfoTask(listener);
                            infoTask = mmr;
                            try
                            {
                                String path = item.uri;
                                String folder = (playlist != null ? playlist.folder : null);
                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + path;
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                mmr.execute(fd);
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the task state is dropped and
                                // the progress dialog is removed on a later main-loop pass.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }
    /**
     * Shows live-stream info: clears task state, then on the handler removes the progress dialog
     * and fills the info fields. A song title is appended after two line separators, giving
     * Station, a blank line, then the song; status, listener counts and bitrate form the stream
     * block.
     */
    void showTrackInfo(final AudioItem item, ShoutcastInfo info)
    {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            final ShoutcastInfo i = info;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String title = "";
                    String content = "";
                    // An empty or missing ShoutcastInfo shows only the item title and leaves the
                    // status block empty.
                    if (i == null || i == ShoutcastInfo.empty())
                    {
                        title = item.title;
                    }
                    else
                    {
                        // On Android this property is the newline character.
                        final String NL = System.getProperty("line.separator");
                        if (i.getSongTitle().length() > 0)
                            title = item.title + NL + NL + i.getSongTitle();
                        else
                            title = item.title;
                        // online acts as a flag: any nonzero value shows the online status.
                        content += getString(i.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        content += NL + getString(R.string.metadata_current_listeners, Integer.valueOf(i.currentListeners), Integer.valueOf(i.uniqueListeners));
                        content += NL + getString(R.string.metadata_peak_listeners, Integer.valueOf(i.peakListeners));
                        content += NL + getString(R.string.metadata_max_listeners, Integer.valueOf(i.maxListeners));
                        content += NL + getString(R.string.metadata_bitrate, Integer.valueOf(i.bitrate));
                    }
                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = content;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }
    /**
     * False for a null URL, so a live item without a URI never starts a fetch and shows empty info
     * instead.
     */
    private boolean differsFromLastBad(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Checks the submenu entry matching the effective shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the Off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu submenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int ID = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = submenu.findItem(ID);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int ID = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        ID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        ID = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(ID);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item shows as an always-visible icon unless shareVisible is false. The refresh
     * item is kept only when needRefresh is set, and a spinner request made before the menu
     * existed is honoured here through startProgress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible)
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
        }
        else
            menu.removeItem(R.id.share);

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean v = super.onCreateOptionsMenu(inflater, menu, false);
        return v;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * For expandable playlists, a returning user gets a fresh expansion when the manager's status
     * is EXPANDED, or a reload of the saved file, up to a day old, when it is SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio490948_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(86400000L);
        }
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
    /**
     * Keys mirror those read in onCreate. The scroll offset is read from the live dialog view only
     * while it is showing; otherwise TrackInfoScrollY is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the cache service, refreshes the player type, binds AudioService unless it is already
     * bound or a bind is pending, registers each of the three local receivers once, and refreshes
     * the controls; onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent("com.mivorio.dev710560.app899058.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app899058.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null)
        {
            // The actions added here must match the strings compared in
            // AudioServiceReceiver.onReceive; an action missing from the filter never reaches it.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
	            broadcastManager.registerReceiver(serviceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app899058.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
	            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
	            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        refreshPlaybackUi();
    }
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatch2)
    {
        if (swatch != -1)
        {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(swatch2);
    }
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Releases what onStart acquired and, for expandable playlists, saves the playlist unless the
     * manager is already saving. The cached title view and seek bar are dropped so they are looked
     * up again after a restart.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (playlistExpandable && !Audio490948_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            // bindRequested is cleared together with serviceBound so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (serviceReceiver != null)
        {
	        broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
	        broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
	        broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * On connection the service reference is taken from the binder and the controls are refreshed;
     * blinking starts if the service is paused on this playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            // An empty service receives this playlist; a service already holding the same playlist
            // wins and its instance replaces the local one in both the field and the adapter. A
            // pending autoplay request then plays, here without the stopped-or-paused check that
            // refreshPlaylistView applies.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    boolean autoplay = false;
                    audioService.setAutoStart(autoplay);
                }
                else if (playlist.isSamePlaylist(serviceList))
                {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    boolean autoplay = false;
                    audioService.setAutoStart(autoplay);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        // Only the bound flag is cleared; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file and then passes the activity-specific cache file to
     * mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio490948_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheDialogTask = null;
        }
    };

    // Brings the loaded playlist in line with the playlist the audio service is playing
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. When the service list is identical to
        // the current one only the player state is copied. When it is a different playlist the
        // method returns without touching the service. Otherwise the service's current item is
        // found in the new list, by item and then by URI, and becomes its current index.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                if (!serviceList.isIdenticalTo(playlist))
                {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                        return;
                    int index = serviceList.getCurrentIndex();
                    // The service list's own index is kept only if its item matches the service's
                    // current item; otherwise it is looked up, and a null current item gives -1,
                    // which is applied only if isValidIndex accepts it.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, so the new list is installed
            // in that case too.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles cache records with the playlist off the main thread; activity must be assigned
     * before execute. Returns whether any record changed, and onPostExecute redraws the list in
     * that case unless cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio490948 activity;

        @Override
        protected final void onPostExecute(final Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // File existence is checked only on Wi-Fi; on other connections hasFile stays
                // false, so pinned items are unpinned and downloaded items reset to NONE.
                boolean unmetered = ConnectionState.isWifi();
                boolean connected = ConnectionState.isOnline();
                if (activity.audioService != null)
                {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in so no
                    // track counts as playing.
                    AudioItem playingItem = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    CacheItem.CacheState state;
                    CacheItem item;
                    AudioItem track;
                    String uri;
                    boolean playingTrack;
                    boolean hasFile;
                    int trackCount = activity.playlist.size();
                    for (int x = 0; x < trackCount && !isCancelled(); ++x)
                    {
                        track = activity.playlist.getItem(x);
                        if (track != null)
                        {
                            uri = track.uri;
                            playingTrack = track.isSameAs(playingItem);
                            if (activity.cacheService.isTracked(uri))
                            {
                                item = activity.cacheService.getItem(uri);
                                // Pinned items lose their pin unless the file is confirmed;
                                // downloaded but unpinned items are pinned when their file exists
                                // and otherwise reset to NONE.
                                if (item.pinned)
                                {
                                    hasFile = false;
                                    if (unmetered)
                                        hasFile = (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists());
                                    if (!hasFile)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    hasFile = false;
                                    if (unmetered)
                                        hasFile = (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists());
                                    if (hasFile)
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // state comes from the item fetched before the updates above. A
                                // QUEUED item starts downloading when online; a PLAYING or
                                // STREAMING item that is not this playlist's current track becomes
                                // STOPPED.
                                state = item.state;
                                if (connected && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLive())
                                        activity.cacheService.downloadIfAbsent(track.uri);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isPlayingPlaylist || !playingTrack)
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while paused; a stopped service changes nothing
                            // here.
                            if (isPlayingPlaylist && playingTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.cacheService.setItemState(uri, (activity.audioService.isStreaming())
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the pin and download reconciliation runs; playback
                    // states are left as they are.
                    boolean hasFile;
                    int trackCount = activity.playlist.size();
                    CacheItem item;
                    AudioItem track;
                    for (int x = 0; x < trackCount && !isCancelled(); ++x)
                    {
                        track = activity.playlist.getItem(x);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (activity.cacheService.isTracked(uri))
                            {
                                item = activity.cacheService.getItem(uri);
                                if (item.pinned)
                                {
                                    hasFile = false;
                                    if (unmetered)
                                        hasFile = (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists());
                                    if (!hasFile)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    hasFile = false;
                                    if (unmetered)
                                        hasFile = (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists());
                                    if (hasFile)
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }
    }

    /**
     * Registered in onStart for the ringtone service's result broadcasts; both actions are matched
     * and neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app899058.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    /**
     * Handles the playlist manager's replies to the load, expand and save requests sent by this
     * screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the old
                // list; a service with no playlist counts as playing this one.
                boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through its static slot rather than the
                // intent; the persisted repeat and shuffle modes override whatever the file held.
                Playlist savedPlaylist = Audio490948_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saved again so the file matches the modes just applied.
                    savePlaylist();

                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }

                }
            }
            else if ("com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as PLAYLIST_LOADED, but without saving, since the expansion
                // request already asked the manager to save, and the refresh spinner is hidden
                // even when no playlist arrived.
                boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio490948_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING has an
                // effect, hiding the spinner.
                String value = intent.getStringExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }
    /**
     * Updates the playback controls from the audio service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service is playing this playlist, so playback
         * started elsewhere does not move these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED".equals(action))
            {
                String value = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                // valueOf throws if STATE is missing or not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(value);
                switch (state)
                {
                    // Preparing shows the service title, switches to the pause button and resets
                    // time to 0:00; Stopped resets the bar and clears a real title; Playing
                    // refreshes everything; Paused starts blinking the current time. The list
                    // redraws after any state.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions update only while a seek bar is cached, which refreshPlaybackUi or a
                // Stopped broadcast provides.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app899058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows the no-track placeholder; while stopped, a real title already
                // on screen is cleared instead of replaced.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app899058.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Group ids added here map to the actions in onContextItemSelected, and every item id is the
     * track position. Track info is offered whenever the item exists; the ringtone entry also
     * needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            int groupId, itemId;

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                groupId = 6;
                itemId = position;
                menu.add(groupId, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasPhoneRadio())
            {
                groupId = 1;
                itemId = position;
                menu.add(groupId, itemId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                groupId = 2;
                itemId = position;
                menu.add(groupId, itemId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                groupId = 3;
                itemId = position;
                menu.add(groupId, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                groupId = 4;
                itemId = position;
                menu.add(groupId, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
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
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * If the menu is not built yet the request is remembered in startProgress and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        else
            startProgress = true;
    }
    /**
     * Also clears any deferred request, so a later menu build does not start the spinner.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgress = false;
    }
    /**
     * Rebuilds the controls from the service. When it plays this playlist and has a track, the bar
     * range is the duration, a title is filled if none is shown, position and total are shown with
     * -1 read as 0:00, and a one-second updater starts while playing. Otherwise everything resets
     * to the no-track state.
     */
    private void refreshPlaybackUi()
    {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
        {
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
					seekBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null || (statusText != null && statusText.equals(getString(R.string.no_track))))
	                    setTrackTitle(audioService.getTitle());

	                int value;
					String s;
					value = audioService.getPosition();
					if (value != -1)
					{
						seekBar.setProgress(value);
                        s = TimeFormatter.format(value);
					}
					else
					{
						seekBar.setProgress(0);
                        s = "0:00";
					}
					setCurrentTime(s);

					value = audioService.getDuration();
                    s = (value != -1 ? TimeFormatter.format(value) : "0:00");
					setTotalTime(s);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
               else
                   seekBar.setProgress(0);
				// A user drag seeks the service only when it holds this playlist, but the time
				// label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{
							}
							@Override
                            public void onStartTrackingTouch(SeekBar seekBar)
							{
							}
							@Override
                            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
							{
								if (fromUser)
								{
									if (audioService != null)
									{
										if (isPlayingCurrentPlaylist())
											audioService.seekTo(position);
                                        setCurrentTime(TimeFormatter.format(position));
                                    }
								}
							}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
		}
    }
    /**
     * Re-posts itself every 1000 ms while the service is playing and stops once it is not, or once
     * the seek bar reference is dropped as in onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
	                int position = audioService.getPosition();
	                if (position != -1)
	                {
	                    seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
	                else
	                {
	                    seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

	                if (audioService.isPlaying())
	                {
                            seekBar.postDelayed(progressUpdater, 1000);
	                }
	            }
            }
        }
    };

    /**
     * Acts only once the time view has been cached; stopping also restores visibility in case
     * blinking left the time hidden.
     */
    private void stopTitleBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
	        blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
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
     * Named listener for live-stream info: results go to showTrackInfo, and unparsable or
     * non-station errors record the response as lastBadHtml.
     */
    static final class TrackInfoDownloadListener implements FetchArtInfoTask.DownloadListener2
    {
        final Audio490948 owner;
        final AudioItem item;

        TrackInfoDownloadListener(Audio490948 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(ShoutcastInfo result)
        {
            owner.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String response, int error)
        {
            if (error == FetchArtInfoTask.ERROR_NOT_A_STATION || error == FetchArtInfoTask.ERROR_UNPARSABLE)
            {
                owner.lastBadHtml = response;
            }
        }
    }

    /**
     * Named callback for tag info. It updates the owner directly on the calling thread, uses the
     * playlist title rather than the tag title, and stores empty strings instead of null when no
     * info came back.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback
    {
        final Audio490948 owner;
        final AudioItem item;

        TrackInfoLoadedCallback(Audio490948 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(AudioInfo ti)
        {
            owner.removeDialog(3);
            owner.infoTask = null;
            owner.trackInfoTitle = item.title;
            if(ti != null)
            {
                owner.trackInfoArtist = ti.artist;
                owner.trackInfoAlbum = ti.album;
                owner.trackInfoYear = ti.year;
            }
            else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.pendingInfoItem = null;
            owner.showDialog(2);
        }
    }

    /**
     * Runnable that removes progress dialog 3 and shows a long toast saying track info could not
     * be obtained.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
    	final Audio490948 owner;

    	TrackInfoErrorRunnable(Audio490948 owner) {
    		this.owner = owner;
    	}

    	@Override
    	public final void run() {
    		// Closes dialog 3 and tells the user no track info is available.
    		this.owner.removeDialog(3);
    		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
}
