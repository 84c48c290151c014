/*
 * Shows a playlist of audio tracks in a RecyclerView under a playback control bar, and drives a
 * bound AudioService for playback and an AudioCacheService for downloads. The playlist is either
 * built at once from resource arrays or obtained from Audio490941_PlaylistManager. The activity
 * sends that manager LOAD, EXPAND and SAVE intents, and PlaylistManagerReceiver handles the local
 * broadcasts that come back. AudioServiceReceiver copies player state, position and now-playing
 * text into the seek bar, time labels, title and play/pause buttons. Both services are bound in
 * onStart, and in onStop they are unbound and the receivers unregistered, so audioService and
 * cacheService can be null at almost any point and most paths check for that. Shuffle and repeat
 * modes are kept in a SharedPreferences file and read back each time they are needed.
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

public class Audio490941 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * True when Playlist.isExpandable reports that the track resource arrays need expanding. In
     * that case the playlist comes from the playlist manager through load or expand, and it is
     * saved again in onStop and refreshed in onRestart. The value is kept in the saved instance
     * state under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * audioBound is true from onServiceConnected until unbind or disconnect. audioBinding is set
     * as soon as a bind is requested, so that onStart does not issue a second bind while the first
     * is pending. The three sound flags decide whether ringtone, notification and alarm entries
     * are offered and acted on. shareAllowed gates the share context entry, and shareAsAction
     * decides whether the share option shows as a toolbar icon or is removed.
     */
    private boolean audioBound = false, audioBinding = false, ringtoneAllowed = false, notificationAllowed = false,
            alarmAllowed = false, shareAllowed = true, shareAsAction = true;

    /**
     * Looked up in onCreate from the audio_main layout. Many later paths call
     * recyclerView.getAdapter() without a null check, so it must be assigned before any playlist
     * or player event arrives.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * Filled from the binder in audioConnection.onServiceConnected and set to null only in
     * onDestroy. Every use is guarded because broadcasts, clicks and menu actions can arrive
     * before binding completes.
     */
    private AudioService audioService;
    /**
     * Filled in cacheConnection.onServiceConnected. When it is null, the cache actions fall back
     * to starting AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService cacheService;

    /**
     * The trackInfo fields hold the contents of the track information dialog (id 2).
     * onPrepareDialog reads them to fill the view, and onSaveInstanceState and onCreate carry them
     * across recreation so the dialog can be shown again with the same text.
     */
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState and reapplied through a posted scrollTo when the dialog is prepared, and
     * reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState, which
     * both check it for null because the dialog may never have been created.
     */
    private View trackInfoView;
    /**
     * URI of the last live stream whose info lookup ended with ERROR_UNPARSABLE or
     * ERROR_NOT_A_STATION. isNewBadHtml compares against it so that the same failing lookup is not
     * started again. It is volatile because it is written from the lookup task's error callback
     * and read from the dialog code.
     */
    volatile String lastBadHtml;
    /**
     * Track whose information is being fetched. It is set before showDialog(3) and read by
     * onPrepareDialog(3) to start the lookup. It is cleared when the result arrives, on cancel and
     * in onDestroy, and is saved under "GettingTrackInfo" so a recreated activity knows a lookup
     * was in progress.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup (FetchArtInfoTask, AssetInfoTask or StreamInfoTask). It is kept so
     * that cancelling the progress dialog or destroying the activity can call cancel(true) on it.
     */
    LoadTask trackInfoTask;
    /**
     * Created when the activity instance is constructed, so it posts to that thread's looper. The
     * lookup callbacks use it to touch dialogs and fields.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Playlist shown in the list. It is replaced by manager broadcasts and may be swapped for the
     * service's own instance in onServiceConnected, so later code must not hold on to an older
     * reference.
     */
    private Playlist currentPlaylist;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoad cacheStateListener;
    /**
     * Holds the result of bindService in onStart, so a failed bind leaves it false and onStop
     * skips unbinding.
     */
    private boolean cacheBound;
    /**
     * When true and both playlist and service are available, refreshAdapter or onServiceConnected
     * starts track 0. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start only.
     * -1 means none. It is consumed, and reset to -1, by whichever of refreshAdapter or
     * onServiceConnected first has both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;
    private TextView timeTotalView;
    private SeekBar seekBar;
    /**
     * Last text written to the track title view. It is stored even when the view is missing, is
     * saved under "StatusText", and is compared against the no_track string to decide whether a
     * new title may replace it.
     */
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh menu item whose action view is expanded to show progress. It is null until the
     * options menu is created, or when the menu has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * progressPending records that refresh progress was requested while refreshItem was still
     * null, so that onCreateOptionsMenu can expand it later. refreshNeeded decides whether the
     * refresh item is kept in the menu at all.
     */
    private boolean progressPending, refreshNeeded;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private int toolbarColor;
    /**
     * Used to register and unregister the three receivers. All player, ringtone and playlist
     * events arrive as local broadcasts through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * step. They survive the trip to the system write-settings screen and the runtime permission
     * prompt. -1 in either means nothing is pending.
     */
    private int pendingSoundType = -1, pendingTrackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Single Toast reused by showToast, so a new shuffle or repeat message replaces the text of
     * the one on screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. applyToolbarColors replaces both from the theme or
     * the toolbar swatch, and the shuffle and repeat indicators read them.
     */
    private int activeColor = -536870913, inactiveColor = -536870913;
    /**
     * Toggled on every blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();

    private static boolean toolbarEnabled = true;

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

    /**
     * The parent class names come from the activity_000_classes string array resource.
     */
    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Delegates to the shared helper with the key "material".
     */
    @Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

    /**
     * Lower-cases "Audio" and appends a suffix, so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title string resource is also the toolbar title set in onCreate.
        return getString(R.string.Audio490941_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Passed to AppSettings.getAppName when building the fallback share text.
     */
    int settingsIndex = -1;

    /**
     * Builds the share sentence for a track. With a title it gives "title (artist, album, year)",
     * leaving out missing parts; for example title "Song", no artist, album "Alb", year "1999"
     * gives "Song (Alb, 1999)". A title with none of the three gives just "Song". Without a title
     * it falls back to the URI. A null track or an empty title and URI leave the description
     * empty. The result is always passed through the listening_to format string.
     */
    private String describeTrack(AudioItem track) {
        String description = "";

        if (track != null) {
            String title = track.title; // must have a title

            if (title != null && title.length() > 0) {

                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of artist, album or year is
                // present, so a title alone never gets "()" appended.
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;

                        if (hasAlbum) {
                            description += ", " + album;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) { // prefer Album over Year
                        description += album;

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) { // Only show year if that's all we have
                        description += year;
                    }

                    description += ")";
                } else { // no artist, album or year
                    description = title;
                }

                // The URI is appended, separated by one space, only for tracks whose URI counts as
                // shareable. So "Song (Alb, 1999)" becomes "Song (Alb, 1999) " followed by the
                // URI.
                if (track.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            } else { // no title, just use URI
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    description = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    @Override
	public final void onItemClick(int position) {
		// Negative positions, which the adapter may report for rows no longer bound, are ignored.
		if (position >= 0) {
            playTrack(position);

            getEventName();

			getActivityTitleForAnalytics();
		}
	}

    @Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id to name the action and its item id to carry the playlist
        // position; onContextItemSelected decodes both. Nothing is added for an index the playlist
        // rejects.
        AudioItem selected = null;
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            selected = currentPlaylist.getItem(position);
            // The track info entry (group 6) is added only when the row resolves to an item.
            // Without one the menu just gets a generic header.
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, so devices reporting PHONE_TYPE_NONE never
            // offer it.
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position stored by onCreateItemContextMenu. An id of -1 does
        // not belong to this activity's track menus and goes to super.
        int id = item.getItemId();
        if (id != -1) {
            // groups 1-3 also serve as the permission request codes
            switch (item.getGroupId()) {
                // Sound entries need two permissions in turn. If the app may already write system
                // settings, the storage permission step starts at once; otherwise the
                // write-settings screen is requested first, and onActivityResult resumes the
                // chain.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                // Shares a text/plain ACTION_SEND built from describeTrack. If the text is empty
                // it falls back to "listening to" plus the app name. A missing playlist or item
                // shows an error toast instead and starts nothing.
                case 4:
                    if (shareAllowed) {
                        String sharedText;
                        Intent sendIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem selected = currentPlaylist.getItem(id);
                            if (selected != null) {
                                sharedText = describeTrack(selected);
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to,
                                            AppSettings.getAppName(this, settingsIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Order matters here. pendingTrack must be set before showDialog(3), because
                // onPrepareDialog(3) reads it to start the lookup, and with it null that step only
                // dismisses the progress dialog.
                case 6: {
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(id);
                        if (track != null) {
                            pendingTrack = track;
                            showDialog(3); // show Information Task Progress dialog
                        }
                    }
                    break;
                }

                // Download-then-play. A PLAY intent for AudioService carries the track index,
                // player type 0, playlist id, manager prefix and optional title. It also carries a
                // PendingIntent that reloads "Audio490941_playlist.json" through the manager. The
                // whole PLAY intent is wrapped as a PendingIntent for the cache service to fire
                // after the download. Two RequestCodes.next() values keep the two PendingIntents
                // apart.
                case 11: {
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(id);
                        if (track != null && track.isDownloadable() && !track.type.isLive()) { // it's cacheable, start it playing
                            int requestCode = RequestCodes.next();
                            Playlist playlist = currentPlaylist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.mivorio.dev710560.app899058.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio490941_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev710560.app899058.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio490941_PlaylistManager.createLoadIntent(this,
                                    "Audio490941_playlist.json");
                            playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // A bound cache service receives the download directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the same pending play intent
                            // starts the service, and that service then plays the track itself.
                            if (pendingPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, true, pendingPlayIntent);
                                } else { // let the cache service start and play it
                                    Intent downloadIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(downloadIntent);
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

                // Download only. It goes through the same bound-or-start choice as group 11, with
                // AUTOPLAY false and no play intent. When bound, downloadIfAbsent is used, so a
                // track already in the cache is not fetched again.
                case 12: {
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(id);
                        if (track != null && track.isDownloadable() && !track.type.isLive()) { // it's cacheable, let's go!
                            Intent cacheIntent;
                            if (cacheService == null) {
                                cacheIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                cacheService.downloadIfAbsent(track.uri);
                            }
                        }
                    }
                    break;
                }

                // Cancelling a download needs a bound cache service. When unbound the selection is
                // consumed but does nothing.
                case 13: {
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem track = currentPlaylist.getItem(id);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }

                case 14: // Play
                case 15: // Play (as action)
                    playTrack(id);

                    getEventName();

                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service is on this same playlist and the chosen
                // row is its current index, so they cannot interrupt a track from another
                // playlist. startIndex is set to 0 and auto-start turned off before the action
                // intent is sent.
                case 16: // Pause
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // Stop playback
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;

                // Clearing the cache needs a bound audio service even for a track that is not
                // playing. A playing track is also rewound to 0 before its recorded cache size is
                // set to 0. For any other track only the size is reset, and only when the cache
                // service is bound. Rows are redrawn only if something was changed.
                case 18: // clear cache
                    if (audioService != null && currentPlaylist != null) {
                        boolean changed = false;
                        boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(id);

                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            // Rewind playback
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(currentPlaylist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(currentPlaylist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            // Update track row
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy, either through the bound service or by starting
                // AudioCacheService with a DELETE intent carrying the URI.
                case 19: { // delete
                    if (currentPlaylist != null) {
                        AudioItem track = currentPlaylist.getItem(id);
                        if (track != null) {
                            Intent cacheIntent;
                            if (cacheService == null) {
                                cacheIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", track.uri);
                                startService(cacheIntent);
                            } else {
                                cacheService.deleteItem(track.uri);
                            }
                        }
                    }
                    break;
                }

                // Groups not listed here, including those of other menus, are passed to super.
                // Every listed group returns true even when its own checks led it to do nothing.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The ViewStub is inflated before any control lookup, because play, pause, prev, next,
		// shuffle and repeat live in the music_controls layout it brings in.
		// setInflatedId(View.NO_ID) lets the inflated root keep its own id, so
		// findViewById(R.id.music_controls) still finds it in onToolbarSwatchReady.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set title for the toolbar
        setToolbarTitle(R.string.Audio490941_activity_title);

        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlView = viewStub.inflate();
            if (controlView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them on every state change. prev, next, shuffle and repeat are looked up only here, just
        // to attach the click listener.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

		// A fixed-size RecyclerView with a vertical LinearLayoutManager. The manager is kept in a
		// field so that saveListPosition and restoreListPosition can read and set the first
		// visible row.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// foundState becomes true when the info dialog was showing or a lookup was pending at
		// recreation. Further down, it makes loadPlaylist pass a max age of 0 instead of one day.
		boolean foundState = false;
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            foundState = trackInfoShowing;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState, or the
            // remembered failing stream is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                foundState = true;
            }

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title text is restored and written to the view at once, so the control bar shows
            // the same track text as before rotation.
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
            // The auto-play extra is read only on a fresh start, so a rotation or other recreation
            // does not start the same track again.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
		// If the manager is idle, the playlist is obtained now. An expandable playlist is loaded
		// from its JSON file with a max age of 86400000 ms (one day), or 0 when dialog state was
		// restored. A non-expandable one is built directly from the four resource arrays, using
		// the current shuffle and repeat modes and the class name as playlist id, and bound to the
		// adapter.
		if (!Audio490941_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio490941_track_types, R.array.Audio490941_track_files);
			if (playlistExpandable) {
				refreshNeeded = true; // expandable means should refresh
				loadPlaylist(!trackInfoShowing && !foundState ? 86400000L : 0L);
			} else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio490941/playlist_6";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio490941_track_files,
                        R.array.Audio490941_track_titles, R.array.Audio490941_track_descriptions,
                        R.array.Audio490941_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio490941_track_types, R.array.Audio490941_track_files);
                refreshNeeded = playlistExpandable;
			}
			if (Audio490941_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

        // -1 tells applyToolbarColors to take the active color from the toolbar theme, since no
        // swatch is known yet.
        applyToolbarColors(-1);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareAsAction the share item is pinned to the toolbar with its share icon;
		// otherwise it is removed from the menu entirely.
		if (shareAsAction) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
        	menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. If refresh progress was requested
		// before the menu existed (progressPending), it is shown now that refreshItem is
		// available.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * The write-settings grant exists only from API 23 (M); earlier versions always report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the pending sound request, then asks the user to confirm. OK opens the system
     * write-settings screen for this package, and its result returns to onActivityResult with
     * REQUEST_CODE_WRITE_SYSTEM_SETTINGS. Cancel, the negative button or dismissal clears the
     * pending values.
     */
    private void requestWriteSettingsPermission(final int type, int position) {
        pendingSoundType = type;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeIntent.setData(Uri.parse("package:com.mivorio.dev710560.app899058"));
                        startActivityForResult(writeIntent, REQUEST_CODE_WRITE_SYSTEM_SETTINGS);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }
	/**
	 * Identifies the write-settings screen's result in onActivityResult; the runtime permission
	 * requests use the sound types 1 to 3 as their codes instead.
	 */
	static final int REQUEST_CODE_WRITE_SYSTEM_SETTINGS = 50;

    /**
     * Second step of the sound chain: WRITE_EXTERNAL_STORAGE. If it is missing and Android wants a
     * rationale, a confirm dialog comes first; otherwise the permission is requested at once.
     * Either way the request code is the sound type, which onRequestPermissionsResult maps back.
     * If the permission is already granted, types 1, 2 and 3 map to ringtone, notification and
     * alarm, and the pending values are cleared.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingSoundType = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is read from pendingSoundType when OK is
                                // pressed; it still holds the type stored at the top of this
                                // method.
                                ActivityCompat.requestPermissions(Audio490941.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else { // have permission
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here. If the grant is now present and both
        // pending values are set, the storage step resumes; if it was refused, the pending request
        // is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound type (1 to 3) set by setSoundWithPermission, and
        // pendingTrackIndex supplies the track. A denied or cancelled prompt gives an empty or
        // non-granted result and sets nothing. The pending values are cleared after every code,
        // including those passed to super.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The checks run in order: external storage mounted, playlist present, index valid, track not
     * live, and telephony present when setting a ringtone. Each failure shows its own toast. On
     * success SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type, and it does the actual work.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLive()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent sendIntent = new Intent(this, SetRingtoneService.class);
                            sendIntent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_ITEM", item);
                            sendIntent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            sendIntent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(sendIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else { // Unable to set stream as sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else { // Unable to set sound because no external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
        // returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the playlist manager to read "Audio490941_playlist.json", passing the age limit in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.action.LOAD", null,
                this, Audio490941_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490941_playlist.json");
        loadIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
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
     * Applies the playlist manager's results. Loaded or expanded playlists take the stored shuffle
     * and repeat modes and are synced into the service and shown. NOT_LOADED falls back to
     * expanding from resources. ERROR with status ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before currentPlaylist is replaced, because it must compare
                // the service's playlist with the old playlist. The service should follow the new
                // one if it had none or was on this same playlist.
                boolean updateAudioService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio490941_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    currentPlaylist = loaded;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load the playlist is written back at once, so the file holds the
                    // modes just applied. The expanded branch skips this because the expand
                    // request already asks the manager to save.
                    savePlaylist();

                    // setPlaylist here runs after syncServicePlaylist, so the current index chosen
                    // there travels with the playlist handed to the service.
                    if (updateAudioService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    updateProgressBar();

                    // If the service is paused on this playlist, the time label starts blinking
                    // again, as it would after a Paused broadcast.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { // fall back to expanding assets
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateAudioService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio490941_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    currentPlaylist = expanded;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateAudioService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf, so a name outside that
                // enum would throw IllegalArgumentException. Only ERROR_EXPANDING changes the UI.
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Each action is handled and then returns, so
     * one broadcast changes one part of the bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // playback started from another playlist does not overwrite this control bar.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; a missing STATE extra would make valueOf
                // throw.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the service's title and the pause button, stops any blinking
                    // and sets the position to 0:00 before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTimerDisplay();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped zeroes the progress and shows play. The title is blanked only if it
                    // is not already the no_track placeholder, which is left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTimerDisplay();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing goes through updateProgressBar, which reads duration and position
                    // again and schedules the one-second progress poll.
                    case Playing:
                        updateProgressBar();
                        updatePlayPauseButtons(true);
                        resetTimerDisplay();
                        break;

                    // Paused shows play and starts the blinker that flashes the current-time
                    // label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so that the playing-row highlight follows
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The position extra is in the same units as the seek bar maximum set from
            // getDuration, and TimeFormatter turns it into the label text.
            if ("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app899058.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder. Non-empty text is
                // blanked while the player is stopped, unless the title already shows the
                // placeholder.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // The condition holds only for the ERROR action, so TRACK_CHANGED leads to no update;
            // an error message replaces the track title.
            if (!"com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev710560.app899058.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Points the audio service at the given playlist, keeping the track it is currently on selected.
    private void syncServicePlaylist(Playlist playlist) {
        // Only when the service already has a playlist is its current track carried over. If the
        // new playlist has the same identity but is not identical to currentPlaylist, the
        // service's index is trusted when its item matches the service's current item. Otherwise
        // the item is looked up by object and then by URI. For example, a service on item X at
        // index 3 with X now at index 5 makes index 5 current.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdenticalTo(currentPlaylist)) {
                    // A service playing a different playlist is left alone, and this method
                    // returns without handing it the new one.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the new playlist so rows can draw
                // playing or paused markers. The playlist is then handed to the service with
                // startIndex 0, including when the service had none.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Final step of a stream lookup. It clears the task references and posts to uiHandler, so it
     * can be called from a task callback. The posted runnable removes the progress dialog, fills
     * the trackInfo fields and shows dialog 2, whose contents onPrepareDialog takes from those
     * fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
        trackInfoTask = null;
        pendingTrack = null;
        final Handler handler = uiHandler;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // dismiss the ProgressDialog
                    String status;
                    String property = System.getProperty("line.separator");

                    // An empty ShoutcastInfo means the lookup found nothing; only the title and
                    // description are shown then.
                    if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                        // A non-empty song title from the stream is placed under the item title
                        // after two line separators, for example "Station" + sep + sep + "Artist -
                        // Song".
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + property + property + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        String cur = getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                trackInfo.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        String state = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Status text has one line each for online state, current and unique
                        // listeners, peak, maximum and bitrate, joined with the system line
                        // separator.
                        status = state + property
                                + cur + property
                                + peak + property
                                + max + property
                                + bitrate;
                    } else { // no information found
                        trackInfoTitle = item.title;
                        status = "";
                    }

                    trackInfoShoutcast = status;

                    // Artist, album and year are blanked because stream info does not supply them,
                    // which makes onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(2); // show Track Information dialog
                    isNewBadHtml(item.uri);
                }
            });
    }

    /**
     * True for a non-null URI other than the last one that failed. onPrepareDialog uses it to skip
     * a lookup already known to fail and show empty info instead.
     */
    private boolean isNewBadHtml(String urlText) {
        return urlText != null && !urlText.equals(lastBadHtml);
    }

    /**
     * False when the cache service is unbound or the name is empty. Otherwise it asks the service
     * for the full path of the cached name and checks that the file exists on disk.
     */
    private boolean isCacheFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener handles back or touching outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);

        alert.setMessage(message);

        alert.setPositiveButton(android.R.string.ok, clickListener);
        alert.setNegativeButton(android.R.string.cancel, clickListener);

        alert.setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog confirmDialog = alert.create();
        confirmDialog.show();
    }

    /**
     * Creates the PlaylistAdapter on first use and afterwards swaps its playlist, then scrolls to
     * the saved first row. It then handles pending playback: autoPlayTrack wins over
     * refreshPending. A track is started only if the service is stopped, or paused on another
     * playlist. With nothing pending it returns early. If the service is not bound yet,
     * onServiceConnected handles the pending values instead.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio490941));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Restoring here also applies after playlist broadcasts, so a reloaded list jumps back to
        // the row saved in onPause or before a refresh.
        restoreListPosition(); // restore after each refresh

        boolean isPlaying;
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack < 0) {
                if (refreshPending) {
                    isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            } else { // play selected track
                isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }

            refreshPending = false;
        }
    }

    /**
     * Looks up the seek bar again each time, since onStop clears the field. If the service plays
     * this playlist, the bar is enabled and given duration, position and title, and a one-second
     * poll is scheduled while playing. Otherwise everything is reset to 0:00, the no_track title
     * and the play button.
     */
    private void updateProgressBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title is written only when no title view is cached yet, or when
                    // the current text is empty or the placeholder; a message already on screen is
                    // kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    // -1 means the service cannot report a position, and the bar and label show
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    String formatted = "0:00";
                    if (duration != -1) {
                        formatted = TimeFormatter.format(duration);
                    }
                    setTotalTime(formatted);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set UI listeners
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, because the setProgress calls from
                        // broadcasts and polling report fromUser false and so cause no seek loop.
                        // The seek itself is sent only while the service is on this playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetTimerDisplay();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, and sets the bar and time label to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when both service and playlist exist and the service's playlist has the same
     * identity as the one shown.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play or pause is visible. Pause is shown only when playback is on and the
        // service is on this playlist.
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service position once per second. It reschedules itself only while the service
     * reports playing, so pausing or stopping ends the loop and updatePlayPauseButtons or
     * updateProgressBar restart it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Moves the playlist's current index first, then resolves the row through the adapter. Without
     * an item or a bound service nothing more happens. The PLAY intent goes through startService
     * so playback keeps running after this activity unbinds.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist); // make sure same playlist
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent atIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            atIntent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", trackIndex);
            startService(atIntent);

            // Clearing the cached title view makes the next setTrackTitle look the view up again.
            trackTitleView = null;

            // If binding is not finished, the same PLAY intent is used to bind, and
            // onServiceConnected will update the bar. If already bound, the bar is updated at
            // once.
            if (!audioBound) {
                audioBinding = true;
                bindService(atIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressBar();
            }
        }
    }

    /**
     * Callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service in its serviceRef, and get() supplies the instance. The
            // UI is refreshed straight away, and the time label blinks if the service is paused on
            // this playlist.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            updateProgressBar();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A service with a non-empty playlist of the same identity wins: the activity
                // adopts that very instance, so both share index and player state. A service with
                // no or an empty playlist receives ours. A different non-empty playlist is left as
                // it is.
                if (serviceList != null && serviceList.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(serviceList)) {
                        currentPlaylist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Pending auto-play from the launch intent, or a pending refresh start at track 0,
                // is carried out here when the service arrives after the playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The shared cache file "audio_cache.dat" is selected before the per-activity
            // "Audio490941_cache.dat" is merged into it and deleted. The merge therefore lands in
            // the shared cache.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio490941_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStateListener = null;
        }
    };

    private void setTrackTitle(String text) {
        // The text is stored even when the view cannot be found, so that onSaveInstanceState still
        // saves it and later checks against no_track still work.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTime(String formatted) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(formatted);
        }
    }

    /**
     * Starts a fresh expansion. The manager is first handed an empty builder playlist carrying the
     * key, modes and class-name id. The intent then passes the four resource array ids, and
     * SAVE_AFTER_EXPANDING tells the manager to write the JSON file itself. The result comes back
     * as PLAYLIST_EXPANDED or ERROR, and refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio490941_PlaylistManager.class);

        // set expand parameters, PlaylistManager will save playlist
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio490941/playlist_6";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio490941_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio490941_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio490941_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio490941_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio490941_track_types);

        expandIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490941_playlist.json");
        expandIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static setter just before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.action.SAVE", null,
                this, Audio490941_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490941_playlist.json");
        Audio490941_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play always targets the playlist's current index, or 0 without a playlist, after
                // pushing this playlist into the service.
                case (R.id.play): //press the button
                {
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist); // make sure same playlist
                        audioService.startIndex = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX",
                                currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();

                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case (R.id.pause): {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }

                case (R.id.stop): {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }

                // Prev and next go through the service when it plays this playlist. Otherwise they
                // move only the local current index and redraw the rows, so the next play starts
                // from the new position.
                case (R.id.prev): {
                    if (isPlayingPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case (R.id.next): {
                    if (isPlayingPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged(); // change back color of played track
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                case (R.id.indicator_shuffle): {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                // Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, showing a toast each time.
                case (R.id.indicator_repeat): {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }

                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }

                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text, and its text
     * is then replaced for each message.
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
     * Sets the mode on the shown playlist and reshuffles it on SHUFFLE. The service's playlist
     * gets the same mode, but is reshuffled only if its order differs from ours; when both are the
     * same object it was already shuffled once. The mode name is committed synchronously under
     * PLAYLIST_MODE, where getShuffleMode reads it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist activePlaylist = null;

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }

        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistsDiffer = currentPlaylist != null ? !activePlaylist.hasSameOrder(currentPlaylist)
                        : true;
                if (playlistsDiffer) {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Store shared preference for shuffle mode and use that in getShuffleMode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and any other value reset the plain shuffle icon with the inactive tint; SHUFFLE
     * keeps the icon and applies the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int iconTint = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconTint = inactiveColor;
                    break;

                case SHUFFLE:
                    iconTint = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(iconTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat mode goes to the service, the shown playlist, the indicator and the REPEAT_MODE
     * preference in turn, so each reader of the mode sees the same value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Store shared preference for repeat mode and use that in getRepeatMode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active tint. Any other value resets to plain and
     * inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            int iconTint;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconTint = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconTint = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iconTint = activeColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Preference keys in the getPrefs file. Shuffle is stored under "PLAYLIST_MODE" and repeat
     * under "REPEAT_MODE", each as the enum's name().
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Returns SEQUENTIAL when nothing is stored, and null only if the preferences object is null.
     * A stored string that is not a ShuffleMode name would make valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return playlistMode;
    }

    /**
     * The stored preference comes first. Only if it is null does the mode come from the shown
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = loadShuffleMode();
        if (playlistMode == null) {
            if (currentPlaylist != null) {
                playlistMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Same as the shuffle loader, with OFF as default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same fallback order as getShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A named preferences file used for modes, separate from getPreferences, which keeps the list
     * position and player state in this activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app899058.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row; -1 (no row fully visible) is stored as 0. The playlist's
     * player state name and current index are stored in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to 0 when nothing is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning from the background, an expandable playlist is refreshed. The EXPANDED
        // status triggers a new expansion, and SAVED reloads the file with a one-day (86400000 ms)
        // max age. Other statuses leave the playlist alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio490941_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// These keys must match those read in onCreate. The info dialog's scroll offset is read
		// from its live view only when that dialog is showing, and otherwise the stored offset is
		// kept as it is.
		if (pendingTrack != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

    @Override
    protected void onUserLeaveHint() {
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: id 2 is the track information dialog and id 3 the indeterminate
		// progress shown during a lookup. Each is built once and reused until removeDialog, and
		// onPrepareDialog refreshes it before each show.
		Dialog dialog = null;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear trackInfoShowing, so a later recreation
								// does not reopen the dialog.
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						});
				dialog = builder.create();

				break;

			case 3:
				final ProgressDialog progressDialog;
                dialog = progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup with
                        // interruption, drops the pending track and removes the dialog so that the
                        // next lookup builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

				break;

			default :
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {

			// Fills the info view from the trackInfo fields. Each of artist, album, year,
			// shoutcast and description is shown only when its text is non-empty; otherwise its
			// heading, divider and text are all set to GONE.
			case 2:
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else { // no track artist information, hide all parts
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else { // no track album information, hide all parts
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else { // no track year information, hide all parts
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else { // no shoutcast information, hide all parts
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so that it runs after the newly set text
                                // has been laid out; scrolling at once would be clamped against
                                // the old content height.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else { // no description information, hide all parts
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
				break;

            // Starts the lookup for pendingTrack. Live streams use FetchArtInfoTask unless their
            // URI is the last known failure, in which case empty info is shown at once. Other
            // tracks read their tags with AssetInfoTask for bundled assets or StreamInfoTask
            // otherwise, and all three report back to fill the dialog.
            case 3:
                if (pendingTrack != null) {
                    final AudioItem item = pendingTrack;
                    if (item.type.isLive()) { // if streaming, do online lookup
                        if (isNewBadHtml(item.uri)) {
                            pendingTrack = item;
                            FetchArtInfoTask.DownloadListener2 shoutListener = new FetchArtInfoTask.DownloadListener2() {
                                @Override
                                public void onInfoLoaded(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only unparsable or not-a-station errors record the URI in
                                    // lastBadHtml, so other error codes are retried on the next
                                    // request.
                                    if (code == FetchArtInfoTask.ERROR_UNPARSABLE || code == FetchArtInfoTask.ERROR_NOT_A_STATION) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            FetchArtInfoTask shoutTask = new FetchArtInfoTask(shoutListener);
                            // Keep track of active task so it can be canceled if dialog is canceled
                            trackInfoTask = shoutTask;
                            shoutTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else { // not a stream, look up local track info
                        pendingTrack = item;

                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfoLoaded(final AudioInfo info) {
                                // Tag results are applied on the UI handler. A title from the tags
                                // replaces the playlist title, but an empty one does not. Missing
                                // info leaves artist, album and year null, so their sections hide.
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            // An empty tag title falls back to the playlist title.
                                            trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                            trackInfoArtist = info == null ? null : info.artist;
                                            trackInfoAlbum = info == null ? null : info.album;
                                            trackInfoYear = info == null ? null : info.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) { // asset
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            // Keep track of active task so it can be canceled if dialog is canceled
                            trackInfoTask = assetTask;

                            try {
                                String assetPath = item.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                // The asset path is the playlist folder joined with the item URI,
                                // for example folder "music" and URI "a.mp3" give "music/a.mp3". A
                                // null or empty folder leaves just "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrack = null;

                                final Handler handler = uiHandler;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Show asset dialog without info
                                            showTrackInfo(item, null);
                                        }
                                    });
                            }
                        } else {
                            StreamInfoTask lookupTask = new StreamInfoTask(listener);
                            // Keep track of active task so it can be canceled if dialog is canceled
                            trackInfoTask = lookupTask;
                            lookupTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending track, for example after recreation with nothing to fetch,
                    // the progress dialog is removed rather than left spinning.
                    final Handler handler = uiHandler;
                    if (handler != null)
                        handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3); // dismiss the ProgressDialog
                        }
                    });
                }
                break;
		}
	}

	/**
	 * A toolbarColor of -1 means no swatch color, and the control bar background is left
	 * unchanged. The control color is always passed on, and -1 there selects the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColors(controlColor);
	}

    /**
     * Chooses the active tint: the given color, or with -1 the toolbar theme's active color if the
     * attribute exists. Without that attribute the previous value is kept. Inactive starts equal
     * to active and is derived from the theme when possible. Play, pause, prev, next and the time
     * and title text take the active color; shuffle and repeat take the inactive one.
     */
    private void applyToolbarColors(int activeColor) {
        if (activeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = activeColor;
        }
        inactiveColor = this.activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }

        ImageView buttonPrev = (ImageView) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView buttonNext = (ImageView) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView isShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (isShuffle != null) {
            isShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView isRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (isRepeat != null) {
            isRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is reloaded into the same container that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void onStart() {
		// The cache service is bound with its START action, and cacheBound records whether
		// bindService succeeded. The audio service is bound only when neither bound nor binding.
		// Each receiver is registered only if its field is null, and onStop clears those fields,
		// so registration happens once per start.
		super.onStart();
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.mivorio.dev710560.app899058.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev710560.app899058.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app899058.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the bar up to date in case playback changed while the activity was stopped; a
        // bind still in progress will call this again.
        updateProgressBar();
    }

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blinking and makes sure the label ends visible, whichever phase it was in. It does
     * nothing until the time view has been looked up.
     */
    private void resetTimerDisplay() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so its callbacks do not post dialogs for a destroyed activity,
        // and the blinker is stopped so it no longer touches the time view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

	@Override
	public void onStop() {
		super.onStop();
		// Unbinds both services and resets audioBinding as well, so the next onStart binds again.
		// An expandable playlist is saved unless the manager is already saving or expanding.
		// Receivers are unregistered and their fields cleared. The cached title and seek bar views
		// are dropped, and refresh progress is collapsed.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (playlistExpandable && !Audio490941_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // set local references to null
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
	}

	/**
	 * If the menu is not created yet, the request is remembered in progressPending and carried out
	 * by onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		progressPending = refreshItem == null;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Collapses the refresh action view if there is one, and cancels any progress still waiting
	 * for the menu.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending = false;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so super also receives them after the mode is set.
        // Repeat items count as handled only when a playlist exists.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Before a manual refresh the first visible row is saved, so refreshAdapter can
                // scroll back to it when the expanded playlist arrives.
                saveListPosition();

                expandPlaylist();

                getEventName();

                getActivityTitleForAnalytics();
                handled = true;

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.share:
                String sharedText = "";

                // The share text comes from the service's current track when it has one:
                // "listening to" plus its title (unless it is the placeholder), then the shareable
                // URI after a space. Otherwise describeTrack builds it from the playlist's current
                // item. If the result is empty, the app name is used instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    boolean hasTitle = title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track));
                    if (hasTitle) {
                        sharedText = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (sharedText.length() > 0) {
                            sharedText  += " ";
                        }
                        sharedText += item2.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem item2 = currentPlaylist.getCurrentItem();
                    sharedText = describeTrack(item2);
                }

                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to,
                            AppSettings.getAppName(this, settingsIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);

                startActivity(sendIntent);
                handled = true;

                break;
        }

        if (handled)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the current shuffle mode, and then the one for the
        // repeat mode. An unknown repeat mode falls through to the OFF item.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        if (submenuItem != null) {
            submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int itemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;
                else
                    itemId = R.id.shuffle_mode_on;

                submenuItem = submenu.findItem(itemId);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }

                submenuItem = submenu.findItem(itemId);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are saved each time the activity leaves the
        // foreground, and restoreListPosition reads them back.
        saveListPosition();

        retainingInstance = false;
    }

    // Reconciles the cache state of each playlist track with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        Audio490941 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With a bound cache service and a playlist, each tracked item is checked. A pin is
            // cleared unless storageReady (ConnectionState.isWifi()) holds and the cached file
            // exists. Unpinned DOWNLOADED items are flagged when ready and present, otherwise set
            // to NONE. QUEUED downloadable, non-live items are fetched when online. The returned
            // Boolean says whether anything changed.
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageReady = ConnectionState.isWifi();
                boolean downloadsAllowed = ConnectionState.isOnline();
                if (activity.audioService != null) {
                    boolean playingThis = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, current is AudioItem.empty(), and
                    // the later playingThis && isCurrent check is false for every row.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(storageReady && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        activity.cacheService.downloadIfAbsent(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row takes STREAMING or PLAYING while playing,
                            // or PAUSED while paused. A track neither playing nor paused is
                            // skipped, and its state is left untouched.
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
                                activity.cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and download reconciliation runs.
                    // Untracked items, pinned items whose file is present, and non-DOWNLOADED
                    // unpinned items are skipped without marking a change.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageReady && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold. Rows are
            // redrawn only when the task was not cancelled and something changed.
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
