/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService instead of playing audio
 * itself. onStart binds AudioService and AudioCacheService and registers three local broadcast
 * receivers; onStop undoes each of these, so the service fields and receivers are live only
 * between those two calls. The playlist is either built directly from resource arrays in onCreate
 * or, when it is expandable, obtained from Audio490953_PlaylistManager. The manager's
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace the playlist field and push it to the
 * service. Service broadcasts move the seek bar, time labels, title and play/pause buttons, but
 * only while the service holds this activity's playlist. A per-track context menu covers
 * ringtones, cache downloads, sharing and a track-info dialog, whose metadata is fetched in the
 * background and restored across rotation.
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
 * The activity is its own button click listener and its own row click and row context-menu
 * listener; refreshList passes this instance to PlaylistAdapter for the last two roles.
 */
public class  Audio490953 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent activity can be
     * reached, passing this activity and the "material" argument.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Holds the last vibrant color that onToolbarSwatchReady applied as the player-controls
     * background. It is assigned only when that color differs from 0xFFFFFFFF.
     */
    private int toolbarSwatchColor;

    /**
     * Passed to AppSettings.getAppName when share text would otherwise be empty, so the fallback
     * text names the app for this id.
     */
    int mediaSourceId = -1;
    /**
     * Obtained at the start of onCreate, before anything can register. All three receivers
     * register in onStart and unregister in onStop through this manager, so they only hear
     * broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set when the cache service connects. Download, download-only and delete actions fall back to
     * explicit startService intents while it is null, but clear-download and reset-download need
     * it bound.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds bindService's return value from onStart and is set true again on connect; onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;

    /**
     * Content view of the TRACK_INFO dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Playback service taken from the binder in onServiceConnected and nulled in onDestroy. Most
     * uses check it for null, because clicks and broadcasts can arrive before the connection is
     * made.
     */
    private AudioService audioService;
    /**
     * Background metadata lookup for the track-info dialog that is currently running. Cancelling
     * the loading dialog or destroying the activity cancels it, and the success paths set it back
     * to null.
     */
    LoadTask metadataTask;
    /**
     * URI of the last live stream whose info lookup failed as unparsable or as not a station. It
     * is volatile because the lookup's error callback writes it, and it is saved in the instance
     * state so the same stream is not queried again after rotation.
     */
    volatile String lastBadHtml;
    private PendingLoad cacheLoad;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * a new title may overwrite the current one, and it is saved and restored across rotation.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * This activity's own list. onServiceConnected can swap it for the service's instance, and the
     * playlist manager receiver replaces it with the loaded or expanded result.
     */
    private Playlist playlist;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These two fields carry a ringtone request across the asynchronous permission dialogs.
     * pendingRequestCode holds 1 for ringtone, 2 for notification or 3 for alarm, and
     * pendingRingtoneType holds the track's list position as the request methods store it. Both
     * return to -1 when the flow ends, is declined or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Reused by showToast, so repeated shuffle or repeat taps change the text of a single toast
     * rather than creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and for active shuffle or repeat indicators. applyToolbarTheme
     * replaces this starting value from onCreate and from every onToolbarSwatchReady call.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for inactive indicators. applyToolbarTheme first copies primaryColor into it and then
     * replaces it with the theme's inactive color when the toolbar theme attribute resolves.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true on connect. bindPending stops onStart from issuing a second
     * bindService while the first connection is still outstanding. onStop clears both flags, but
     * only after it has unbound a bound service.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Cancelled with interruption and dropped in onStop, so a reconciliation pass does not outlive
     * the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags gate the ringtone, notification and alarm context-menu entries, and each is
     * checked again when its item is chosen. shareEnabled gates the share row action, and
     * shareMenuEnabled decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created during activity construction on the main thread. The metadata callbacks post their
     * dialog and field updates through it so those updates run there.
     */
    private final Handler handler = new Handler();
    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * controls whether onStop saves the list and whether onRestart reloads or re-expands it, and
     * it is kept across rotation.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item whose action view is expanded as a progress indicator. It stays null
     * until the menu is created, and it is set back to null when the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to start the refresh animation made before the menu existed;
     * onCreateOptionsMenu replays it. It is saved across rotation so an expansion that is still
     * running keeps its indicator.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set from playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * When set, the next service connection or refreshList with a connected service starts track
     * 0. Both clear it, and onCreate sets it false.
     */
    private boolean needsListRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation recorded at creation time.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start so
     * that rotation does not replay it. -1 means none. It is consumed once, by refreshList or by
     * onServiceConnected, and then reset.
     */
    private int autoPlayTrack = -1;

    // These fields record the display state of the Track Info Dialog,
    // so that it can be restored when rotating the device.
    //
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is parcelled into the saved state, so the loading
     * dialog can restart the lookup after rotation.
     */
    AudioItem pendingTrackItem;

    /**
     * Text sections of the TRACK_INFO dialog, filled by the metadata callbacks or by showTrackInfo
     * and saved across rotation. A null or empty value hides its heading, line and text in
     * onPrepareDialog, except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. onSaveInstanceState captures it,
     * onPrepareDialog reapplies it, and each new lookup resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Reloads the content ad into the same container onCreate uses, after the superclass has done
     * its delayed work.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every action is ignored unless the service
     * holds this activity's playlist, so playback of some other list does not move this screen's
     * seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( ! isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is null or not a PlayerState name.
                switch(AudioService.PlayerState.valueOf(stateName))
                {
                    // A new track is loading: take the service's title, show the pause button,
                    // stop any pause blink and restart the position at zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());

                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;

                    // refreshPlaybackUi reloads duration and position from the service and,
                    // because the service is now playing, posts the one-second progress updater.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        break;

                    // While paused, the current-time label blinks. Preparing, Playing and Stopped
                    // all stop the blink through stopTitleBlink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTask != null)
                            blinkTask.start();

                        break;

                    // onStop nulls seekBar, so it is looked up again here before it is reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        // The title is blanked only when it currently shows something other than
                        // no_track. A title that already reads no_track, or a null status, is left
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    default:
                        break;
                }

                // Any state change redraws every row. recyclerView is dereferenced without a
                // check, so it must have been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED".equals(action))
            {
                // The same extra value sets the seek-bar progress and, through TimeFormatter, the
                // label text, so both use its units.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app899058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes no_track. Non-empty text is replaced by an empty
                // title when the service reports Stopped and the title shows something other than
                // no_track, so late text after a stop does not revive the title.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app899058.broadcast.ERROR".equals(action))
            {
                // A broadcast without a message leaves the title as it is.
                String errorMsg = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    /**
     * Connection for AudioService. On connect the activity adopts the service's playlist when it
     * is the same list, otherwise hands its own list to the service without starting it, and then
     * runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to ServiceBinder to reach the service object directly, which
            // works only for a binder returned by a service in this process.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // This runs before the playlist is reconciled, so the controls first reflect whatever
            // the service currently holds.
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.PlayerState.Paused)
                {
                    if (blinkTask != null)
                        blinkTask.start();
                }
            }

            // Restore the list from the service if it is the same playlist.
            if (playlist != null && audioService != null)
            {
                // The service's list counts only when it is non-null and non-empty. Otherwise the
                // else branch below gives the service this activity's list.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Same logical playlist: take the service's instance, so the rows show its
                    // current index and order, and refresh the adapter with it.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        // The activity resets the service's start index to 0 and turns auto-start
                        // off whenever it hands over or adopts a playlist. The same pair precedes
                        // the play, pause and stop requests elsewhere in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service has no list or an empty one, so this activity's list is handed
                    // over, and auto-start is turned off so nothing begins playing.
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;

                    audioService.setAutoStart(false);
                }

                // A pending auto-play index takes precedence over needsListRefresh. Either path
                // clears needsListRefresh, so the list starts only once per connection.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsListRefresh = false;
                }
                else if (needsListRefresh)
                {
                    playTrack(0);
                    needsListRefresh = false;
                }
            }

            // The indicators are redrawn last, after any playlist swap above, because
            // getShuffleMode and getRepeatMode fall back to the playlist and the service when
            // preferences are unavailable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag changes here; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it makes audio_cache.dat the current cache and
     * calls mergeAndDelete with the per-activity Audio490953_cache.dat name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio490953_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The pending cache load is dropped along with the connection.
            cacheLoad = null;
        }
    };

    /**
     * Each run of the blink Runnable flips the current-time label's visibility using blinkVisible.
     * Pause states call start, and stopTitleBlink calls stop.
     */
    private Blinker blinkTask = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blink and forces the label visible, so stopping during an invisible phase does not
     * leave the time hidden. Nothing happens until the label has been looked up once, because
     * currentTimeView is null before that.
     */
    private void stopTitleBlink()
    {
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings every playback widget in line with the service. When the service holds this playlist,
     * the seek bar is enabled and gets duration, position and possibly the title from the service.
     * Otherwise everything resets to 0:00 and no_track and the list is redrawn. It is called from
     * onStart, on connect, on Playing broadcasts, after loads and after play requests.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                // The service has no track loaded yet, so only the progress is reset, while the
                // bar stays enabled and gets its listener.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the shown text only when no view is cached yet,
                    // when no text was set, or when it reads no_track. An error or now-playing
                    // text from a broadcast is therefore not overwritten.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTitle());
                    }

                    String text = "0:00";
                    // A position of -1 means the service has none, so the label shows 0:00 and the
                    // bar rests at 0. Otherwise the label and bar both take the position.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        text = TimeFormatter.format(position);
                        seekBar.setProgress(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(text);

                    // The duration is read again for the total-time label, with the same -1 rule:
                    // -1 shows 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        text = TimeFormatter.format(duration);
                    else
                        text = "0:00";

                    setTotalTimeText(text);

                    // The updater is posted only while playing. From then on it reposts itself
                    // every 1000 ms until playback stops or the seek bar is nulled.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A fresh listener replaces the previous one on each refresh. Only user drags seek
                // the service; setProgress calls from broadcasts and from the updater report
                // fromUser as false and just move the bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // The label follows the drag, but a seek is sent only while the service
                        // still holds this playlist when the drag happens.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Not connected, or the service holds another list: disable seeking and show the
                // idle state with no_track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Final step of the ringtone flow, reached once permissions are in place. It checks, in order,
     * mounted external storage, a playlist, an item at the position, a non-live item and, for
     * TYPE_RINGTONE only, telephony. Each failure shows a toast and returns. On success,
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through broadcasts.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null)
                {
                    // Live items are refused with a message naming the sound type.
                    // getRingtoneTypeName throws for anything other than the three RingtoneManager
                    // types, so ringtoneType must be one of them.
                    if (audioItem.type.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // If we do not have a Telephony service, and we are setting the default ringtone,
                    // tell the user to try something else. Setting Notifications and Alarms should be
                    // fine, so we do not check here.
                    if (!hasTelephony()
                        && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // All three values travel as extras to the started service; the folder comes
                    // from the playlist so the service can locate the track's source.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            // This branch also calls getRingtoneTypeName, so the ringtone-type precondition holds
            // even when storage is missing.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Make sure we have permission to write settings (checking for over-marshmallow)
     * @return
     */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23, so below that level writing settings
        // is treated as allowed.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            // Since this permission is for over-marshmellow only we are
            // going to return true for older devices
            return true;
        }
    }

    /**
     * First stage of the ringtone flow when write-settings access is missing. It stores the
     * request code and the track position, then asks the user to open the system write-settings
     * screen. OK launches that screen. Cancel, any other button, or dismissing the dialog clears
     * the pending pair, so a later result does nothing.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Note: User must manually accept this permission
                        // for the app in the settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app899058"));
                        // onActivityResult recognises request code 50 as the return from this
                        // screen and continues the flow from the stored pending values.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        // The positive and negative buttons share okButtonListener, which tells them apart by the
        // which argument. Back-button dismissal reaches cancelListener instead.
        showConfirmDialog(getString(R.string.write_settings_permission_request), okButtonListener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons. A caller that needs to tell them apart must switch on
        // which, as both callers here do.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second stage of the ringtone flow: WRITE_EXTERNAL_STORAGE is required. Without it, a
     * rationale dialog or the system prompt appears, and onRequestPermissionsResult continues with
     * the stored position. With it, the request code maps straight to a type. For example,
     * choosing Notification on row 4 calls this with (2, 4) and then setRingtone(4,
     * TYPE_NOTIFICATION).
     */
    private void requestRingtoneWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The rationale is shown only when the platform says the user declined before. Either
            // way, the system prompt carries the request code so the result can be routed back.
            if (shouldShowRequestPermissionRationale) {

                // Tell the user why we need it, and wait for the user's response.
                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            // pendingRequestCode is read here rather than requestCode because this
                            // callback runs later, after the user answers. The two values match
                            // unless another request started in between.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the system permission request dialog.
                                // The request code will be used in the onRequestPermissionsResult callback.
                                ActivityCompat.requestPermissions(Audio490953.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(msg, okButtonListener, cancelListener);

            }
            else
            {
                // No explanation needed - request the permission
                // The request code will be used in the onRequestPermissionsResult callback.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // We have permission, so we can set the Ringtone now.
            // Get the ringtone type from the requestCode.

            int ringtoneType = RingtoneManager.TYPE_RINGTONE;

            // Codes outside 1 to 3 set nothing, but the pending pair is still cleared below.
            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(position, ringtoneType);
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(position, ringtoneType);
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(position, ringtoneType);
                    break;

                default:
                    break;
            }
            // The flow completes synchronously here, so the pending pair is cleared at once.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Called by the system with the result of our request for external storage access.
     *
     * @param requestCode Same code we originally passed as request id
     * @param permissions Permissions that we requested
     * @param grantResults Our grant results for those permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1 to 3 mirror requestRingtoneWithPermission, and a grant uses the stored track
        // position. An empty grantResults array counts as a denial. The pending pair is cleared
        // afterwards for every code, including codes handed to the superclass.
        switch (requestCode)
        {
            case 1:
                // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingRingtoneType, ringtoneType);
                }
                break;

            case 2:
                // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingRingtoneType, ringtoneType);
                }
                break;

            case 3:
                // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingRingtoneType, ringtoneType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public final void onItemClick(final int listIndex)
    {
        // Negative indexes are ignored. playTrack also checks that the adapter has an item at the
        // index before it plays.
        if (listIndex < 0)
            return;

        playTrack(listIndex);

        String eventName = Audio490953.getEventName();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id, which is
     * how onContextItemSelected recovers both. Track info appears only when the row has an item.
     * With the flags' initial values, only track info and share are offered.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // The track-info entry is added only for a real item, because the lookup later
                // needs its URI and type.
                menu.add(ITEM_CATEGORY_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, which matches the TYPE_RINGTONE check
            // in setRingtone.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(ITEM_CATEGORY_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(ITEM_CATEGORY_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(ITEM_CATEGORY_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(ITEM_CATEGORY_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other value throws
     * IllegalArgumentException, and setRingtone depends on that contract.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId = 0;
        switch(ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on
		// Wi-Fi-only tablets, reports false.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(tm != null)
		{
			int phoneType = tm.getPhoneType();
			if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 50 is handled here, and the superclass still receives every result.
        // resultCode is ignored; the permission is read again with canWriteSettings instead. If
        // access was granted and a request is still pending, the flow continues at the
        // storage-permission stage.
        if (requestCode == 50)
        {
            // This is the write settings request.
            if (canWriteSettings())
            {
                // Settings permission granted
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    // Continue the permission request sequence
                    requestRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                // Permission not granted
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu. An id of -1 marks an
        // entry without a position and goes straight to the superclass.
        int listIndex = item.getItemId();
        if (listIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean mediaChanged = false;

        // Each handled group returns true even when its flag or a missing playlist made it do
        // nothing. Unknown groups are passed to the superclass.
        switch (item.getGroupId())
        {
            case ITEM_CATEGORY_RINGTONE:
            {
                // Write-settings access is checked first. Without it,
                // requestWriteSettingsPermission keeps code 1 and the position, and
                // onActivityResult later resumes into requestRingtoneWithPermission with them.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneWithPermission(1, listIndex);
                    }
                    else
                    {
                        Audio490953.this.requestWriteSettingsPermission(1, listIndex);
                    }
                }
                break;
            }

            case ITEM_CATEGORY_NOTIFICATION:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneWithPermission(2, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, listIndex);
                    }
                }
                break;
            }

            case ITEM_CATEGORY_ALARM:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneWithPermission(3, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, listIndex);
                    }
                }
                break;
            }

            case ITEM_CATEGORY_DOWNLOAD:
            {
                // Download the track, then play it.
                if (playlist != null)
                {
                    // This is reached only through a group id that onCreateItemContextMenu does
                    // not add, so the entry must come from elsewhere in the menu.
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLive())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // PendingIntents with equal intents and codes are shared, so distinct
                        // codes stop one download's play request from replacing another's extras.
                        int requestCode = RequestCodes.next();
                        Playlist _playlist = playlist;
                        String _trackTitle = audioItem.title;

                        // This is the play request the download carries. It names the track index,
                        // the playlist id and the playlist manager prefix, and adds the title only
                        // when it is non-empty.
                        Intent audioIntent = new Intent("com.mivorio.dev710560.app899058.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", listIndex);
                        audioIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                        if (_playlist != null)
                        {
                            audioIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_ID", _playlist.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_MANAGER_PREFIX", Audio490953_PlaylistManager.getPrefix());
                        if (_trackTitle != null && !_trackTitle.isEmpty())
                        {
                            audioIntent.putExtra("com.mivorio.dev710560.app899058.extra.TITLE", _trackTitle);
                        }
                        // A second PendingIntent, built with its own request code, loads the saved
                        // playlist file through the manager and travels inside the play request.
                        Intent plmIntent = Audio490953_PlaylistManager.createLoadIntent(this, "Audio490953_playlist.json");
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(),
                                plmIntent, 0);
                        audioIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        // The download receives this PendingIntent with autoplay on. The cache
                        // service gets it directly when bound, or through an explicit DOWNLOAD
                        // intent otherwise.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);

                        if (pendingIntent != null)
                        {
                            if (this.audioCacheService != null)
                            {
                                boolean isExternalDownload = false;
                                boolean autoplay = true;
                                this.audioCacheService.download(audioItem.uri, isExternalDownload, autoplay, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(cacheIntent);
                            }

                            String eventName = Audio490953.getEventName();
                            String category = getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            // Same eligibility as the download-and-play entry: the item must be downloadable and
            // not live. No play request is attached here.
            case ITEM_CATEGORY_DOWNLOAD_ONLY:
            {
                // Download the track without playing it.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLive())
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.downloadIfAbsent(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Needs a bound cache service, unlike the download entries, which can fall back to
            // intents. It cancels the item's download by URI.
            case ITEM_CATEGORY_CLEAR_DOWNLOAD:
            {
                // Clear download for a streamed item.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null)
                    {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case ITEM_CATEGORY_UNDOWNLOAD:
            {
                // Delete the download file.
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if(audioItem != null)
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", audioItem.uri);

                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Sets the item's cached size to 0. If the row is the track the service is on,
            // playback is first rewound with seekTo(0) and auto-start is turned off. The list is
            // redrawn only when mediaChanged is set.
            case ITEM_CATEGORY_RESET_DOWNLOAD:
            {
                // Reset the download size of the item.
                if (audioService != null && playlist != null)
                {
                    // isCurrentIndex is checked against this activity's list, and the service must
                    // hold the same logical playlist for the row to count as playing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(listIndex))
                    {
                        // The item is the one being played, so stop playing and reset playback.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getUri(listIndex), 0);
                        mediaChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUri(listIndex), 0);
                        mediaChanged = true;
                    }

                    if (mediaChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Play and resume share one path; playTrack decides whether anything actually starts.
            case ITEM_CATEGORY_PLAY:
            case ITEM_CATEGORY_RESUME:
            {
                // Play the selected track.
                playTrack(listIndex);

                String eventName = Audio490953.getEventName();
                String category = getActivityTitleForAnalytics();
                break;
            }

            // Acts only when the row is the current track of the playlist the service holds. The
            // pause is sent as a startService intent carrying the service's own action string.
            case ITEM_CATEGORY_PAUSE:
            {
                // Pause the selected track (if playing).
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(listIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // The intent targets audioService's runtime class with the action it
                        // reports, so any subclass in use receives the request.
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Same rule as pause: only the current row of the service's own playlist can be
            // stopped from its menu.
            case ITEM_CATEGORY_STOP:
            {
                // Stop the selected track (if playing)
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(listIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Stores the item and shows the loading dialog. onPrepareDialog for TRACK_INFO_LOADING
            // starts the lookup from pendingTrackItem, so the item must be set before showDialog.
            case ITEM_CATEGORY_TRACK_INFO:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if(audioItem != null)
                    {
                        pendingTrackItem = audioItem;
                        showDialog(DialogIds.TRACK_INFO_LOADING);
                    }
                }
                break;
            }

            // When the playlist or the item is missing, a toast explains it and shareText stays
            // null, so no chooser is launched.
            case ITEM_CATEGORY_SHARE:
            {
                if (shareEnabled)
                {
                    String shareText = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(listIndex);
                        if (track != null)
                        {
                            String description = describeItem(track);
                            shareText = description;
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppSettings.getAppName(this, mediaSourceId));
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    Intent intent = null;
                    if (shareText != null)
                    {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds "listening to" text. It starts from the title, adds a bracketed, comma-separated list
     * of whichever of artist, album and year are non-empty, then the URI when hasShareableUri is
     * true. An item without a title uses its URI alone. For example, title Song with artist A, no
     * album and year 1999 gives Song (A, 1999).
     */
    private String describeItem(AudioItem item)
    {
        String artist = "";
        String album = "";
        String year = "";
        String title = "";

        if (item != null)
        {
            title = item.title;

            // The artist, album, year and URI parts are added only when a title exists.
            if (title != null && title.length() > 0)
            {
                artist = item.artist;
                album = item.album;
                year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist  || hasAlbum || hasYear)
                {
                    title = title + " (";
                    // addComma records whether anything has already been written inside the
                    // brackets, so separators appear only between parts.
                    boolean addComma = false;

                    if (hasArtist)
                    {
                        addComma = true;
                        title = title + artist;
                    }

                    if (hasAlbum)
                    {
                        if (addComma)
                            title = title + ", ";
                        else
                            addComma = true;
                        title = title + album;
                    }

                    if (hasYear)
                    {
                        if (addComma)
                            title = title + ", ";
                        else
                            addComma = true;
                        title = title + year;
                    }

                    title = title + ")";
                }

                // The URI is appended after the bracketed part, separated by one space when text
                // precedes it.
                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + item.uri;
                }
            }
            else
            {
                // No title: use the URI if there is one, otherwise leave the text empty.
                title = "";
                if (item.uri != null && item.uri.length() > 0)
                {
                    title = item.uri;
                }
            }
        }

        // A null item also reaches this line, formatting listening_to with the empty title.
        String playingText = getString(R.string.listening_to, title);

        return playingText;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Each binding and registration in onStart is guarded, so a second onStart without an
        // onStop in between does not bind or register twice.
        if (!cacheBound)
        {
            // cacheBound takes bindService's result, so it becomes true as soon as the bind is
            // accepted, before the connection callback arrives.
            cacheBound = bindService(new Intent("com.mivorio.dev710560.app899058.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        streamType = PodcastPreferences.getPlayerType(this);

        // bindPending covers the gap between this request and onServiceConnected, in which
        // serviceBound is still false.
        if ( ! serviceBound && ! bindPending)
        {
            bindPending = true;

            Intent serviceIntent = new Intent("com.mivorio.dev710560.app899058.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
            // The START action and the PLAYER_TYPE extra travel with the bind intent.
            // onServiceConnected completes the setup.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Lists every AudioService action that AudioServiceReceiver handles. Because
            // CATEGORY_DEFAULT is in the filter, broadcasts with no categories or with only that
            // category match.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            // Registered for the SetRingtoneService results that setRingtone's request produces.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app899058.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            // Every playlist manager outcome, namely loaded, not loaded, saved, expanded and
            // error, reaches PlaylistManagerReceiver through this filter.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Runs with the audioService reference left from an earlier connection, if any. The new
        // connection calls refreshPlaybackUi again once it arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Mirrors onStart: both services are unbound and all three receivers are unregistered,
        // each only if it was set up.
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // An expandable list is saved on stop unless the manager reports it is already saving or
        // expanding.
        if (playlistExpandable && !Audio490953_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Any reconciliation pass still running is cancelled, and the field is cleared so a new
        // one can be created.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Set to null to cause refresh when restarted.
        titleView = null;
        // Nulling the cached views makes the next onStart and setTrackTitle look them up again.
        seekBar = null;

        // Collapses the refresh indicator and clears any request to start it later.
        stopRefreshAnimation();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stores the scroll position and current track in the activity's own preferences each time
        // the activity leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio490953_activity_title);
    }

    /**
     * Asks the playlist manager to write this playlist to Audio490953_playlist.json. The playlist
     * object itself is handed over through the static setCurrentPlaylist, because the intent
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent plmIntent = new Intent("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.action.SAVE",
                null, this, Audio490953_PlaylistManager.class);
        plmIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490953_playlist.json");

        // Must precede startService, so the manager sees this list when it handles the SAVE
        // action.
        Audio490953_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(plmIntent);
    }

    private void restoreListIndex()
    {
        // getPreferences uses this activity's private preference file, the same one saveListState
        // writes.
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

        if (sharedPrefs != null)
        {
            // With nothing saved yet, the list scrolls to row 0.
            int index = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void expandPlaylist()
    {
        // Asks the manager to expand the playlist from four resource arrays (files, titles,
        // descriptions and types) and to save the result. The answer arrives as PLAYLIST_EXPANDED,
        // or as an ERROR whose status is ERROR_EXPANDING, and either one stops the animation
        // started at the end of this method.
        Intent plmIntent = new Intent("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio490953_PlaylistManager.class);

        // The expander carries the playlist key, the expand mode, the current shuffle and repeat
        // modes, and the class-name id, but not the resource arrays, which travel as intent extras
        // instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio490953/playlist_13";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The activity class name serves as the playlist id, the same id onCreate gives the
        // non-expandable list.
        expander.playlistId = getClass().getName();

        Audio490953_PlaylistManager.setCurrentPlaylist(expander.build());

        plmIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID", R.array.Audio490953_track_files);
        plmIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio490953_track_titles);
        plmIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio490953_track_descriptions);
        plmIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio490953_track_types);

        plmIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490953_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the manager is asked to write the file once expansion
        // finishes, using the name given above.
        plmIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(plmIntent);
        // Shows the refresh progress now, or defers it until the menu exists.
        startRefreshAnimation();
    }

    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // The adapter is created on first use with this activity as click and context listener and
        // with the per-row layout. Later calls only swap the playlist in.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio490953));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll position is restored after the adapter has its data, so there are rows to
        // scroll to.
        restoreListIndex();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // A track is started only when the service is stopped, or paused on another list.
                // A track that is playing from any list, or a paused track from this list, is
                // never interrupted.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // The auto-play index is cleared even when the guard above prevented playback.
                autoPlayTrack = -1;
            }
            else
            {
                // The early return skips the needsListRefresh reset below, but needsListRefresh is
                // already false here.
                if (!needsListRefresh)
                    return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            needsListRefresh = false;
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // Compares the lists with isSamePlaylist; the service's playing, paused or stopped state
        // plays no part.
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void playTrack(int position)
    {
        // The position becomes current even when nothing is played afterwards, so the list still
        // marks it.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);
        // The adapter must return an item at the position, and a service must be connected;
        // otherwise only the current index has changed.
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                // The play request goes through startService with the service's own play action
                // and the track index.
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping titleView makes the next setTrackTitle look the view up again.
                titleView = null;

                // If the connection has been lost, the same play intent is reused to bind again.
                // Otherwise the controls are refreshed at once.
                if ( ! serviceBound)
                {
                    bindPending = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // Brings a newly loaded playlist in line with the playlist held by the audio service.
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without both a service and a new list. If the service's list is not
        // identical to this activity's list and is not the same playlist as the new one, the
        // method returns without handing anything over. Otherwise the new list takes the service's
        // state and is given to the service.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's list is identical to the current one, the current index is
                // left alone and only the player state is copied.
                if ( ! servicePlaylist.isIdenticalTo(playlist))
                {
                    if ( ! servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Keep the current track selected, if it is present in the new list.
                    int newId = servicePlaylist.getCurrentIndex();
                    // The service list's current index is kept when it points at the item the
                    // service is on. Otherwise the item is looked up in the new list, first as an
                    // item and then by URI. For example, an index of -1 with the current item at
                    // row 5 of the new list makes row 5 current.
                    if (newId == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(newId), audioService.getCurrentItem())
                        )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            newId = newPlaylist.indexOf(currentItem);
                            if (newId == -1)
                                newId = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            newId = -1;
                    }

                    // An index of -1, or one out of range for the new list, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(newId))
                        newPlaylist.setCurrentIndex(newId);
                }
                newPlaylist.playerState = audioService.getState();
            }

            // The service receives the new list even when it held no list before.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void startRefreshAnimation()
    {
        // With the menu item available, its action view is expanded as a progress indicator.
        // Without it, the request is remembered for onCreateOptionsMenu.
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // The deferred flag is cleared even when there is no menu item, so a stop cancels a
        // pending start.
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // Items not marked handled fall through to the superclass. The shuffle entries set handled
        // to false, so the superclass also sees them after the mode has changed.
        switch (item.getItemId())
        {
            // The goto_current_track item only shows a toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                handled = true;

                // The scroll position is saved first, so refreshList can restore it when the
                // expanded list arrives.
                saveListState();

                expandPlaylist();
                String eventName = Audio490953.getEventName();
                String category = getActivityTitleForAnalytics();

                break;

            case R.id.stop:
                handled = true;
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                break;

            // The service's current title and shareable URI come first. Without a track in the
            // service, a description of the playlist's current item is used, and the app name is
            // the last fallback. For example, title X with a shareable URI becomes
            // listening_to(X), a space, and then the URI.
            case R.id.share:
                {
                    handled = true;
                    String shareText = "";

                    // This branch uses the service's track whichever playlist the service holds.
                    if (audioService != null && audioService.hasTrack())
                    {
                        String nowPlayingText = audioService.getTitle();
                        if (nowPlayingText != null
                            && nowPlayingText.length() > 0
                            && ( ! nowPlayingText.equals(getString(R.string.no_track)))
                            )
                        {
                            shareText = getString(R.string.listening_to, nowPlayingText);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasShareableUri())
                        {
                            if (shareText.length() > 0)
                                shareText = shareText + " ";
                            shareText = shareText + currentItem.uri;
                        }
                    }
                    else if (playlist != null
                        && playlist.getCurrentIndex() != -1)
                    {
                        // Describe the current item in 'stopped' state
                        AudioItem audioItem = playlist.getCurrentItem();
                        // getCurrentIndex is not -1 here, so getCurrentItem is expected to return
                        // the marked item. describeItem also accepts null.
                        String description = describeItem(audioItem);
                        shareText = description;
                    }

                    // An empty result, for example a title equal to no_track with no shareable
                    // URI, falls back to naming the app.
                    if (shareText.length() == 0)
                        shareText = getString(R.string.listening_to, AppSettings.getAppName(this, mediaSourceId));

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                }
                break;

            // The three repeat entries act only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
        }

        // The superclass is consulted only when nothing above handled the item.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is delegated to the shared static helper.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is pinned to the toolbar with its icon. Otherwise it is
        // removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists. A start request recorded before the
        // menu existed is replayed here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Completes menu setup through the superclass's overload with the inflater and a false
        // flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        // Each time the menu opens, the entry matching the stored shuffle and repeat modes is
        // checked. Unknown modes show as sequential or off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int menuItemId;
                switch (shuffleMode)
                {
                    case SHUFFLE:
                        menuItemId = R.id.shuffle_mode_on;
                        break;
                    case SEQUENTIAL:
                        menuItemId = R.id.shuffle_mode_off;
                        break;
                    default:
                        menuItemId = R.id.shuffle_mode_off;
                }

                menuItem = shuffleSubMenu.findItem(menuItemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int menuItemId;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                }

                menuItem = repeatSubMenu.findItem(menuItemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED and EXPANDED both adopt the manager's current playlist and keep the shuffle
            // and repeat modes the user already has. LOADED also saves the list again and
            // refreshes the player controls. EXPANDED instead stops the refresh animation, whether
            // or not a list came back.
            if ("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced: the service counts as playing
                // this list when it has no list, or when its list is the same playlist as the old
                // one. Only then is the new list pushed to it below.
                boolean serviceIsPlayingCurrent = false;
                if (audioService != null)
                    serviceIsPlayingCurrent = (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Save the current modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the playlist is replaced, because getShuffleMode and
                // getRepeatMode may fall back to the playlist field.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result leaves the current playlist and the UI unchanged.
                Playlist savedPlaylist = Audio490953_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The new list's current index is aligned with the track the service is on
                    // before the adapter shows it.
                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The adopted list is written back to the playlist file.
                    savePlaylist();

                    // This flag is false whenever audioService is null, so the dereference below
                    // is reached only with a service.
                    if (serviceIsPlayingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Because the service may now hold the new list, the controls are refreshed,
                    // and the pause blink resumes if it is paused.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if (blinkTask != null)
                                blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // There is no usable saved file, so the list is expanded from resources instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same order as LOADED: service check, mode capture, adoption and sync, but
                // without saving or refreshing the controls.
                boolean serviceIsPlayingCurrent = false;
                if (audioService != null)
                    serviceIsPlayingCurrent = (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                // Save the current modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio490953_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceIsPlayingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs for every EXPANDED broadcast, so the indicator stops even when no playlist
                // came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do after saving the playlist.
            }
            else if ("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's outcome broadcasts; both branches take no
     * action.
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
     * Ids for the managed dialogs shown with showDialog. TRACK_INFO_LOADING starts the lookup in
     * onPrepareDialog, and TRACK_INFO shows its result.
     */
    private class DialogIds
    {
        static final int TRACK_INFO = 2;
        static final int TRACK_INFO_LOADING = 3;
    }

    private void setTrackTitle(String title)
    {
        // statusText is set even when the view is missing, so onSaveInstanceState and the title
        // comparisons still see the latest text.
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Posted on the seek bar while playing; each run moves the bar and label, then reposts itself
     * 1000 ms later. The chain ends when the service stops playing, when onStop nulls seekBar, or
     * when audioService is gone.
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
                    // A position of -1 is passed to setProgress, which clamps it to 0, and the
                    // label shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String posnStr = TimeFormatter.format(position);
                        setCurrentTimeText(posnStr);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The updater keeps running only while the service still reports playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The view is looked up lazily and cached. The blink Runnable and stopTitleBlink rely on this
     * cached reference.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The total-time view is cached the same way; onStop does not clear it.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            // Play hands this playlist to the service and starts the playlist's current index, or
            // index 0 without a playlist.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // The service receives this activity's list on every play tap, even when it
                    // held another one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);

                    String eventName = Audio490953.getEventName();
                    String category = getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
            }
            else if (viewId == R.id.prev)
            {
                // Previous and next go to the service only when it holds this playlist. Otherwise
                // they move the local current index and redraw the rows, without starting
                // playback.
                if(isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                else if(playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next)
            {
                if(isPlayingCurrentPlaylist())
                    startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
                else if(playlist != null)
                {
                    // Advancing is marked MANUAL, as a user action, for the playlist's own rules.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so one tap switches it back to
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();

                if(mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,  getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Taps cycle the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
                // with a toast for each step.
                switch(mode)
                {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to this activity's list and separately to the service's list, then updates
     * the indicator, stores the mode and shows the optional toast. Choosing SHUFFLE reshuffles
     * this activity's list first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean rebuildList = true;
                // The service list is reshuffled only when its order differs from this activity's.
                // When both fields point at the same object the orders match, so it is not
                // shuffled twice.
                if (playlist != null)
                    rebuildList = ! servicePlaylist.hasSameOrder(playlist);

                if (rebuildList)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // The stored mode is the one getShuffleMode reads back first, so it outlives the current
        // playlist.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(Audio490953.SHUFFLE_MODE_KEY, mode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Preferences win. The playlist and then the service are consulted only when getPrefs
        // returns null, and an empty preference file yields SEQUENTIAL.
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

    /**
     * Unlike shuffle, the service is set through its own setRepeatMode, and this activity's
     * playlist takes the mode directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        // The service gets the mode even when it is playing some other list.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(Audio490953.REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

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

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The single Toast is created lazily and then reused, with its text replaced on each
            // call.
            if (toast == null)
                toast = Toast.makeText(Audio490953.this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Chooses the icon by mode and tints it. ONE_TRACK and ALL_TRACKS end with primaryColor and
     * OFF ends with secondaryColor, because the final setColorFilter after the switch sets the
     * tint for all three known modes.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int colorToUse = secondaryColor;
            // An unknown mode gets the plain icon in the inactive color and returns before the
            // shared tint line.
            switch(repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorToUse = secondaryColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorToUse = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorToUse = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // This shared tint overrides the colorPrimary filter applied in the ALL_TRACKS case.
            indicator.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
         }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int colorToUse = secondaryColor;

            // SHUFFLE keeps whatever icon is already set and changes only the tint.
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorToUse = secondaryColor;
                    break;

                case SHUFFLE:
                    colorToUse = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            {
                indicator.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A color of 0xFFFFFFFF, which onCreate passes, means "use the theme". If the toolbar theme
     * attribute resolves, primaryColor becomes that theme's active color. Otherwise the field
     * keeps its earlier value. Any other color is used as given. The results tint the player
     * controls and labels.
     */
    private void applyToolbarTheme(int primaryColor)
    {
        // Figure out the theme and adjust colors
        if (primaryColor == 0xFFFFFFFF)
        {
            // The parameter shadows the field, so the theme color is written to both.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }
        // secondaryColor starts equal to primaryColor and is replaced by the theme's inactive
        // color only when the theme attribute resolves.
        secondaryColor = this.primaryColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.primaryColor);
        }
		
        ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
        ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.primaryColor);
		}
		
        TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(this.primaryColor);
		}
		
        ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
        ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(this.primaryColor);
		}		
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The default name applies when nothing is stored. valueOf throws
            // IllegalArgumentException if the stored text is not a ShuffleMode name.
            String enumName = prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(enumName);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // OFF is the default when nothing is stored. The same valueOf rule applies to unknown
            // names.
            String enumName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(enumName);
        }
        return repeatMode;
    }

    /**
     * Shuffle and repeat modes live in this named preference file, shared by every instance of the
     * activity. The scroll position and track instead go to getPreferences, which is specific to
     * the activity class.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev710560.app899058.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * The shuffle mode is stored under the PLAYLIST_MODE key. Changing either key string loses
     * previously saved modes.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount or any other state returns false, and
     * setRingtone then refuses.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean shouldShowRequestPermissionRationale = false;
        String state = Environment.getExternalStorageState();
        if (    Environment.MEDIA_MOUNTED.equals(state)
                )
        {
            shouldShowRequestPermissionRationale = true;
        }
        return shouldShowRequestPermissionRationale;
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when playing and when the service
     * holds this playlist, so playback of another list shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean needToggle = isPlaying && isPlayingCurrentPlaylist();

        // The buttons are looked up lazily and cached, like the time labels.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility(needToggle ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility(needToggle ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Runs only for expandable lists. A stored EXPANDED status expands again, and SAVED
        // reloads the file with a 24-hour limit, 86,400,000 ms. Any other status does nothing.
        if(playlistExpandable)
        {
            // The ad refresh is part of the same expandable-only branch.
            AdManager.refresh();

            PlaylistStatus status = Audio490953_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                startPlaylistLoad(24*60*60*1000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
            // Marks that a configuration change is retaining the instance; onPause clears the
            // mark.
            retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the pending lookup item, the bad-stream URI, the refresh
     * flags and the title text. onCreate reads the same keys back, so the key strings must match
     * there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only when a lookup is pending. onCreate then treats the dialog as
        // active.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the dialog is shown. Otherwise no
        // TrackInfoScrollY key is written, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            // Get the current position so it restored correctly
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

        // These flags let a restarted activity resume a running refresh animation and keep the
        // refresh item.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Builds the two managed dialogs; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch(id)
        {
            case DialogIds.TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both ways of closing the dialog clear showingTrackInfo, so it is not
                            // treated as open after rotation.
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
            }
            // Indeterminate progress dialog for the lookup. Back cancels it.
            case DialogIds.TRACK_INFO_LOADING:
            {
                ProgressDialog progressDlg = new ProgressDialog(this);
                result = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling with a running lookup stops it and removes the dialog, so the
                        // next showDialog builds a fresh one. Without a running task, the cancel
                        // leaves pendingTrackItem set.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingTrackItem = null;

                            removeDialog(DialogIds.TRACK_INFO_LOADING);
                        }
                    }
                });
                break;
            }
            default:
            {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    /**
     * TRACK_INFO fills the view from the trackInfo fields. TRACK_INFO_LOADING starts the lookup
     * for pendingTrackItem: live items go to FetchArtInfoTask, assets to AssetInfoTask and other
     * items to StreamInfoTask. Managed dialogs are prepared again when the activity is recreated,
     * so a restored pending item restarts its lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DialogIds.TRACK_INFO:
            {
                // Filling happens only while showingTrackInfo is set and the view exists.
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or missing title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // The artist, album, year, station and description sections each follow the
                    // same rule: non-empty text shows heading, line and text, and anything else
                    // hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted Runnable, so it runs
                            // after the new text has been laid out and the content is tall enough
                            // to scroll.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                final ScrollView scrollView2 = scrollView;
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView2.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DialogIds.TRACK_INFO_LOADING:
            {
                // The item is captured in a final local so the callbacks below refer to the item
                // the lookup started with.
                final AudioItem item = pendingTrackItem;
                if(item != null)
                {
                    if (item.type.isLive())
                    {
                        // Streams whose metadata could not be read last time are not queried again.
                        if (isDifferentFromLastBad(item.uri))
                        {
                            // Live stream: station info is fetched by URI. A successful result
                            // goes to showTrackInfoPending, which removes the loading dialog and
                            // opens TRACK_INFO.
                            pendingTrackItem = item;
                            FetchArtInfoTask.DownloadListener2 shoutcastListener = new FetchArtInfoTask.DownloadListener2() {
                                @Override
                                public void onInfoLoaded(ShoutcastInfo info) {
                                    showTrackInfoPending(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only these two error codes mark the URI as bad. The callback
                                    // makes no dialog changes for any error code.
                                    if (code == FetchArtInfoTask.ERROR_UNPARSABLE || code == FetchArtInfoTask.ERROR_NOT_A_STATION) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            // The task is stored in metadataTask, so cancelling the loading dialog
                            // or destroying the activity cancels it.
                            FetchArtInfoTask shoutcastTask = new FetchArtInfoTask(shoutcastListener);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // A stream that failed before is not queried again; the dialog opens
                            // at once with only the title and description.
                            showTrackInfoPending(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        // Non-live items: metadata comes from the asset file or from the stream
                        // URI and arrives in this callback.
                        pendingTrackItem = item;
                        TrackInfoCallback metadataListener = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfoLoaded(AudioInfo info)
                            {
                                // A null result leaves every metadata field null, and the dialog
                                // then shows the item's own title and hides the other sections.
                                final String title = info == null ? null : info.title;
                                final String artist = info == null ? null : info.artist;
                                final String album = info == null ? null : info.album;
                                final String year = info == null ? null : info.year;
                                // The task state is cleared before the dialog work is posted.
                                metadataTask = null;
                                pendingTrackItem = null;

                                // Dialog and field updates are posted through the handler, so they
                                // run on the main thread.
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DialogIds.TRACK_INFO_LOADING);

                                            // An empty metadata title falls back to the item
                                            // title. The station section is blanked, and the
                                            // description comes from the item.
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(DialogIds.TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are read through a file descriptor from the asset manager. Other
                        // items are fetched by URI.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                            metadataTask = assetTask;

                            try
                            {
                                String fileName = item.uri;

                                // The asset path is folder/uri when the playlist has a non-empty
                                // folder. For example, folder music and uri a.mp3 give
                                // music/a.mp3.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;

                                // openFd throws IOException for a missing asset or for one stored
                                // compressed, which leads to the fallback below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            }
                            catch (IOException ioe)
                            {
                                // On failure, the dialog still opens with the item's title and
                                // description.
                                ioe.printStackTrace();

                                metadataTask = null;

                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    final AudioItem fItem = item;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DialogIds.TRACK_INFO_LOADING);
                                            showTrackInfo(fItem, ShoutcastInfo.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DialogIds.TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // The URI string is the task's only input.
                            StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // Nothing to look up: both dialogs are removed on the main thread.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DialogIds.TRACK_INFO_LOADING);
                                removeDialog(DialogIds.TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Fills the dialog fields from the item and the optional station info. Station info that is
     * not the shared ShoutcastInfo.empty() instance adds the current song under the title and a
     * five-line block with status, listeners, peak, maximum and bitrate. Artist, album and year
     * are always cleared, so those sections stay hidden.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcasts)
    {
        String rowSeparator = System.getProperty("line.separator");
        String description = "";
        // ShoutcastInfo.empty() is compared by reference, so only that exact instance counts as no
        // station info.
        if (shoutcasts != null && shoutcasts != ShoutcastInfo.empty())
        {
            if (shoutcasts.getSongTitle().length() > 0)
                description = rowSeparator + shoutcasts.getSongTitle();

            // description already begins with a separator, so a song leaves an empty line between
            // item title and song: title A with song B shows A, a blank line, then B.
            if (description.length() > 0)
                trackInfoTitle = item.title + rowSeparator + description;
            else 
                trackInfoTitle = item.title;

            // A non-zero online value selects the online text; zero selects offline.
            String status = getString(shoutcasts.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);

            String listeners = getString(R.string.metadata_current_listeners,
                    shoutcasts.currentListeners, shoutcasts.uniqueListeners);

            String peakListeners = getString(R.string.metadata_peak_listeners,
                    shoutcasts.peakListeners);

            String maxListeners = getString(R.string.metadata_max_listeners,
                    shoutcasts.maxListeners);

            String bitrate = getString(R.string.metadata_bitrate,
                    shoutcasts.bitrate);

            // The five status lines are joined with the system line separator.
            StringBuilder str = new StringBuilder();
            str.append(status)
                    .append(rowSeparator)
                    .append(listeners)
                    .append(rowSeparator)
                    .append(peakListeners)
                    .append(rowSeparator)
                    .append(maxListeners)
                    .append(rowSeparator)
                    .append(bitrate);

            trackInfoShoutcast = str.toString();
        }
        else
        {
            // Without station info, the title is the item's alone and the station section is
            // blanked.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // These sections are blanked so the dialog shows only title, station info and description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a successful station lookup. The task state is cleared at once, and the dialog switch
     * is posted to the main thread.
     */
    private void showTrackInfoPending(AudioItem item, ShoutcastInfo shoutcasts)
    {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            final AudioItem fItem = item;
            final ShoutcastInfo shoutcastInfoDefault = shoutcasts;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removes the loading dialog before TRACK_INFO is shown, so the two never
                    // appear together.
                    removeDialog(DialogIds.TRACK_INFO_LOADING);
                    showTrackInfo(fItem, shoutcastInfoDefault);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DialogIds.TRACK_INFO);

                    // The URI is checked against the last bad stream once more after the dialog is
                    // shown.
                    isDifferentFromLastBad(fItem.uri);
                }
            });
        }
    }

    /**
     * A null URI never counts as different, so a live item without a URI is never queried.
     */
    private boolean isDifferentFromLastBad(String html)
    {
        return (html != null && (!html.equals(lastBadHtml)));
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio" + "_event").toLowerCase();

    }

    /**
     * Group ids for context-menu entries. onCreateItemContextMenu and onContextItemSelected must
     * agree on them, and because unknown groups are passed to the superclass, its own group ids
     * must not overlap these.
     */
    private static final int ITEM_CATEGORY_RINGTONE = 1;
    private static final int ITEM_CATEGORY_NOTIFICATION = 2;
    private static final int ITEM_CATEGORY_ALARM = 3;
    private static final int ITEM_CATEGORY_SHARE = 4;
    private static final int ITEM_CATEGORY_TRACK_INFO = 6;
    private static final int ITEM_CATEGORY_DOWNLOAD = 11;
    private static final int ITEM_CATEGORY_DOWNLOAD_ONLY = 12;
    private static final int ITEM_CATEGORY_CLEAR_DOWNLOAD = 13;
    private static final int ITEM_CATEGORY_PLAY = 14;
    private static final int ITEM_CATEGORY_RESUME = 15;
    private static final int ITEM_CATEGORY_PAUSE = 16;
    private static final int ITEM_CATEGORY_STOP = 17;
    private static final int ITEM_CATEGORY_RESET_DOWNLOAD = 18;
    private static final int ITEM_CATEGORY_UNDOWNLOAD = 19;
    /**
     * Reported by getActivityTypeForAnalytics.
     */
    private static final String ACTIVITY_TYPE = "Audio";

    /**
     * The names come from a resource array, so they can change without touching this class.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int toolbarColor)
    {
        // A vibrant color other than 0xFFFFFFFF becomes the background of the player controls. The
        // toolbar color always goes to applyToolbarTheme, where 0xFFFFFFFF selects the theme
        // color.
        if (vibrantColor != 0xFFFFFFFF)
        {
            toolbarSwatchColor = vibrantColor;

            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null)
            {
                playerLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarTheme(toolbarColor);
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and the
     * player. Pinned items lose their flag when their file is gone, downloaded items gain the flag
     * or drop to NONE, queued items start downloading when online, and PLAYING or STREAMING marks
     * become STOPPED for tracks that are not current. It returns true when anything changed, so
     * onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * All state is read through this reference, so it must be assigned before execute.
         */
        Audio490953 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            // Without a playlist or a cache service the pass changes nothing and returns false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // When allowCache is false, every fileExists test below is false without touching
                // the disk. allowQueue gates starting queued downloads.
                boolean allowCache = ConnectionState.isWifi();
                boolean allowQueue = ConnectionState.isOnline();
                String userUri;

                // Two passes: one with a service, which also tracks the current item, and one
                // without, which only fixes file flags.
                if (activity.audioService != null)
                {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    boolean sameItem = false;
                    if (isSamePlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // For another playlist, a placeholder item stands in for the current one,
                        // so sameItem is not taken from a track in a different list.
                        currentItem = AudioItem.empty();
                    }

                    int listSize = activity.playlist.size();
                    // The loop checks isCancelled before each item, so onStop's cancel ends the
                    // pass between items.
                    for (int i = 0; i < listSize && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            userUri = item.uri;
                            // sameItem marks the row the service is on, and it drives both the
                            // STOPPED rule and the state updates below.
                            sameItem = item.isSameAs(currentItem);

                            // If we have item in cache, make sure it is flagged appropriately
                            if (activity.audioCacheService.isTracked(userUri))
                            {
                                // getItem is dereferenced without a check, relying on isTracked
                                // having just returned true.
                                CacheItem cacheItem = activity.audioCacheService.getItem(userUri);
                                // A pinned item whose file cannot be confirmed loses its flag. A
                                // downloaded, unpinned item gains the flag if the file exists, and
                                // otherwise returns to NONE.
                                if (cacheItem.pinned)
                                {
                                    // If file does not exist, remove flag
                                    boolean fileExists = (allowCache && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(userUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // If file exists, set flag
                                    boolean fileExists = (allowCache && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (fileExists)
                                        activity.audioCacheService.setItemFlag(userUri, true);
                                    else
                                        // If file does not exist, clear state
                                        activity.audioCacheService.setItemState(userUri, CacheItem.CacheState.NONE);
                                    result = true;
                                }

                                // The state was read before the updates above, so a DOWNLOADED
                                // item reset to NONE in this iteration is still compared as
                                // DOWNLOADED here.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download starts only when online, and only for
                                // downloadable, non-live items.
                                if (allowQueue && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Start the queued download.
                                    if (item.isDownloadable() && !item.type.isLive())
                                        activity.audioCacheService.downloadIfAbsent(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && !(isSamePlaylist && sameItem))
                                {
                                    // If list has changed or item is not playing, set the state to "not playing"
                                    activity.audioCacheService.setItemState(userUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // If the playing item status has changed, make sure the cache item reflects it
                            if (isSamePlaylist && sameItem)
                            {
                                // The current row's cache state follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A stopped player
                                // leaves it unchanged.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(userUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(userUri, CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(userUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                // No service
                else
                {
                    // Set all cache states appropriately
                    int listSize = activity.playlist.size();
                    // Without a service, only file flags are fixed. The continue statements skip
                    // rows where nothing changed, so result stays false for them.
                    for (int i = 0; i < listSize && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            userUri = item.uri;

                            if (activity.audioCacheService.isTracked(userUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(userUri);

                                if (cacheItem.pinned)
                                {
                                    // If file does not exist, remove flag
                                    boolean fileExists = (allowCache && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    // A pinned item whose file is present needs no change.
                                    if (fileExists)
                                        continue;
                                    activity.audioCacheService.setItemFlag(userUri, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // If file exists, set flag
                                    boolean fileExists = (allowCache && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (fileExists)
                                        activity.audioCacheService.setItemFlag(userUri, true);
                                    else
                                        // If file does not exist, clear state
                                        activity.audioCacheService.setItemState(userUri, CacheItem.CacheState.NONE);
                                }
                                else continue;

                                // This line is reached only when a flag or state was written for
                                // this row.
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The Boolean result becomes onPostExecute's argument.
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onPostExecute(Object object)
        {
            Boolean result = (Boolean) object;
            // A cancelled task, or one that changed nothing, does not redraw.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age. The
     * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand
     * from resources. onCreate passes 0 while a track-info dialog is being restored.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent plmIntent = new Intent("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.action.LOAD",
                null, this, Audio490953_PlaylistManager.class);
        plmIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490953_playlist.json");
        // The age limit is in milliseconds. onRestart and a fresh onCreate pass 86,400,000, which
        // is 24 hours.
        plmIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(plmIntent);
    }

    /**
     * Saves the first fully visible row for restoreListIndex, together with the playlist's player
     * state and current track.
     */
    private void saveListState()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            if(listIndex == -1)
                listIndex = 0;

            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

            if(sharedPrefs != null)
            {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

                if(prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listIndex);

                    if(playlist != null)
                    {
                        // The player state is stored by enum name, next to the current index.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Order matters here. The broadcast manager is fetched before onStart can register receivers,
     * the player-controls stub is inflated before its buttons are looked up, and the saved state
     * is read before the load path is chosen. A non-expandable list is built synchronously from
     * resources. An expandable list starts a file load, and if the manager is already loading,
     * only the flags and the progress indicator are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio490953_activity_title);

        ViewStub audioPlayerStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioPlayerStub != null)
        {
            audioPlayerStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep their own root id rather than taking
            // a new one.
            audioPlayerStub.setInflatedId(-1);

            // If inflation yields no view, the stub is hidden.
            View audioPlayerView = audioPlayerStub.inflate();
            if (audioPlayerView == null)
                audioPlayerStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        final ImageButton fNextButton = (ImageButton) findViewById(R.id.next);
        if (fNextButton != null)
            fNextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recyclerView is used without a null check here and elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // This local shadows the field. It becomes true when the dialog was showing or a lookup
        // was pending, and the load below uses it.
        boolean showingTrackInfo = false;

        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A parcelled pending item means the lookup must resume, so it is treated like an open
            // dialog.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown immediately, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // The refresh flags come back with the state, so a running expansion keeps its
            // indicator and refresh item.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            showingTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // The auto-play index is read only on a fresh start, so rotation does not restart a
            // track.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // No list refresh is pending on creation; only an explicit auto-play index can start a
        // track.
        needsListRefresh = false;


        // When the manager is already loading, the load path is skipped, and the manager's
        // broadcast delivers the list later.
        if (!Audio490953_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio490953_track_types, R.array.Audio490953_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // The age limit is 0 when a dialog or lookup is being restored, and 86,400,000 ms
                // otherwise.
                long maxAge = !this.showingTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000 : 0; // 24 hours max age
                startPlaylistLoad(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio490953/playlist_13";
                // The non-expandable list takes its tracks directly from the four resource arrays,
                // with the same key and id that expandPlaylist uses.
                Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio490953_track_files,
                        R.array.Audio490953_track_titles, R.array.Audio490953_track_descriptions,
                        R.array.Audio490953_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();

                // The list exists before the first refreshList. A pending auto-play still waits
                // for the service, because refreshList needs audioService.
                playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            // Figure out whether we are playlist expandable.
            if (savedInstanceState == null)
            {
                // On a fresh start the expandability flag is worked out again, since no saved
                // state supplies it.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio490953_track_types, R.array.Audio490953_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is in the middle of an expansion, the refresh indicator is shown.
            if (Audio490953_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // 0xFFFFFFFF makes applyToolbarTheme take its colors from the toolbar theme.
        int toolbarColor = 0xFFFFFFFF;

        applyToolbarTheme(toolbarColor);

    }

    @Override
    public void onDestroy()
    {
        // The lookup is cancelled and the pending item dropped before the superclass tears the
        // activity down.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        // The blink is stopped directly, since the label view may no longer be shown.
        blinkTask.stop();
        // audioService is nulled so that posted work and later broadcasts find no service.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Static listener that routes station info for one item to the owner's showTrackInfoPending.
     * It records the URI as bad on unparsable or not-a-station errors.
     */
    static final class TrackInfoDownloadListener implements FetchArtInfoTask.DownloadListener2 {
    	final Audio490953 owner;
    	final AudioItem item;

    	TrackInfoDownloadListener(Audio490953 activity, AudioItem item) {
    		super();
    		this.owner = activity;
    		this.item = item;
    	}

    	/**
    	 * Success hands the item and the info to the owner, which posts the dialog switch to its
    	 * handler.
    	 */
    	public final void onInfoLoaded(ShoutcastInfo info) {
    		this.owner.showTrackInfoPending(this.item, info);
    	}

    	/**
    	 * Other error codes leave lastBadHtml unchanged.
    	 */
    	public final void onError(String html, int errorCode) {
    		if (errorCode == FetchArtInfoTask.ERROR_NOT_A_STATION || errorCode == FetchArtInfoTask.ERROR_UNPARSABLE) {
    			this.owner.lastBadHtml = html;
    		}
    	}
    }

    /**
     * Applies file metadata to the owner directly, without the handler, so it must be called on
     * the main thread. The title always comes from the item. A null result clears artist, album
     * and year.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
    	final Audio490953 owner;
        final AudioItem item;

    	TrackInfoLoadedCallback(Audio490953 activity, AudioItem item) {
    		this.owner = activity;
    		this.item = item;
    	}

    	public final void onTrackInfoLoaded(AudioInfo track) {
    		this.owner.removeDialog(DialogIds.TRACK_INFO_LOADING);
    		this.owner.metadataTask = null;
    		this.owner.trackInfoTitle = this.item.title;
    		// A null result blanks artist, album and year, which hides those sections in the
    		// dialog.
    		if (track != null){
    			this.owner.trackInfoArtist = track.artist;
    			this.owner.trackInfoAlbum = track.album;
    			this.owner.trackInfoYear = track.year;
    		} else {
    			this.owner.trackInfoArtist = "";
    			this.owner.trackInfoAlbum = "";
    			this.owner.trackInfoYear = "";
    		}
    		this.owner.trackInfoShoutcast = "";
    		this.owner.trackInfoDescription = this.item.description;
    		this.owner.trackInfoScrollY = 0;
    		this.owner.showingTrackInfo = true;
    		this.owner.pendingTrackItem = null;
    		this.owner.showDialog(DialogIds.TRACK_INFO);
    	}
    }
}
