/*
 * Runs an audio playlist screen. It shows the tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors the player in the play/pause
 * buttons, seek bar, time labels and title line. Playback commands go out as action intents
 * started on the bound service's class. State, position, title and error updates come back as
 * local broadcasts, which AudioServiceReceiver applies. The playlist is built straight from
 * resource arrays, or, when it is expandable, by Audio490959_PlaylistManager, which loads, expands
 * and saves it as a JSON file and reports each result through broadcasts that
 * PlaylistManagerReceiver handles. Bindings and receivers are set up in onStart and removed in
 * onStop, so service fields can be null outside that window and nearly every use checks them
 * first.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio490959 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
	/**
	 * Passed to AppSettings.getAppName to build the fallback "listening to" text in both share
	 * paths, the options menu and the context menu.
	 */
	int sourceIndex = -1;

	/**
	 * Turns broadcasts from the audio service into control updates. The service sends them for
	 * whatever it is playing, so each one is filtered against this screen's playlist before any
	 * view is touched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action is dropped unless the bound service holds this screen's playlist; while
			// the service is not yet bound the check is false, so nothing is applied either.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws on a null or unknown name, so the STATE extra must carry the
				// exact name of a PlayerState constant.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// A new track is starting: take its title from the service, show the pause
					// button, stop any blinking and zero the seek bar and elapsed time so the
					// previous track's position does not linger.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Paused shows the play button and starts blinking the elapsed-time label; a
					// later Preparing, Playing or Stopped state calls resetBlink, which ends the
					// blinking and leaves the label visible.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					// updateSeekBar reads the duration and position from the service and, while
					// playing, starts the once-a-second progressUpdater.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					// The title is blanked on stop unless it already reads the no_track text, so
					// the idle placeholder is kept rather than replaced with an empty string.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every row is rebound after any state change so the list can redraw from the
				// player's new state; the adapter decides what each row shows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar's maximum, which
					// updateSeekBar takes from getDuration, and TimeFormatter turns it into the
					// elapsed-time label.
					int position = intent.getIntExtra("com.mivorio.dev710560.app899058.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text shows the no_track placeholder. A real text that
				// arrives while the service is stopped becomes an empty title, unless the title
				// already shows the placeholder, in which case the new text replaces it.
				String text = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlayerState state = audioService.getState();
					if (state == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev710560.app899058.broadcast.ERROR".equals(action)) {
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

	/**
	 * Applies results from Audio490959_PlaylistManager. A load or expansion replaces the screen's
	 * playlist with the manager's current one, hands it to the service and redraws the list. A
	 * failed load falls back to expansion, and an expansion error only stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced, so it compares the service against the
				// list shown until now. It is also true when the service is bound but holds no
				// playlist yet.
				boolean isPlaying = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap, because getRepeatMode and getShuffleMode
				// fall back to the current playlist's fields when preferences are missing, and are
				// then copied onto the loaded list so it follows the user's present choice.
				Playlist.RepeatMode currentMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffle = getShuffleMode();

				Playlist list = Audio490959_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;

					playlist.repeatMode = currentMode;
					playlist.shuffleMode = currentShuffle;

					// Moves the service's current track onto the new list, or leaves the service
					// alone when it is playing a different playlist; see applyPlaylistToService.
					applyPlaylistToService(playlist);

					refreshPlaylistAdapter();

					setCurrentPlaylistModes();

					// After a load, the list is written straight back through the manager. The
					// expand branch below skips this step because requestPlaylistExpand already
					// asks the manager to save after expanding.
					savePlaylist();

					// When the service held no list, or the same playlist, before the swap, it is
					// pointed at the new instance so the service and the adapter share one object.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					// Rebuilding the controls leaves the elapsed-time label steady, so a paused
					// player gets its blinking restarted here.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlayerState state = audioService.getState();
						if (state == AudioService.PlayerState.Paused) {
							startBlink();
						}
					}
				}
			} else if ("com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be loaded, so the list is rebuilt by expanding the resource
				// arrays. The refresh spinner starts now and stops on PLAYLIST_EXPANDED or on an
				// ERROR_EXPANDING status.
				requestPlaylistExpand();
			} else if ("com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same reconciliation as the loaded case, except that no save is requested,
				// because the expand request already carries SAVE_AFTER_EXPANDING.
				boolean isPlaying = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffle = getShuffleMode();

				Playlist list = Audio490959_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;

					playlist.repeatMode = currentMode;
					playlist.shuffleMode = currentShuffle;
					applyPlaylistToService(playlist);
					refreshPlaylistAdapter();
					setCurrentPlaylistModes();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when the manager has no current list, so the spinner stops whenever an
				// expansion reports back.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on an unknown name, so the STATUS extra must be the exact
					// name of a PlaylistStatus constant; a missing extra is skipped by the null
					// check above.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev710560.app899058.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The activity whose playlist, cacheService and audioService are read. doInBackground
		 * dereferences it before any other check, so it must be set before the task is executed.
		 */
		Audio490959 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on a worker thread and reads the activity's fields directly. It returns Boolean
		 * true when any cache flag or state was changed, and onPostExecute turns that into a
		 * single list redraw.
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			boolean changesMade = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// mobile holds the ConnectionState.isWifi result and gates every file-existence
				// check below. When it is false, exists is false, so pinned items lose their flag
				// and downloaded items drop to NONE. wifi holds the isOnline result and gates only
				// the start of queued downloads.
				boolean mobile = ConnectionState.isWifi();
				boolean wifi = ConnectionState.isOnline();
				if (activity.audioService != null) {
					// The player's current item is used only when the service is playing this same
					// playlist; otherwise an empty item is compared instead, so that the PLAYING
					// and STREAMING marks below are cleared on every row.
					boolean usePeekItem = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem item = usePeekItem ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// Cancellation is checked before each item, so a cancel from onStop ends the
					// pass partway through, and the changes made so far remain.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem current = activity.playlist.getItem(i);
						if (current != null) {
							String url = current.uri;
							boolean isCurrent = current.isSameAs(item);
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A pinned item whose cached file can no longer be found loses its
								// flag. One whose file is still present is left untouched and
								// counts as no change.
								if (cacheItem.pinned) {
									boolean exists = mobile && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!exists) {
										activity.cacheService.setItemFlag(url, false);
										changesMade = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded but unpinned item is flagged again when its
									// file exists and reset to NONE when it does not; either way
									// the pass counts as a change, so the list is redrawn.
									boolean exists = mobile && activity.isCachedFileAvailable(cacheItem.fileName);
									if (exists) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}
								CacheItem.CacheState queueState = cacheItem.state;
								// A queued item starts downloading only when wifi is true and the
								// item is downloadable and not a live stream. downloadIfAbsent is
								// expected to skip files that are already on disk.
								if (wifi && queueState == CacheItem.CacheState.QUEUED) {
									if (current.isDownloadable() && !current.type.isLive()) {
										activity.cacheService.downloadIfAbsent(current.uri);
									}
								} else if (queueState == CacheItem.CacheState.PLAYING || queueState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on any item other than the
									// service's current one is turned into STOPPED, so at most the
									// current row keeps a live mark.
									if (!usePeekItem || !isCurrent) {
										activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										changesMade = true;
									}
								}
							}
							// The current item gets STREAMING or PLAYING from the service, or
							// PAUSED when paused. A stopped player leaves it with whatever state
							// the checks above set.
							if (usePeekItem && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									changesMade = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									changesMade = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the file checks run. No queued downloads start
					// and no playing marks are touched, because there is no current item to
					// compare against.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem current = activity.playlist.getItem(i);
						if (current != null) {
							String url = current.uri;
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.pinned) {
									boolean exists = mobile && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!exists) {
										activity.cacheService.setItemFlag(url, false);
										changesMade = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = mobile && activity.isCachedFileAvailable(cacheItem.fileName);
									if (exists) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changesMade;
		}

		@Override
		protected final void onPostExecute(Object value) {
			// The Boolean returned by doInBackground is unboxed by the == true comparison, and a
			// cancelled task skips the redraw.
			Boolean result = (Boolean) value;
			if (!isCancelled()) {
				if (result == true && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Filled in by serviceConnection and cleared in onDestroy. It stays null until binding
	 * completes, which is why each use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Filled in by cacheConnection. When it is null, the download, delete and cache-sync paths
	 * either start AudioCacheService with an intent or skip the step.
	 */
	private AudioCacheService cacheService;
	private CacheSyncTask metadataTask;
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a second mode-change message replaces the first
	 * rather than queuing behind it.
	 */
	private Toast toast = null;
	private boolean cacheBound;
	/**
	 * serviceBound is true once onServiceConnected has run. bindPending stops onStart from issuing
	 * a second bindService while one is already pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * These flags gate the ringtone, notification and alarm entries in the row context menu and
	 * their handlers; as initialised, only sharing is enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Track index from the AutoPlayTrack extra, read only on a fresh create, with -1 meaning none.
	 * Whichever of onServiceConnected and refreshPlaylistAdapter first finds both a playlist and
	 * the service uses it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no autoPlayTrack is set, track 0 is played as soon as the playlist and the
	 * service are both available; it is cleared once handled.
	 */
	private boolean playlistRefreshPending;
	private PendingLoad trackInfoLoader;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Reconciles the local playlist with the service once it is bound. A service with no list, or
	 * an empty one, receives this list without auto-start. A service already holding the same
	 * playlist wins, and its instance replaces the local one in the adapter. A service holding
	 * another playlist is left alone. A pending auto-play request then runs.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service instance comes from the binder's serviceRef; if that yields null,
			// audioService stays null and every guarded step below is skipped.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlink();
			}
			// Reconciliation needs both a playlist and the service; an expandable playlist may
			// still be loading, in which case PlaylistManagerReceiver does the hand-over when it
			// arrives.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// Adopting the service's instance makes the screen and the player share one
					// object, so index changes made by the service show up in the list without
					// copying.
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
				// autoPlayTrack takes priority over playlistRefreshPending, and both are cleared
				// so the request cannot fire again from refreshPlaylistAdapter.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playlistRefreshPending = false;
				} else if (playlistRefreshPending) {
					playTrack(0);
					playlistRefreshPending = false;
				}
			}
			// Runs even without a playlist, so the shuffle and repeat icons always match the
			// stored preferences after a bind.
			setCurrentPlaylistModes();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Once bound, the cache service is pointed at the shared audio_cache.dat file and asked,
	 * through mergeAndDelete, to fold in this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
			ServiceBinder binder = (ServiceBinder) arg1;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio490959_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The track-info loader depends on the cache service, so it is dropped when the cache
			// service disconnects.
			trackInfoLoader = null;
		}
	};

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private MenuItem refreshMenuItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Mirrors the title line even when the view is missing. It is saved and restored across
	 * recreation and compared with the no_track text to decide whether the title may be blanked or
	 * replaced.
	 */
	private String statusText;
	/**
	 * Whether the options menu keeps its refresh item; it is set when the playlist is expandable.
	 */
	private boolean needRefresh;
	/**
	 * Records a refresh that started before the menu existed. For example, onCreate calls
	 * startRefreshAnimation while refreshMenuItem is null, which sets this flag;
	 * onCreateOptionsMenu then sees it and expands the action view.
	 */
	private boolean progressWhenReady;
	private int displayRotation = -1;
	private boolean retainingConfig;
	/**
	 * True when the track resources describe a playlist that Audio490959_PlaylistManager must
	 * expand; it decides between manager loading and building directly from the arrays, and
	 * whether onStop saves the list.
	 */
	private boolean playlistExpandable;

	/**
	 * Each tick shows or hides the elapsed-time label and then flips titleBlinkOn, so successive
	 * ticks alternate visible and invisible until resetBlink stops the timer and forces the label
	 * visible.
	 */
	private boolean titleBlinkOn = false;
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Created with the activity, so it posts to the main thread. Task callbacks use it to touch
	 * dialogs and views there.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * The track-info fields below are written to the instance state, so an open info dialog, or a
	 * fetch still in progress, survives recreation with its text and scroll offset.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem pendingItem;
	LoadTask pendingTask;
	/**
	 * volatile because it is written from a fetch callback, while isUrlChanged reads it on the
	 * main thread before deciding whether to fetch again.
	 */
	volatile String lastFailedUrl;
	/**
	 * Permission flow state carried across the rationale dialog, the system permission prompt and
	 * the write-settings screen; -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Starting tints only; applyToolbarColors, called at the end of onCreate and again from
	 * onToolbarSwatchReady, replaces both.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	private int toolbarColor;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio490959_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static boolean enabled = true;

	/**
	 * Shared by every instance; it answers whether the "material" parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Builds the controls, restores saved state, then obtains the playlist in one of three ways:
	 * schedule a manager load for an expandable list, build it directly from the resource arrays,
	 * or wait for a load already in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio490959_activity_title);
		// setInflatedId(View.NO_ID) keeps the id set on the stub layout's own root, which
		// onToolbarSwatchReady later looks up as R.id.music_controls.
		ViewStub stubMusic = (ViewStub) findViewById(R.id.music_controls);
		if (stubMusic != null) {
			stubMusic.setLayoutResource(R.layout.music_controls);
			stubMusic.setInflatedId(View.NO_ID);
			View inflated = stubMusic.inflate();
			if (inflated == null) {
				stubMusic.setVisibility(View.GONE);
			}
		}
		// Buttons are cached in fields that updatePlayPauseButtons also fills lazily, so either
		// path may find them first.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when the info dialog was open or a track-info fetch was running. Either
		// case forces the playlist load below to accept no cached age, so the restored info work
		// runs against a current list.
		boolean pendingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfo = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				pendingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Read only on a fresh create, so a rotation does not start the same track again.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playlistRefreshPending = false;
		// When the manager is idle, an expandable list is requested with a maximum age of
		// 86,400,000 ms, which is 24 × 60 × 60 × 1000, or one day, and 0 when track info is
		// pending.
		if (!Audio490959_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio490959_track_types, R.array.Audio490959_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long expiration = 86400000L;
				if (showingTrackInfo || pendingTrackInfo) {
					expiration = 0L;
				}
				schedulePlaylistLoad(expiration);
			} else {
				// A non-expandable list is built synchronously from the four resource arrays, with
				// modes taken from preferences, and is shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio490959/playlist_17";
				Playlist.PlaylistExpander loaded = expander.withResources(this,
					R.array.Audio490959_track_files, R.array.Audio490959_track_titles, R.array.Audio490959_track_descriptions,
					R.array.Audio490959_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.playlistId = this.getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The manager is already busy, so its broadcast will deliver the list. The expandable
			// flag is recomputed only on a fresh start, because a recreation restored it from the
			// bundle, and the spinner is restarted if an expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio490959_track_types, R.array.Audio490959_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio490959_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to derive both tints from the toolbar theme rather than from
		// a supplied colour.
		applyToolbarColors(-1);
	}

	/**
	 * The share item is pinned to the toolbar when shown. The refresh item exists only while
	 * needRefresh is set, and a refresh that started before the menu existed begins animating here
	 * through progressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater localMenuInflater = getMenuInflater();
		localMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuShown) {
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
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(localMenuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes. Any shuffle mode other than
	 * SEQUENTIAL checks "on", and a repeat mode that is neither ALL_TRACKS nor ONE_TRACK checks
	 * "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleRootItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleRootItem != null) {
			SubMenu shuffleMenu = shuffleRootItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffle = getShuffleMode();
				int shuffleId = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleMenu.findItem(shuffleId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatRootItem = menu.findItem(R.id.repeat_mode);
		if (repeatRootItem != null) {
			SubMenu repeatMenu = repeatRootItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeat) {
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem repeatItem = repeatMenu.findItem(repeatId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True means this screen consumed the item. The shuffle entries leave it false, so the
		// base class also receives them after the mode is set.
		boolean skipParentHandling = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				skipParentHandling = true;
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					skipParentHandling = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					skipParentHandling = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					skipParentHandling = true;
				}
				break;
			case R.id.refresh: {
				saveScrollPosition();
				requestPlaylistExpand();
				skipParentHandling = true;
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				skipParentHandling = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				skipParentHandling = false;
				break;
			// Builds the share text. From the service it is the listening_to string with the
			// title, then a space and the item's URI when the item can be shared; without a track
			// it is built from the playlist's current item; and when both are empty it names the
			// app.
			case R.id.share: {
				String text = "";
				boolean isPlaying = audioService != null && audioService.hasTrack();
				if (isPlaying) {
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// buildNowPlayingText formats title, artist, year and album; see that method
					// for the exact layout.
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppSettings.getAppName(this, sourceIndex));
				}
				Intent intent2 = new Intent(Intent.ACTION_SEND);
				intent2.setType("text/plain");
				intent2.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent2);
				skipParentHandling = true;
				break;
			}
			// Stop is sent as the service's own stop action rather than called directly, so the
			// service handles it like any other started command.
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				skipParentHandling = true;
				break;
			}
			default:
				break;
		}
		return skipParentHandling || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The scroll offset is captured only while the info dialog is open; otherwise the key is
	 * omitted and restoration falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingConfig = false;
	}

	/**
	 * When returning to an expandable screen, an expansion that finished in the background is
	 * re-run, and a saved list is reloaded with the same one-day maximum age used in onCreate.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio490959_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				schedulePlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * True for a non-null URL that differs from the last station whose metadata could not be
	 * parsed. A null URL yields false, which sends live items straight to an empty info dialog.
	 */
	private boolean isUrlChanged(String cur) {
		return cur != null && !cur.equals(lastFailedUrl);
	}

	/**
	 * A cached file counts as available only when the cache service is bound, the name is
	 * non-empty and the file exists at the path the service resolves.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Only fills the track-info fields; callers reset the scroll offset and call showDialog.
	 * Artist, album and year are cleared because stream metadata does not supply them.
	 */
	private void showTrackInfoDialog(AudioItem item, ShoutcastInfo info) {
		String line = System.getProperty("line.separator");
		// The comparison with ShoutcastInfo.empty() is by reference, so only that exact instance,
		// or null, counts as no stream info.
		if (info == null || info == ShoutcastInfo.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String infoSong = info.getSongTitle();
			// The station name and the current song are joined by two line separators, for example
			// "Radio" and "Tune" give "Radio", a blank line, then "Tune"; an empty song title
			// leaves just the station name.
			trackInfoTitle = infoSong.length() > 0 ? item.title + line + line + infoSong : item.title;
			String status = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			trackInfoShoutcast =
				status + line + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + line
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ line + getString(R.string.metadata_bitrate, info.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending fetch first, so that cancelling the progress dialog afterwards no longer
	 * finds a task, then swaps the progress dialog for the filled info dialog on the main thread.
	 */
	void showTrackInfoDialogAsync(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(REFRESH_DIALOG_ID);
					showTrackInfoDialog(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACKINFO_DIALOG_ID);
					isUrlChanged(item.uri);
				}
			});
		}
	}

	/**
	 * One preferences file holds the repeat and shuffle choices for this screen, under REPEAT_MODE
	 * and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev710560.app899058.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A missing key parses as OFF. The stored value must be an exact RepeatMode name, because
	 * valueOf throws on anything else.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
			Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
			Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Preferences take priority; the playlist, the service and finally SEQUENTIAL are used only
	 * when preferences yield null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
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

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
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
	 * Applies a shuffle mode to both copies of the list. The local list is reshuffled and redrawn
	 * at once. The service's list is reshuffled only when hasSameOrder reports it differs from the
	 * local list, or when there is no local list, so one shared object is not shuffled twice. The
	 * choice is then committed synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffle = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
				if (needsShuffle) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		// commit writes synchronously, so a getShuffleMode call right after this one already reads
		// the new value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * The service receives the mode through its setter, while the local playlist's field is
	 * written directly; both are updated so that either one can drive playback.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Only SEQUENTIAL resets the drawable; SHUFFLE keeps the current image and changes just its
	 * tint from inactive to active.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				default:
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveTint;
					break;
				case SHUFFLE:
					color = activeTint;
					break;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable, while OFF and ALL_TRACKS share the plain repeat
	 * drawable; the final SRC_IN tint, inactive for OFF and active otherwise, is what
	 * distinguishes those two.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			switch (mode) {
				default:
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveTint;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeTint;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeTint;
					break;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Uses the activity's own preferences, separate from getPrefs, and defaults to row 0 when
	 * nothing was saved.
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
	 * Saves the first fully visible row, the playlist's player state and its current track.
	 * NO_POSITION, meaning no row is fully visible, is stored as 0.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Looks the seek bar up again if onStop cleared the cached view.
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

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Does nothing until setCurrentTimeText has cached currentTimeView, since the label must be
	 * forced visible after the timer stops.
	 */
	private void resetBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False when the service is not bound or there is no playlist; otherwise the playlists are
	 * compared by isSamePlaylist rather than by reference.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 (M), writing system settings needs no runtime grant, so older devices always
	 * pass this check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A device with no TelephonyManager counts as voice capable; only PHONE_TYPE_NONE rules out
	 * ringtones.
	 */
	private boolean isVoiceCapable() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Negative positions, which the adapter can report for rows without a position, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry stores the row position as its item id and the action as its group: 6 track info,
	 * 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				String title = null;
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					title = item.title;
					menu.setHeaderTitle(title);
					// Track info is offered only when the row has an item; otherwise the header
					// falls back to a generic title.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also needs telephony, since saveAsSound refuses ringtones on
				// devices that cannot take calls.
				if (ringtoneAllowed && isVoiceCapable()) {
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
	}

	/**
	 * Formats an item for sharing inside the listening_to string. Non-empty artist, year and album
	 * are joined by ", " in that order inside parentheses after the title, for example title "A",
	 * artist "B" and album "C" with no year give "A (B, C)". A shareable URI is appended after a
	 * space, and an item with no title is represented by its URI alone.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String year = item.year;
				String album = item.album;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				if (hasArtist || hasYear || hasAlbum) {
					String newtitle = title + " (";
					if (hasArtist) {
						newtitle += artist;
						if (hasYear) {
							newtitle += ", " + year;
							if (hasAlbum) {
								newtitle += ", " + album;
							}
						} else if (hasAlbum) {
							newtitle += ", " + album;
						}
					} else if (hasYear) {
						newtitle += year;
						if (hasAlbum) {
							newtitle += ", " + album;
						}
					} else if (hasAlbum) {
						newtitle += album;
					}
					newtitle += ")";
					title = newtitle;
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						text = title + " " + item.uri;
					} else {
						text = title + item.uri;
					}
				} else {
					text = title;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Remembers the request, then saves at once if storage access is already granted and clears
	 * the pending state. Otherwise the user is shown the rationale first, or the system prompt
	 * directly; the answer arrives in onRequestPermissionsResult under the same request code.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case REQUEST_CODE_SAVE_RINGTONE:
					saveAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_SAVE_NOTIFICATION:
					saveAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_SAVE_ALARM:
					saveAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} else {
			// The rationale dialog's positive button requests the permission with
			// pendingRequestCode; the negative button and cancellation clear the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio490959.this,
									new String[] {
										android.Manifest.permission.WRITE_EXTERNAL_STORAGE
									}, pendingRequestCode);
								break;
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
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] {
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, requestCode);
			}
		}
	}

	/**
	 * Sends the user to the system write-settings screen for this package. onActivityResult then
	 * re-checks and, if allowed, continues to the storage permission with the remembered request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app899058"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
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
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One handler serves both buttons, which is why each handler switches on which; cancelling by
	 * back or outside touch goes to cancelHandler.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
		DialogInterface.OnCancelListener cancelHandler) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * The item id carries the row position and the group selects the action, as set up in
	 * onCreateItemContextMenu; groups 11 to 19 cover download, cache and transport actions. An id
	 * of -1 or an unknown group goes to the base class.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group) {
			// Opening the progress dialog is what starts the fetch: onPrepareDialog reads
			// pendingItem and launches the matching info task.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(REFRESH_DIALOG_ID);
					}
				}
				break;
			}
			// Groups 1 to 3 run the same two-step flow: write-settings permission first when it is
			// missing, then storage permission, then saveAsSound.
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_CODE_SAVE_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_SAVE_RINGTONE, position);
					}
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_CODE_SAVE_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_SAVE_NOTIFICATION, position);
					}
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_CODE_SAVE_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_SAVE_ALARM, position);
					}
				}
				break;
			}
			case 4: {
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem localItem = playlist.getItem(position);
						if (localItem != null) {
							String message = buildNowPlayingText(localItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppSettings.getAppName(this, sourceIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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
			// Downloads the track and plays it when the download completes. The play request is
			// wrapped in a PendingIntent that also carries a second PendingIntent able to reload
			// the saved playlist, so the service can rebuild the list if this screen is gone.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						// Each PendingIntent gets a fresh RequestCodes.next() value.
						// PendingIntents whose intents differ only in extras are matched by
						// request code, and flag 0 would return an earlier one with its old track
						// index, so a shared code could replay the wrong track.
						int requestCode = RequestCodes.next();
						Playlist current = playlist;
						String savedTrackTitle = audioItem.title;
						Intent startServiceIntent = new Intent("com.mivorio.dev710560.app899058.audio.action.PLAY", null, this,
							AudioService.class);
						startServiceIntent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", position);
						startServiceIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
						if (current != null) {
							startServiceIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_ID", current.id);
						}
						startServiceIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_MANAGER_PREFIX",
							Audio490959_PlaylistManager.getPackagePrefix());
						if (savedTrackTitle != null && !savedTrackTitle.isEmpty()) {
							startServiceIntent.putExtra("com.mivorio.dev710560.app899058.extra.TITLE", savedTrackTitle);
						}
						Intent loadIntent = Audio490959_PlaylistManager.createLoadIntent(this, "Audio490959_playlist.json");
						startServiceIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, startServiceIntent, 0);
						if (playIntent != null) {
							// A bound cache service takes the request directly; otherwise the same
							// request is sent as a started-service intent carrying the auto-play
							// PendingIntent.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, playIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Queues a download only, without auto-play; live streams and items that cannot be
			// downloaded are skipped.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (cacheService == null) {
							Intent newIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							newIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", audioItem.uri);
							newIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", false);
							startService(newIntent);
						} else {
							cacheService.downloadIfAbsent(audioItem.uri);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound service; without it the request is dropped.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Both groups simply play the row, the same as tapping it.
			case 14:
			case 15: {
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause, and stop in the next group, act only when the row is the service's current
			// track in this same playlist; other rows are ignored.
			case 16: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Restarts the current track from 0 and resets its recorded cache size to 0. For any
			// other row only the size is reset, which needs the cache service.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							String source = playlist.getUri(position);
							cacheService.setItemSize(source, 0);
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else if (cacheService != null) {
						String source = playlist.getUri(position);
						cacheService.setItemSize(source, 0);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file, through the bound service or by starting it with a DELETE
			// intent.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent newIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							newIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", audioItem.uri);
							startService(newIntent);
						} else {
							cacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			// Hands this playlist to the service and starts its current index, or index 0 with no
			// playlist, as a plain player.
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The index is read after setPlaylist, so it is whatever the playlist holds as
					// current.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.prev: {
				boolean isCurrent = isPlayingCurrentPlaylist();
				if (isCurrent) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					// When the service plays another playlist, previous and next only move this
					// list's current index and redraw; nothing starts playing.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.next: {
				boolean isCurrent = isPlayingCurrentPlaylist();
				if (isCurrent) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			// Toggles between the two shuffle modes and shows a toast naming the new state.
			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at each step.
			case R.id.indicator_repeat:
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
				break;
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * statusText is stored even when the view cannot be found, so the text is still saved and
	 * restored with the instance state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Exactly one button is visible whenever both are found: pause only while playing this
	 * screen's playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isCurrent = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isCurrent ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The seek bar is looked up fresh on every call. While the service plays this playlist it
	 * shows the duration, position and title and ticks each second; otherwise every control is
	 * reset to the idle no_track state.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service's title fills the line only when nothing meaningful is shown, so a
				// stream title set by broadcast is not overwritten.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTitle());
				}
				int progress = audioService.getPosition();
				String time = "";
				// -1 means the player has no position yet, which is shown as 0:00.
				if (progress != -1) {
					seekBar.setProgress(progress);
					time = TimeFormatter.format(progress);
				} else {
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTimeText(time);
				int itemDuration = audioService.getDuration();
				if (itemDuration != -1) {
					time = TimeFormatter.format(itemDuration);
				} else {
					time = "0:00";
				}
				setTotalTimeText(time);
				// Starts the once-a-second progress updates; progressUpdater keeps rescheduling
				// itself while the service is playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// The listener is reinstalled on every call. A user drag seeks only when this playlist
			// is playing, but the elapsed-time label follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String position = TimeFormatter.format(progress);
							setCurrentTimeText(position);
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// Idle state: disabled bar, play button showing, zeroed times, placeholder title, no
			// blinking, and a list redraw.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Refreshes position and time every 1000 ms. It stops rescheduling once the service is no
	 * longer playing, or once onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int playPosition = audioService.getPosition();
				if (playPosition != -1) {
					seekBar.setProgress(playPosition);
					String position = TimeFormatter.format(playPosition);
					setCurrentTimeText(position);
				} else {
					seekBar.setProgress(playPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * Plays a row through the service. The local current index is set first, even when nothing can
	 * be played, so the list highlights the choice.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item is taken from the adapter at the same position; a missing adapter or item means
		// nothing is sent to the service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", position);
			startService(intent);
			// Cleared so the next setTrackTitle looks up the title view again.
			titleView = null;
			// If the service is not bound yet, the play intent itself is used to bind, and
			// onServiceConnected refreshes the controls when the binding completes.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist. The age limit is in milliseconds, and the
	 * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void schedulePlaylistLoad(long maxAgeMilliseconds) {
		Intent serviceIntent = new Intent("com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.action.LOAD", null,
			this, Audio490959_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490959_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(serviceIntent);
	}

	/**
	 * Asks the manager to expand the playlist from the four resource arrays and save the result.
	 * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void requestPlaylistExpand() {
		Intent serviceIntent = new Intent("com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio490959_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio490959/playlist_17";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = this.getClass().getName();
		// A new playlist with the same key, modes and id is installed as the manager's current
		// list before the service starts, so the manager works on that object.
		Audio490959_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio490959_track_files);
		serviceIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio490959_track_titles);
		serviceIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio490959_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio490959_track_types);
		serviceIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490959_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}

	/**
	 * Uses the track index remembered before the prompt. An empty or denied result saves nothing,
	 * and the pending state is cleared for every request code, including codes passed to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_SAVE_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_SAVE_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_SAVE_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning from the write-settings screen either continues to the storage permission step
	 * with the remembered request or drops the request when writing is still not allowed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Hands a new list to the service while keeping its place. A service playing a different
	 * playlist is left untouched. For the same playlist, the current index is found by position,
	 * then item equality, then URI. For example, if the service plays item X at index 3 and the
	 * new list has X at 5, the new list's current index becomes 5.
	 */
	private void applyPlaylistToService(Playlist list) {
		if (audioService != null && list != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// Callers assign list to playlist before calling, so an identical service list
				// needs no index carry-over.
				if (!current.isIdenticalTo((Object) playlist)) {
					if (!current.isSamePlaylist(list)) {
						return;
					}
					// Carry the service's current track over to the new list.
					int index = current.getCurrentIndex();
					// The service's index is trusted only while it still points at the item the
					// service reports as current; otherwise the item is searched for in the new
					// list.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = list.indexOf(currentItem);
							if (index == -1) {
								index = list.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that cannot be found, -1, is not applied, so the new list keeps its
					// own current index.
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service has a list, and
				// saveScrollPosition later saves it.
				list.playerState = audioService.getState();
			}
			audioService.setPlaylist(list);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Creates the adapter on first use or swaps the list into the existing one, then restores the
	 * saved scroll position. A pending auto-play runs only when the service is stopped, or paused
	 * on another playlist, so a track this screen is already playing is not restarted.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio490959));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// autoPlayTrack is cleared even when the service is busy and the track was not played.
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playlistRefreshPending) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				// Nothing was pending, so the early return leaves playlistRefreshPending as it
				// was.
				return;
			}
			playlistRefreshPending = false;
		}
	}

	/**
	 * Asks the manager to write the current list to the JSON file.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.action.SAVE", null,
			this, Audio490959_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490959_playlist.json");
		// The manager reads its static current playlist, so this assignment must come before the
		// service is started.
		Audio490959_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void setCurrentPlaylistModes() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The dialog ids and the request codes are separate number spaces, so REFRESH_DIALOG_ID and
	 * REQUEST_CODE_SAVE_ALARM may both be 3.
	 */
	private static final int REFRESH_DIALOG_ID = 3;
	private static final int TRACKINFO_DIALOG_ID = 2;
	private static final int REQUEST_CODE_SAVE_RINGTONE = 1;
	private static final int REQUEST_CODE_SAVE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SAVE_ALARM = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * The refresh dialog is an indeterminate progress dialog whose cancellation stops the running
	 * info task. The track-info dialog inflates its own view, which onPrepareDialog fills each
	 * time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case REFRESH_DIALOG_ID: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the fetch and forgets the item; removeDialog discards the
				// dialog, so the next request builds a new one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(REFRESH_DIALOG_ID);
						}
					}
				});
				break;
			}
			// Both dismissal paths clear showingTrackInfo, so the dialog is not reopened after
			// recreation.
			case TRACKINFO_DIALOG_ID: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog =
					new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, each section's heading, divider and text are shown only when that text
	 * is non-empty. For the progress dialog, the fetch that fills those fields is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACKINFO_DIALOG_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					// An empty title falls back to the track_has_no_title text, so the title line
					// is never blank.
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						// The scroll offset is applied in a posted runnable, after layout, when
						// the description has its height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == REFRESH_DIALOG_ID) {
			// Captured in a final local because the callbacks clear the pendingItem field before
			// they use the item.
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams query station metadata, unless that URL already failed as
				// unparsable or not a station, in which case the dialog opens at once with empty
				// stream info.
				if (item.type.isLive()) {
					if (isUrlChanged(item.uri)) {
						pendingItem = item;
						FetchArtInfoTask.DownloadListener2 listener = new FetchArtInfoTask.DownloadListener2() {
						    @Override
						    public void onInfoLoaded(ShoutcastInfo info) {
						        showTrackInfoDialogAsync(item, info);
						    }

						    @Override
						    public void onError(String url, int code) {
						        // Only these two errors mark the URL, so that later requests skip
						        // the fetch; other error codes leave it eligible for another try.
						        if (code == FetchArtInfoTask.ERROR_UNPARSABLE || code == FetchArtInfoTask.ERROR_NOT_A_STATION) {
						            lastFailedUrl = url;
						        }
						    }
						};
						FetchArtInfoTask task = new FetchArtInfoTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfoDialogAsync(item, ShoutcastInfo.empty());
					return;
				}
				// For files, an asset is read through its file descriptor and anything else
				// through a stream task; both report through the same callback.
				pendingItem = item;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfoLoaded(AudioInfo info) {
						final String title = info == null ? null : info.title;
						final String artist = info == null ? null : info.artist;
						final String album = info == null ? null : info.album;
						final String year = info == null ? null : info.year;
						pendingTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(REFRESH_DIALOG_ID);
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACKINFO_DIALOG_ID);
								}
							});
						}
					}
				};
				// Missing title, artist, album or year arrive as null, and the dialog code below
				// falls back to the playlist item's own title and description.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path joins the playlist folder and the file name, for example
						// folder "music" and "a.mp3" give "music/a.mp3"; a null or empty folder
						// leaves the name unchanged.
						String assetName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						return;
					} catch (IOException e) {
						// An asset that cannot be opened still shows the dialog, filled from the
						// playlist item alone.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(REFRESH_DIALOG_ID);
									showTrackInfoDialog(item, ShoutcastInfo.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACKINFO_DIALOG_ID);
								}
							});
						}
						return;
					}
				}
				// Non-asset items are handed to StreamInfoTask with their URI.
				StreamInfoTask task = new StreamInfoTask(listener);
				pendingTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			// With no item to fetch, the progress dialog is removed at once.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(REFRESH_DIALOG_ID);
					}
				});
			}
		}
	}

	/**
	 * Derives the control tints. -1 takes the active colour from the toolbar theme, and any other
	 * value is used as given. The inactive colour is then derived from the theme and the active
	 * colour, falling back to the active colour when the theme has none.
	 */
	private void applyToolbarColors(int decorColor) {
		if (decorColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeTint = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, themeId));
			}
		} else {
			activeTint = decorColor;
		}
		inactiveTint = activeTint;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, themeId), activeTint);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeTint);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
		// recolour them for the current mode.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeTint);
		}
	}

	/**
	 * A background of -1 leaves the controls' background unchanged. The text colour goes to
	 * applyToolbarColors, where -1 again means deriving tints from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * Collapsing the action view stops the spinner, and clearing progressWhenReady keeps a later
	 * menu creation from restarting it.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * With no menu item yet, only the flag is set, and onCreateOptionsMenu starts the animation
	 * later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Binds both services and registers the three receivers once each, then draws the controls.
	 * Until onServiceConnected runs, updateSeekBar shows the idle state.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// cacheBound takes bindService's return value, so a failed bind is retried on the next
		// onStart.
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.mivorio.dev710560.app899058.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		playerMode = PodcastPreferences.getPlayerType(this);
		// bindPending blocks a second bind while the first is still connecting; playTrack uses the
		// same flag.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent service = new Intent("com.mivorio.dev710560.app899058.audio.action.START", null, this,
				AudioService.class);
			service.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
			bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Draws the controls immediately from whatever service state is known.
		updateSeekBar();
	}

	/**
	 * Undoes onStart. Unbinds both services, saves an expandable playlist unless the manager is
	 * already saving, cancels any cache-sync task and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (playlistExpandable && !Audio490959_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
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
		// Clearing the cached views makes the next lookups search again, and the null seekBar
		// stops progressUpdater from rescheduling itself.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels any info fetch so its callback finds nothing to show, and stops the blink timer
	 * before the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Sets a track as ringtone, notification or alarm by starting SetRingtoneService with the
	 * item, its folder and the sound type. Mounted external storage, a valid row, a non-live track
	 * and, for ringtones, a voice-capable device are required first; each failure shows its own
	 * toast.
	 */
	private void saveAsSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					// Live streams cannot become sounds; the toast names the sound type.
					if (item.type.isLive()) {
						String title = getSoundTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, title), Toast.LENGTH_LONG).show();
					} else if (!isVoiceCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String title = getSoundTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, title), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; saveAsSound passes only these three.
	 */
	private String getSoundTypeName(int soundType) {
		int resId = 0;
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			// Any other type throws IllegalArgumentException rather than returning an empty name.
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Empty or null messages are skipped. The single Toast is created on first use and then has
	 * its text replaced, so repeated taps update one toast.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * When the delayed ad load fires, the content ad is loaded into the same layout that onCreate
	 * used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}
}
