/*
 * Runs a screen that plays one playlist. It builds or loads a Playlist, shows it in a
 * RecyclerView, and mirrors and controls playback in a bound AudioService, while a bound
 * AudioCacheService keeps track of downloaded copies of tracks. onCreate either builds a fixed
 * playlist straight from resource arrays or asks Audio490956_PlaylistManager to load or expand it;
 * PlaylistManagerReceiver then swaps the result into the list and the service. onStart binds both
 * services and registers three local broadcast receivers, and onStop unbinds, unregisters and
 * drops the cached views. Playback changes arrive as AudioServiceReceiver broadcasts and through a
 * one-second poll while playing; ringtone, share, cache and track-info actions go through context
 * menu groups, permission requests and dialogs 2 and 3.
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
 * Implements View.OnClickListener for the transport buttons and both PlaylistAdapter listener
 * interfaces, so the adapter passes row taps to onItemClick and row context menus to
 * onCreateItemContextMenu.
 */
public class Audio490956 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
	private static boolean logEnabled = true;
	/**
	 * Shared by every instance of the screen; in this class only isParentReachable uses it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Holds the last text passed to setTrackTitle, even when the title view is missing. Several
	 * paths compare it with the no_track string to decide whether to blank or refill the title,
	 * and onSaveInstanceState saves it so onCreate can show it again.
	 */
	private String statusText;
	/**
	 * Set from bindService's return value in onStart and by the cache connection callbacks; onStop
	 * unbinds only when it is true, so a refused bind is never unbound.
	 */
	private boolean cacheBound;
	private boolean retainingInstance;
	/**
	 * Asks for track 0 to start once both the service and the playlist exist; onServiceConnected
	 * or refreshList clears it as soon as it acts on it.
	 */
	private boolean autoPlayFirst;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Decides whether the options menu keeps the refresh item; set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set in onCreateOptionsMenu and null until the menu exists, which is why startRefreshProgress
	 * sometimes can only park its request.
	 */
	private MenuItem refreshItem;
	/**
	 * Holds a spinner start that was requested before the refresh item existed, so
	 * onCreateOptionsMenu can replay it; it is saved across recreation.
	 */
	private boolean progressPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;
	/**
	 * Obtained in onCreate; onStart and onStop register and unregister all receivers through it,
	 * so they depend on onCreate having run.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created during construction on the activity's thread, so the runnables posted to it from
	 * task callbacks run where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Set by audioConnection and cleared only in onDestroy; binding is asynchronous, so almost
	 * every use checks it for null first.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder and its referenced service taken out; the null
			// checks on audioService below still guard the rest of this callback.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The controls are refreshed first so the title, seek bar and buttons match whatever
			// the service was already doing before this screen bound.
			updateControls();
			// A paused track of this playlist makes the elapsed time blink, in the same way as the
			// Paused case in AudioServiceReceiver.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist playlistInService = audioService.getPlaylist();
					// A service that holds no tracks takes this playlist without starting
					// playback, so later play requests refer to this list's indexes.
					if (playlistInService == null || playlistInService.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					} else {
						// When the service already holds the same logical playlist, the service's
						// instance replaces the local one so both share one object. The adapter is
						// pointed at it so rows show the service's current index and order.
						if (playlist.isSamePlaylist(playlistInService)) {
							playlist = playlistInService;
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(playlistInService);
							}
						}
					}
					// An AutoPlayTrack index from the launching intent takes precedence over
					// autoPlayFirst. Both are cleared so a later reconnect does not restart
					// playback.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else {
						if (autoPlayFirst) {
							playTrack(0);
							autoPlayFirst = false;
						}
					}
				}
			}
			// The indicators are redrawn once the service is known, because getShuffleMode and
			// getRepeatMode may fall back to the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes here; audioService keeps its reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Points the cache at the shared cache file, then folds this screen's own cache file
			// into it and removes that file.
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio490956_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The pending load is dropped together with the connection.
			pendingLoad = null;
		}
	};
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Holds the running cache reconciliation task; onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Walks every playlist item off the main thread and reconciles its AudioCacheService entry
	 * with the file on disk, the network state and the service's current track. It returns true
	 * when any entry changed, so onPostExecute knows to rebind the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The owning screen. doInBackground dereferences it at once, so it must be assigned before
		 * execute.
		 */
		Audio490956 activity;
		@Override
		protected Object doInBackground(Object[] params) {
			boolean result = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both are read once per run.
				final boolean onWifi = ConnectionState.isWifi();
				final boolean online = ConnectionState.isOnline();
				AudioItem currentItem = null;
				boolean isPlayingThisPlaylist = false;
				// With a bound service, each item gets both the pin and download bookkeeping and a
				// play-state mark; the else branch further down does only the bookkeeping.
				if (activity.audioService != null) {
					// The current item is taken from the service only when it plays this same
					// playlist; otherwise an empty item is compared, so no row counts as current
					// unless isSameAs matches it.
					isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isPlayingThisPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Cancellation is checked once per item, so onStop's cancel(true) ends the
						// walk between two items rather than partway through one.
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A pinned entry stays pinned only while on Wi-Fi with its file
								// still present. For example, a pinned track whose file was
								// deleted loses the flag even on Wi-Fi, and going off Wi-Fi unpins
								// every pinned track.
								if (cacheItem.pinned) {
									boolean include = onWifi && activity.hasCachedFile(cacheItem.fileName);
									if (!include) {
										activity.cacheService.setItemFlag(url, false);
										result = true;
									}
								} else {
									// An unpinned entry that finished downloading is pinned when
									// on Wi-Fi with its file present, and otherwise reset to NONE.
									// Either way the row changed, so result becomes true.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean include = onWifi && activity.hasCachedFile(cacheItem.fileName);
										if (include) {
											activity.cacheService.setItemFlag(url, true);
										} else {
											activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
										}
										result = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED entry starts downloading only when online and the item
								// is a downloadable, non-live track. Other states fall through to
								// the check for a stale playing mark.
								if (online && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.downloadIfAbsent(item.uri);
									}
								} else {
									// A PLAYING or STREAMING mark left on anything other than the
									// service's current track of this playlist is turned into
									// STOPPED.
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										if (!isPlayingThisPlaylist || !isCurrent) {
											activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
											result = true;
										}
									}
								}
							}
							// The service's current track then gets a state that matches the
							// player: STREAMING or PLAYING while playing, and PAUSED while paused.
							// A stopped player leaves the entry as the steps above set it.
							if (isPlayingThisPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a bound service only the pin and download bookkeeping runs; queued
					// downloads and play states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.pinned) {
									boolean include = onWifi && activity.hasCachedFile(cacheItem.fileName);
									if (!include) {
										activity.cacheService.setItemFlag(url, false);
										result = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean include = onWifi && activity.hasCachedFile(cacheItem.fileName);
										if (include) {
											activity.cacheService.setItemFlag(url, true);
										} else {
											activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
										}
										result = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return result;
		}
		@Override
		protected void onPostExecute(Object value) {
			// The flag from doInBackground decides whether the adapter needs a full rebind.
			Boolean bval = (Boolean)value;
			// A cancelled task leaves the list alone even if entries changed before cancellation.
			if (!this.isCancelled()) {
				if (bval) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		@Override
		protected void onCancelled() {
		}
	}
	/**
	 * True only when the cache service is bound, the key is non-empty and the path the service
	 * maps it to exists. A null or empty file name returns false without touching the disk.
	 */
	private boolean hasCachedFile(String fileKey) {
		return cacheService != null && fileKey != null && fileKey.length() > 0 && new File(cacheService.getFilePath(fileKey)).exists();
	}
	/**
	 * Turns the service's local broadcasts into UI updates, but only while the service plays this
	 * screen's playlist; broadcasts about any other playlist are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
					// valueOf throws on a missing or unknown state name, so the service must
					// always send a PlayerState name in this extra.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
					switch (state) {
						// Preparing shows the new title and the pause button and resets the
						// elapsed time to zero before the first position update arrives.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTitle());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							// The seek bar may have been cleared by onStop, so it is looked up
							// again before it is reset.
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();
							// The title is blanked unless it already shows no_track, so an
							// explicit no-track message survives a stop.
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
						case Playing:
							// Playing reruns updateControls so the seek range, duration text and
							// one-second progress polling start for the new track.
							updateControls();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						// Paused shows the play button and starts the elapsed-time blinking.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						default:
							break;
					}
					// Rows are rebound after every state change so the list can show each track's
					// play state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position extra resets the bar and the elapsed text to zero.
						int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app899058.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String value = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. Non-empty text is blanked when the service is
					// stopped and the title does not already say no_track, so old now-playing text
					// does not linger after a stop.
					if (value == null || value.length() == 0) {
						value = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getState() == AudioService.PlayerState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									value = "";
								}
							}
						}
					}
					setTrackTitle(value);
				} else if ("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev710560.app899058.broadcast.ERROR".equals(action)) {
					// Error text replaces the title; because it is not no_track, updateControls
					// will not overwrite it with the service's title.
					String message = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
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
	 * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the local
	 * one, a failed load starts an expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app899058.Audio490956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// rePlay is decided before the playlist is replaced: the service gets the new list
				// when it has none or still holds the same playlist as the old one.
				boolean rePlay = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					rePlay = true;
				}
				// The current modes are read first because the loaded list carries whatever modes
				// were saved with it, and the user's present choice must win.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio490956_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// The service's current track and state are carried over before the list and
					// indicators are redrawn.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only this path saves again. The expansion path relies on the
					// SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
					savePlaylist();
					if (rePlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();
					// As on connect, a paused track of this playlist resumes the elapsed-time
					// blinking.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev710560.app899058.Audio490956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the playlist from the resource arrays,
				// which also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app899058.Audio490956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean rePlay = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					rePlay = true;
				}
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio490956_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (rePlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager delivered no playlist.
				stopRefreshProgress();
			} else if ("com.mivorio.dev710560.app899058.Audio490956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev710560.app899058.Audio490956.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException on an unknown name, so the manager
					// must send a PlaylistStatus name in this extra.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	// Hands the new playlist to the service, carrying over the current track and play state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's list differs from the current local list, the new list is
				// accepted only when it is the same logical playlist; otherwise the method returns
				// before setPlaylist and the service keeps its own list.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only while it still points at the
					// service's current item. Otherwise the item is looked up in the new list by
					// identity, then by URI; for example, a rebuilt entry for the same track is
					// found again by its uri.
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
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the player state lets saveListPosition later record the service's real
				// state for this list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	/**
	 * The playlist travels through the manager's static current-playlist slot rather than through
	 * the intent, so setCurrentPlaylist has to come before startService.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev710560.app899058.Audio490956.PlaylistManager.action.SAVE", null, this, Audio490956_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490956_playlist.json");
		Audio490956_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(saveIntent);
	}
	/**
	 * Seeds the manager's current playlist from an expander carrying the key, the current modes
	 * and the class name as id. The manager then fills it from the four resource arrays and saves
	 * it, and the result comes back as PLAYLIST_EXPANDED or an ERROR status.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev710560.app899058.Audio490956.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio490956_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Audio490956/playlist_" + String.valueOf(15);
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.playlistId = getClass().getName();
		Audio490956_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID", R.array.Audio490956_track_files);
		expandIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio490956_track_titles);
		expandIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio490956_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio490956_track_types);
		expandIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490956_playlist.json");
		expandIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner starts after the request is sent; PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// status stops it.
		startRefreshProgress();
	}
	/**
	 * Always returns audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Stops onStart from issuing a second bindService while one is already in flight; onStop
	 * clears it together with serviceBound.
	 */
	private boolean bindRequested = false;
	int appIndex = -1;
	/**
	 * A ringtone request parked across the settings screen, the permission dialog and the system
	 * prompt: the SET_ constant and the row index, with -1 meaning none.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private Playlist playlist;
	private PendingLoad pendingLoad;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so quick successive messages replace each other instead of queueing.
	 */
	private Toast toast = null;
	private int swatchColor;
	/**
	 * Tints for active and inactive controls; applyToolbarColor replaces both before the indicator
	 * updaters use them.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Feature switches for the context menu and share action. With these initial values only
	 * sharing is offered, so the ringtone, notification and alarm entries never appear.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the elapsed-time view between visible and invisible; stopBlinking leaves it
	 * visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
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
	/**
	 * Content of the track info dialog (id 2). It is filled before showDialog(2) and saved in
	 * onSaveInstanceState so the dialog can be shown again after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose information is being fetched while the progress dialog (id 3) is up; null
	 * when no fetch is waiting.
	 */
	AudioItem pendingItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog(2) and filled in onPrepareDialog(2).
	 */
	private View trackInfoView;
	/**
	 * The running metadata task; the progress dialog's cancel and onDestroy cancel it.
	 */
	LoadTask loadTask;
	/**
	 * Stream URL last found to be unparsable or not a station; isNewUrl skips metadata fetches for
	 * it. It is written from a task listener and saved across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * Polls the service while it plays. Each run updates the bar and elapsed text and reposts
	 * itself only if isPlaying is still true, so a pause or stop ends the loop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int p = audioService.getPosition();
					if (p != -1) {
						seekBar.setProgress(p);
						setCurrentTime(TimeFormatter.format(p));
					} else {
						seekBar.setProgress(p);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	/**
	 * True only when the service is bound, a playlist exists and the service holds the same
	 * logical playlist; most updates driven by the service are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Builds share text for one item: the title, then album, artist and year in brackets, then the
	 * URI when shareable. For example, title Song, no album, artist A and year 1999 give Song (A,
	 * 1999). Without a title the URI alone is used.
	 */
	private String describeTrack(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				String info = title;
				if (hasAlbum || hasArtist || hasYear) {
					info += " (";
					if (hasAlbum) {
						info += album;
						if (hasArtist) {
							info += ", " + artist;
						}
						if (hasYear) {
							info += ", " + year;
						}
					} else if (hasArtist) {
						info += artist;
						if (hasYear) {
							info += ", " + year;
						}
					} else if (hasYear) {
						info += year;
					}
					info += ")";
				}
				if (item.hasShareableUri()) {
					if (info.length() > 0) {
						info += " ";
					}
					info += item.uri;
				}
				trackInfo = info;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}
		// Even an item with no information is wrapped in the listening_to string, here with an
		// empty argument.
		return getString(R.string.listening_to, trackInfo);
	}
	/**
	 * Receives stream metadata from a task listener, clears the fetch state and posts the switch
	 * from dialog 3 to dialog 2 onto the handler so the dialog calls run on the activity's thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		loadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String scText = "";
					// No metadata, whether null or the empty instance, shows just the item title.
					// Otherwise the song title follows after a blank line, and the status,
					// listener and bitrate lines fill the stream section.
					if (info == null || info == ShoutcastInfo.empty()) {
						scText = "";
						trackInfoTitle = item.title;
					} else {
						String newline = System.getProperty("line.separator");
						String linesep = newline + newline;
						trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + linesep + info.getSongTitle() : item.title);
						if (info.online != 0) {
							scText += getString(R.string.metadata_status_online) + newline;
						} else {
							scText += getString(R.string.metadata_status_offline) + newline;
						}
						scText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
						scText += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
						scText += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
						scText += getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Tag fields are blanked for live streams, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = scText;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position and consumes any pending auto-play request.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio490956);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Auto-play starts only when it interrupts nothing: the service is stopped, or
					// paused on another playlist. A paused track of this same playlist stays
					// paused, and the request is discarded either way.
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}
	}
	/**
	 * Expanding the refresh item's action view shows the progress; before the menu item exists the
	 * request is parked in progressPending.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	/**
	 * Clears the parked request as well, so a later onCreateOptionsMenu does not start the spinner
	 * again.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}
	/**
	 * Modes are stored under a fixed preferences name that other screens can share, unlike the
	 * list position, which uses this activity's own preferences.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("com.mivorio.dev710560.app899058.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * The saved preference wins. The playlist, the service and SEQUENTIAL are reached only when
	 * that lookup yields null, which happens only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode(); // app preferences
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL; // fallback
			}
		}
		return mode;
	}
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode(); // app preferences
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF; // fallback
			}
		}
		return mode;
	}
	/**
	 * A missing key falls back to SEQUENTIAL; a stored name that is not a ShuffleMode makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}
	/**
	 * A missing key falls back to OFF; an unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}
	/**
	 * Applies the mode to the service, the local playlist, the indicator and the preferences, in
	 * that order. A toast appears only for a non-empty message, so menu selections pass null and
	 * stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("REPEAT_MODE", mode.name());
				prefsEd.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	/**
	 * On SHUFFLE, reshuffles the local list, then the service's list only if its order now differs
	 * from the local one. When both sides share one instance, as onServiceConnected arranges, the
	 * list is therefore shuffled once, not twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
		}
		Playlist serviceListCurrent = audioService != null ? audioService.getPlaylist() : null;
		if (serviceListCurrent != null) {
			serviceListCurrent.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					boolean needsShuffle = !serviceListCurrent.hasSameOrder(playlist);
					if (needsShuffle) {
						serviceListCurrent.shuffle();
					}
				} else {
					serviceListCurrent.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("PLAYLIST_MODE", mode.name());
				prefsEd.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	/**
	 * Checks storage, playlist, index and item before handing the item, the playlist folder and
	 * the type to SetRingtoneService; each failure shows its own long toast. Live streams are
	 * refused, and so is a ringtone on a device without a phone radio.
	 */
	private void setRingtone(int index, int type) {
		boolean mounted = isExternalStorageMounted();
		if (mounted) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						boolean allowCellular = isCellular();
						if (!allowCellular && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_ITEM", item);
							String folder = playlist.folder;
							ringtoneIntent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_FOLDER", folder);
							ringtoneIntent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Before Build.VERSION_CODES.M writing system settings needs no runtime grant, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager counts as cellular.
	 */
	private boolean isCellular() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Throws for any type other than the three RingtoneManager types this screen uses.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	/**
	 * Parks the request, then offers the system write-settings screen for this package under
	 * request code 50; onActivityResult resumes the parked request if the grant was given.
	 * Declining or cancelling the dialog clears it.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev710560.app899058"));
								startActivityForResult(writeSettingsIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	/**
	 * Second step of setting a sound. Without storage write permission it asks for it, showing a
	 * rationale dialog first when the system suggests one, and uses the SET_ code as the request
	 * code so onRequestPermissionsResult knows the sound type. With the permission it sets the
	 * sound at once and clears the parked request.
	 */
	private void requestSaveWithPermission(final int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio490956.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			switch (requestCode) {
				case SET_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * One listener serves both buttons and tells them apart by its which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	/**
	 * Resyncs the transport area with the service. When this playlist is the one playing, it
	 * enables seeking, loads duration, position and title, and starts progress polling; otherwise
	 * it resets everything to the idle no_track state.
	 */
	private void updateControls() {
		// Looked up on every call because onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is shown or it still says no_track, so
					// a message set by an ERROR broadcast is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}
					int p = audioService.getPosition();
					final String timeString;
					if (p != -1) {
						seekBar.setProgress(p);
						timeString = TimeFormatter.format(p);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					int d = audioService.getDuration();
					final String durationString;
					if (d != -1) {
						durationString = TimeFormatter.format(d);
					} else {
						durationString = "0:00";
					}
					setTotalTime(durationString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is installed on each call. Only user drags seek, and only while
				// this playlist is still playing; the elapsed text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
					@Override public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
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
	}
	/**
	 * Shows exactly one of play and pause: pause only when the caller reports playing and the
	 * service holds this playlist. For example, the service playing another playlist still shows
	 * play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Stopping also forces the elapsed text visible, since the blinker may have left it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * statusText is updated even if the view is missing, so later comparisons and the saved state
	 * see the latest title.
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
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	/**
	 * Asks the manager to load the saved JSON playlist, sending autoLoadHours as
	 * MAX_AGE_MILLISECS; onCreate passes 0 when track info was showing or being fetched. The
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long autoLoadHours) {
		Intent loadIntent = new Intent("com.mivorio.dev710560.app899058.Audio490956.PlaylistManager.action.LOAD", null, this, Audio490956_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490956_playlist.json");
		loadIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS", autoLoadHours);
		startService(loadIntent);
	}
	/**
	 * Marks the index current, hands the whole playlist to the service and sends a play intent
	 * carrying the index. The item check goes through the adapter, so an index it cannot resolve
	 * does nothing.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", index);
				this.startService(playIntent);
				// Clearing the cached title view makes setTrackTitle look it up again.
				titleView = null;
				// startService keeps the service running apart from the binding. When not yet
				// bound a bind is requested and onServiceConnected refreshes the controls;
				// otherwise they are refreshed now.
				if (!serviceBound) {
					bindRequested = true;
					this.bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}
	/**
	 * Index from the launching intent's AutoPlayTrack extra, -1 for none; onServiceConnected or
	 * refreshList consumes it once.
	 */
	private int autoPlayTrack = -1;
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer attached to the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				// The ringtone entry also needs a phone radio, matching the check in setRingtone.
				final boolean allowCellular = isCellular();
				if (allowCellular) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Dispatches on the group id, with the item id as the playlist position. An id of -1 or an
	 * unknown group goes to the superclass; every handled group returns true even when its guard
	 * skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Sound entries first check the system settings grant, then the storage permission;
			// both paths end in setRingtone.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSaveWithPermission(SET_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSaveWithPermission(SET_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSaveWithPermission(SET_ALARM, index);
					} else {
						requestWriteSettingsPermission(SET_ALARM, index);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					// The share text comes from describeTrack, with a generic listening_to line
					// naming the app when the description is empty.
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String description = describeTrack(audioItem);
							String messageText;
							if (description.length() > 0) {
								messageText = description;
							} else {
								messageText = getString(R.string.listening_to, AppSettings.getAppName(this, appIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, messageText);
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
			case 6:
				// Track info parks the item in pendingItem and shows the progress dialog (3);
				// onPrepareDialog(3) starts the actual fetch.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download with autoplay: builds a play intent for AudioService and a playlist
				// load intent, wraps both in PendingIntents and hands the play one to the cache
				// service with autoplay requested. Two separate RequestCodes.next values keep the
				// two PendingIntents from matching each other.
				if (playlist != null) {
					AudioItem loadItem = playlist.getItem(index);
					if (loadItem != null && loadItem.isDownloadable() && !loadItem.type.isLive()) {
						int pendingIntentRequest = RequestCodes.next();
						Playlist metricsList = playlist;
						String title = loadItem.title;
						Intent autoPlayIntent = new Intent("com.mivorio.dev710560.app899058.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", index);
						autoPlayIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
						if (metricsList != null) {
							autoPlayIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_ID", metricsList.id);
						}
						autoPlayIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_MANAGER_PREFIX", Audio490956_PlaylistManager.getKeyPrefix());
						if (title != null && !title.isEmpty()) {
							autoPlayIntent.putExtra("com.mivorio.dev710560.app899058.extra.TITLE", title);
						}
						Intent loadIntent = Audio490956_PlaylistManager.createLoadIntent(this, "Audio490956_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						autoPlayIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						PendingIntent pi = PendingIntent.getService(this, pendingIntentRequest, autoPlayIntent, 0);
						if (pi != null) {
							if (cacheService != null) {
								cacheService.download(loadItem.uri, false, true, pi);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", loadItem.uri);
								cacheIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY_INTENT", pi);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download only, without autoplay; live and non-downloadable items are skipped.
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.downloadIfAbsent(cacheItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", cacheItem.uri);
							cacheIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem loadItem = playlist.getItem(index);
						if (loadItem != null) {
							cacheService.cancelDownload(loadItem.uri);
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pause);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stop);
					}
				}
				break;
			case 18:
				// Resetting seeks the service to 0 when the row is the playing one and zeroes the
				// cached size; either change rebinds the list.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(index), 0);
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
			case 19:
				// Deleting goes straight to the bound cache service, or otherwise as a DELETE
				// intent to AudioCacheService.
				if (playlist != null) {
					AudioItem loadItem = playlist.getItem(index);
					if (loadItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(loadItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", loadItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio490956_activity_title);
	}
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Ticks the submenu entries that match the current modes each time the menu opens; an
	 * unexpected mode falls to the off entries through the leading default labels.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu shuffleSub = shuffle.getSubMenu();
			if (shuffleSub != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int modeId;
				switch (mode) {
					default:
					case SEQUENTIAL:
						modeId = R.id.shuffle_mode_off;
						break;
					case SHUFFLE:
						modeId = R.id.shuffle_mode_on;
						break;
				}
				MenuItem item = shuffleSub.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeatSub = repeat.getSubMenu();
			if (repeatSub != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int modeId;
				switch (mode) {
					default:
					case OFF:
						modeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = repeatSub.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Share is either pinned to the action bar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a parked spinner request is replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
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
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Scrolls to the index stored by saveListPosition in this activity's own preferences, or to
	 * the top when none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	/**
	 * Stores the first fully visible row together with the playlist's player state and current
	 * index; commit writes synchronously, so the values are on disk before the activity goes away.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0; // restore to top
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEd = prefs.edit();
				if (prefsEd != null) {
					prefsEd.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEd.putString("playerState", playlist.playerState.name());
						prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEd.commit();
				}
			}
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause lets refreshList restore the position after recreation or a
		// reload.
		saveListPosition();
		retainingInstance = false;
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	/**
	 * Cancels a waiting metadata fetch and stops the blinker so no callback touches the destroyed
	 * screen; the service reference is dropped, the unbind having happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Dialog 2 is refilled from the track info fields every time it is shown; dialog 3 is where
	 * the metadata fetch actually starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (title != null) {
							// An empty title shows the track_has_no_title text instead.
							if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
								title.setText(getString(R.string.track_has_no_title));
							} else {
								title.setText(trackInfoTitle);
							}
						}
						// Each optional section (artist, album, year, stream, description) shows
						// its heading, divider and text only when the text is non-empty; otherwise
						// all three are hidden.
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoArtist);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						text = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoAlbum);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						text = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoYear);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoShoutcast);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						text = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoDescription);
								text.setVisibility(View.VISIBLE);
								// The saved scroll offset is applied in a posted runnable because
								// the new text has not been laid out yet at this point.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3:
				// A local copy of pendingItem is captured so the listeners below keep the item
				// even after the field is cleared.
				final AudioItem infoItem = pendingItem;
				if (infoItem != null) {
					// Live items fetch stream metadata unless their URL was already recorded as
					// bad, in which case dialog 2 opens at once without a stream section.
					if (infoItem.type.isLive()) {
						String streamUrl = infoItem.uri;
						if (isNewUrl(streamUrl)) {
							pendingItem = infoItem;
							FetchArtInfoTask.DownloadListener2 shoutcastListener = new FetchArtInfoTask.DownloadListener2() {
							    @Override
							    public void onInfoLoaded(ShoutcastInfo info) {
							        showTrackInfo(infoItem, info);
							    }

							    @Override
							    public void onError(String url, int code) {
							        if (code == FetchArtInfoTask.ERROR_UNPARSABLE || code == FetchArtInfoTask.ERROR_NOT_A_STATION) {
							            lastBadHtml = url;
							        }
							    }
							};
							FetchArtInfoTask metadataTask = new FetchArtInfoTask(shoutcastListener);
							loadTask = metadataTask;
							metadataTask.execute(new String[]{streamUrl});
						} else {
							showTrackInfo(infoItem, ShoutcastInfo.empty());
						}
					} else {
						// Files read their tags either from a bundled asset, prefixed with the
						// playlist folder, or from the URI; both report through the same callback.
						pendingItem = infoItem;
						TrackInfoCallback listener = new TrackInfoCallback() {
						    @Override
						    public void onTrackInfoLoaded(final AudioInfo info) {
						        loadTask = null;
						        pendingItem = null;
						        if (handler != null) {
						            handler.post(new Runnable() {
						                @Override
						                public final void run() {
						                    removeDialog(3);
						                    // An empty tag title falls back to the playlist title.
						                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : infoItem.title;
						                    trackInfoArtist = info == null ? null : info.artist;
						                    trackInfoAlbum = info == null ? null : info.album;
						                    trackInfoYear = info == null ? null : info.year;
						                    trackInfoShoutcast = "";
						                    trackInfoDescription = infoItem.description;
						                    trackInfoScrollY = 0;
						                    showingTrackInfo = true;
						                    showDialog(2);
						                }
						            });
						        }
						    }
						};
						if (infoItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							loadTask = assetTask;
							try {
								String assetName = infoItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									assetName = folder + "/" + assetName;
								}
								// openFd throws IOException when the asset is missing or stored
								// compressed; the catch closes the progress dialog and shows a
								// toast naming the URI.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
							} catch (IOException e) {
								e.printStackTrace();
								loadTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showToast(getString(R.string.error_trying_to_get_audio_file_metadata, infoItem.uri));
										}
									});
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							loadTask = streamTask;
							streamTask.execute(new String[]{infoItem.uri});
						}
					}
				} else {
					// With no parked item the progress dialog is closed and an unknown-error toast
					// is shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								showToast(getString(R.string.unable_to_get_track_info, getString(R.string.unknown_error)));
							}
						});
					}
				}
				break;
		}
	}
	/**
	 * False for null and for the URL last recorded as bad, so that stream is not fetched again.
	 */
	private boolean isNewUrl(String currentUrl) {
		return currentUrl != null && !currentUrl.equals(lastBadHtml);
	}
	/**
	 * Dialog 2 holds the inflated track info layout and clears showingTrackInfo when closed with
	 * OK or cancelled; dialog 3 is an indeterminate progress whose cancel stops the fetch. Other
	 * code calls removeDialog, so both are rebuilt the next time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling does something only while a task is registered.
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(3);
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
	 * Saves the track info dialog contents, the parked fetch item, the bad URL, the spinner and
	 * refresh flags and the title, so onCreate can rebuild the screen. The scroll offset is read
	 * from the live view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	/**
	 * -1 means no palette colour: the controls background is left unchanged and applyToolbarColor
	 * falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int paletteColor, int textColor) {
		if (paletteColor != -1) {
			swatchColor = paletteColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColor(textColor);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Takes the active tint from the argument or, for -1, from the toolbar theme, and derives the
	 * inactive tint from the theme. It then tints the buttons and time and title texts with the
	 * active colour and the shuffle and repeat indicators with the inactive one, which the
	 * indicator updaters later adjust per mode.
	 */
	private void applyToolbarColor(int customColor) {
		int style = 0;
		if (customColor == -1) {
			style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (style != 0) {
				int themeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, style));
				activeColor = themeColor;
			}
		} else {
			activeColor = customColor;
		}
		inactiveColor = activeColor;
		style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (style != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, style), activeColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	/**
	 * Binds the cache and audio services, registers the three receivers on the local broadcast
	 * manager and refreshes the controls. Each step is skipped when already done, so a repeated
	 * start does not bind or register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (!cacheBound) {
			// bindService's return value becomes cacheBound, so a refused bind is tried again on
			// the next start.
			cacheBound = bindService(new Intent("com.mivorio.dev710560.app899058.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev710560.app899058.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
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
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app899058.Audio490956.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app899058.Audio490956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app899058.Audio490956.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app899058.Audio490956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app899058.Audio490956.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateControls();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, coming back repeats whichever step last completed: EXPANDED
		// expands again, and SAVED reloads with the fixed maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio490956_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	/**
	 * Undoes onStart: unbinds both services, cancels the cache sync and unregisters the receivers.
	 * For an expandable playlist it also saves, unless the manager is already saving or expanding.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (playlistExpandable && !Audio490956_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are cleared so they are looked up again after the next start.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * Inflates the controls stub, wires the buttons and list and restores saved state. It then
	 * builds a fixed playlist from resources directly or asks the manager to load an expandable
	 * one; if the manager is already busy, only the flags and spinner are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio490956_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own ids, so findViewById(R.id.play) and the other
			// button lookups find the buttons.
			stub.setInflatedId(View.NO_ID);
			View image = stub.inflate();
			if (image == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		boolean pendingCacheRefresh = false;
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A parked item means a fetch was in flight, and pendingCacheRefresh then makes
			// autoLoadHours 0 below.
			if (pendingItem != null) {
				pendingCacheRefresh = true;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The intent's auto-play request is honoured only on a fresh start, so a rotation does
			// not replay the track.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// While the manager is loading or expanding nothing new is requested; its broadcast will
		// deliver the playlist.
		if (!Audio490956_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio490956_track_types, R.array.Audio490956_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio490956/playlist_" + String.valueOf(15);
				playlistExpander = playlistExpander.withResources(this,
						R.array.Audio490956_track_files,
						R.array.Audio490956_track_titles,
						R.array.Audio490956_track_descriptions,
						R.array.Audio490956_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.playlistId = getClass().getName();
				playlist = playlistExpander.build();
				refreshList();
			} else {
				needRefreshAction = true;
				long autoLoadHours;
				if (showingTrackInfo || pendingCacheRefresh) {
					autoLoadHours = 0; // track info was showing or being fetched, so load without an age limit
				} else {
					autoLoadHours = 86400000L;
				}
				loadPlaylist(autoLoadHours);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio490956_track_types, R.array.Audio490956_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio490956_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyToolbarColor(-1);
	}
	/**
	 * Handled items return true; the shuffle entries leave handled false and so also reach the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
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
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.share:
				String messageText = "";
				// The share text prefers the service's current title and shareable URI, then the
				// playlist's current item, then a generic listening_to line with the app name.
				if (audioService != null && audioService.hasTrack()) {
					String playValue = audioService.getTitle();
					if (playValue != null && playValue.length() > 0) {
						String status = getString(R.string.no_track);
						if (!playValue.equals(status)) {
							messageText = getString(R.string.listening_to, playValue);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.hasShareableUri()) {
							if (messageText.length() > 0) {
								messageText += " ";
							}
							messageText += audioItem.uri;
						}
					}
				} else if (playlist != null) {
					int selectedIndex = playlist.getCurrentIndex();
					if (selectedIndex != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						String description = describeTrack(audioItem);
						messageText = description;
					}
				}
				if (messageText.length() == 0) {
					messageText = getString(R.string.listening_to, AppSettings.getAppName(this, appIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 returns from the write-settings screen. The result code is ignored and the
		// grant is checked again directly, resuming the parked request when it is present.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestSaveWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Every result, granted or refused, clears the parked request afterwards.
		switch (requestCode) {
			case SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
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
	@Override
	public void onClick(View view) {
		// Play hands the playlist to the service again and plays its current index. Previous and
		// next go through the service only when it plays this playlist; otherwise they move the
		// local current index and rebind the rows.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
					this.startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(pause);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent previous = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					this.startService(previous);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(next);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; two taps
				// from OFF give ALL_TRACKS.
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
			}
		}
	}
	/**
	 * SHUFFLE only retints the icon active, while every other mode resets the icon and tints it
	 * inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain icon tinted active,
	 * and OFF or any other mode tints it inactive. In ALL_TRACKS the second setColorFilter call
	 * replaces the first.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Request codes for the three sound types, used as pendingRequestCode values and as permission
	 * request codes.
	 */
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION = 2;
	private static final int SET_ALARM = 3;

    /**
     * Passes stream metadata to showTrackInfo and records the URL in lastBadHtml for the two
     * unusable-page errors.
     */
    static final class TrackInfoDownloadListener implements FetchArtInfoTask.DownloadListener2 {

    	final Audio490956 owner;
    	final AudioItem item;
	
    	TrackInfoDownloadListener(final Audio490956 owner, final AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}
	
    	@Override
    	public void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
    		owner.showTrackInfo(item, shoutcastInfo);
    	}
	
    	@Override
    	public void onError(String url, int httpError) {
    		// remember the URL only for these two error codes
        	if ((httpError == FetchArtInfoTask.ERROR_NOT_A_STATION) || (httpError == FetchArtInfoTask.ERROR_UNPARSABLE)) {
        		owner.lastBadHtml = url;
        	}
    	}
    }

    /**
     * Closes the progress dialog and shows a long unable_to_get_track_info toast; it touches
     * dialogs, so it must run on the activity's thread.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

    	final Audio490956 owner;
	
    	TrackInfoErrorRunnable(final Audio490956 owner) {
    		this.owner = owner;
    	}
	
    	@Override
    	public void run() {
    		owner.removeDialog(3);
    		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Fills the dialog fields from tags and shows dialog 2. It always uses the item's title,
     * leaves the year as it was, and blanks artist and album when no tags arrive.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {

    	final Audio490956 owner;
    	final AudioItem item;
	
    	TrackInfoLoadedCallback(final Audio490956 owner, final AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}
	
    	@Override
    	public void onTrackInfoLoaded(AudioInfo trackInfo) {
    		owner.removeDialog(3);
    		owner.loadTask = null;
    		owner.trackInfoTitle = item.title;
    		if (trackInfo != null) {
    			owner.trackInfoArtist = trackInfo.artist;
    			owner.trackInfoAlbum = trackInfo.album;
    		} else {
    			owner.trackInfoArtist = "";
        		owner.trackInfoAlbum = "";
    		}
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;
		
    		owner.trackInfoScrollY = 0;
		
    		owner.showingTrackInfo = true;
    		owner.pendingItem = null;
		
    		owner.showDialog(2);
    	}
    }

    /**
     * Opens the track info dialog with only the item's title and description, blanking the tag and
     * stream sections.
     */
    static final class ShowTrackInfoRunnable implements Runnable {

    	final Audio490956 owner;
    	final AudioItem item;
	
    	ShowTrackInfoRunnable(final Audio490956 owner, final AudioItem item) {
    		this.owner = owner;
    		this.item = item;
    	}
	
    	@Override
    	public void run() {
    		owner.removeDialog(3);
    		owner.loadTask = null;
    		owner.pendingItem = null;
    		owner.trackInfoTitle = item.title;
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;
    		owner.trackInfoScrollY = 0;
		
    		owner.showingTrackInfo = true;
		
    		owner.showDialog(2);
    	}
    }
}
