/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of transport controls, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. Loading,
 * expanding and saving the playlist are asked of Audio490940_PlaylistManager by starting it with
 * intents. The new playlist is handed back through a static getter and announced by local
 * broadcasts that PlaylistManagerReceiver handles by swapping it in and pushing it to the player
 * service. Player state comes back through AudioServiceReceiver broadcasts and the once-a-second
 * progressUpdater, which update the seek bar, times, title and play/pause buttons. Binding and
 * receiver registration happen in onStart and are undone in onStop.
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
 * Acts as the click listener for its own transport buttons and receives row clicks and row
 * context-menu requests from PlaylistAdapter through the two adapter interfaces.
 */
public class Audio490940 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

	/**
	 * Intent extra naming a track index to play on launch; onCreate reads it only when there is no
	 * saved state, so recreating the activity does not start the track again.
	 */
	private static final String AutoPlayTrackExtra = "AutoPlayTrack";
	/**
	 * These keys name the Bundle entries written in onSaveInstanceState and read back in onCreate,
	 * so both sides must use the same constant; LastBad7Html holds lastFailedUrl, GettingTrackInfo
	 * holds trackInfoItem and StartProgressWhenActionReady holds refreshAnimating.
	 */
	private static final String ShowingTrackInfo = "ShowingTrackInfo";
	private static final String LastBad7Html = "LastBad7Html";
	private static final String GettingTrackInfo = "GettingTrackInfo";
	private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
	private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
	private static final String NeedRefreshAction = "NeedRefreshAction";
	private static final String TrackInfoTitle = "TrackInfoTitle";
	private static final String TrackInfoAlbum = "TrackInfoAlbum";
	private static final String TrackInfoArtist = "TrackInfoArtist";
	private static final String TrackInfoYear = "TrackInfoYear";
	private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
	private static final String TrackInfoDescription = "TrackInfoDescription";
	private static final String TrackInfoScrollY = "TrackInfoScrollY";
	private static final String StatusText = "StatusText";
	private static boolean firstRun = true;
	/**
	 * Static helper shared by every instance; isParentReachable asks it whether the parent screen
	 * can be reached, passing the fixed string "material".
	 */
	private final static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	/**
	 * True while the track-info dialog (id 2) is meant to be on screen; its OK and cancel handlers
	 * clear it, and onCreate uses a saved true value to ask for a playlist load with a maximum age
	 * of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The track-info strings are filled by fillTrackInfo and the info-task callbacks, read by
	 * onPrepareDialog for dialog 2, and kept in the saved Bundle so the dialog can be refilled
	 * after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's description; captured in onSaveInstanceState, reapplied by a
	 * posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Passed to AppSettings.getAppName when a share message would be empty; this class leaves it
	 * at -1.
	 */
	int defaultColorIndex = -1;
	//last url whose track info could not be loaded
	volatile String lastFailedUrl;
	/**
	 * Last status-bar color from onToolbarSwatchReady, used as the background of the
	 * music_controls layout.
	 */
	private int toolbarColor;
	/**
	 * Request code 1, 2 or 3 for ringtone, notification or alarm, kept while a permission dialog
	 * or the settings screen is open; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name this holds the playlist position of the chosen track: the context menu
	 * passes the position as the type, and it is later handed to setRingtoneFromTrack as its first
	 * (position) argument.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Mirror of the title text, kept by setTitleText even when the view is missing; compared
	 * against the no_track string to tell a real title from the placeholder.
	 */
	private String statusText;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when Playlist.isExpandable reports that the track resources must be expanded; gates
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the playlist and the service exist;
	 * onServiceConnected and refreshPlaylistView clear it after acting.
	 */
	private boolean startPlaybackPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Refresh action item, or null while the menu is not built or refreshNeeded is false;
	 * refreshAnimating records an animation asked for before the item existed so
	 * onCreateOptionsMenu can start it.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	/**
	 * Whether the refresh entry belongs in the options menu; set when the playlist has to be
	 * expanded from resources.
	 */
	private boolean refreshNeeded;
	private PendingLoad pendingLoad;
	/**
	 * The running track-info task; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared once a result is shown.
	 */
	LoadTask pendingTask;
	/**
	 * Item whose info the progress dialog (id 3) should fetch; onPrepareDialog reads it, and it is
	 * saved so a fetch in flight restarts after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * View of the track-info dialog, inflated in onCreateDialog(2) and filled in onPrepareDialog.
	 */
	private View trackInfoView;
	//broadcast receivers
	private AudioServiceReceiver audioReceiver;

	//UI elements
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Bound cache service; cacheBound mirrors the bindService result from onStart and is cleared
	 * in onStop or on disconnect.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private LocalBroadcastManager broadcastManager;

	/** This service manages playback and notifications. */
	private AudioService audioService;
	/**
	 * One Toast reused by showToast so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colors are replaced by applyThemeColors, which onCreate calls before the controls are
	 * shown.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is set by the connection callback; bindingInProgress stops onStart from issuing
	 * a second bind while one is outstanding, and onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and are checked again in
	 * onContextItemSelected; here only sharing is on.
	 */
	private boolean ringtoneSupported = false;
	private boolean notificationSupported = false;
	private boolean alarmSupported = false;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted by the track-info
	 * callbacks run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track to play once the playlist and service are both ready; -1 means none, and it is reset
	 * after use so it is consumed once.
	 */
	private int autoPlayTrack = -1;


	/**
	 * Receives the player service: syncs its playlist with this screen's, refreshes the UI and
	 * runs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The result of serviceRef.get() is checked for null below, so the code allows for the
			// service reference being empty.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Runs first so the seek bar and buttons reflect the service state before the playlist
			// is synced.
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					startBlink();
				}
			}
			// If the service has no tracks it takes this screen's playlist without autostart; if
			// it already holds the same playlist, this screen adopts the service's instance so
			// both share one current index and order, and the adapter is pointed at it.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(Audio490940.this.playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				// An explicit autoplay index wins over startPlaybackPending; both are cleared so
				// playback is requested once per connection.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service; once bound it selects the shared cache file and folds this
	 * activity's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Order matters: the current cache is chosen before the per-activity file is merged
			// into it and deleted.
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio490940_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoad = null;
		}
	};
	//toggles the current time view while paused
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public final void run() {
			// Each run flips the current-time view between visible and invisible; stopBlink stops
			// the blinker and leaves the view visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Updates the seek bar and time once a second by reposting itself through seekBar.postDelayed
	 * while the service reports playing; when playback stops it does not repost, and
	 * updatePlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService == null) {
				//service has been unbound, do not continue
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 is passed straight to the seek bar while the time text shows
				// "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)", followed by a space and the URI if the item has a shareable one,
	 * then wrapped by the listening_to string.
	 */
	private String formatNowPlaying(AudioItem item) {

		String name = "";
		if (item != null) {
			String title = item.title;
			// Without a title the URI itself becomes the name and no artist, album, year or second
			// URI is added; a null item leaves the name empty.
			if (title == null || title.length() <= 0) {
				if (item.uri != null && item.uri.length() > 0) {
					name = item.uri;
				}
			} else {
				name = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					name = name + " (";
					if (haveArtist) {
						name = name + artist;
						if (haveAlbum) {
							name = name + ", " + album;
						}
						if (haveYear) {
							name = name + ", " + year;
						}
					} else if (haveAlbum) {
						name = name + album;
						if (haveYear) {
							name = name + ", " + year;
						}
					} else if (haveYear) {
						name = name + year;
					}
					name = name + ")";
				}
				if (item.hasShareableUri()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, name);
	}

	/**
	 * Stores the request, then asks for external-storage write permission; the grant result
	 * arrives in onRequestPermissionsResult under the same request code. If permission is already
	 * held, request codes 1, 2 and 3 go straight to setRingtoneFromTrack with sound types 1, 2 and
	 * 4, and the pending request is cleared.
	 */
	private void checkStoragePermission(int pendingRequestCode, int type) {

		this.pendingRequestCode = pendingRequestCode;
		pendingRingtoneType = type;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the request is made only after the user
			// confirms the explanation dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showRationaleDialog(message, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {

						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the field rather than the parameter because this runs
								// later, from the dialog; both hold the same value set above.
								ActivityCompat.requestPermissions(Audio490940.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio490940.this.pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining, any other button, or cancelling the dialog drops the
								// pending request.
								Audio490940.this.onChangePendingRequest();
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio490940.this.onChangePendingRequest();

					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
			}
		} else {
			switch (pendingRequestCode) {
				case 1:
					setRingtoneFromTrack(pendingRingtoneType, 1);
					break;
				case 2:
					setRingtoneFromTrack(pendingRingtoneType, 2);
					break;
				case 3:
					setRingtoneFromTrack(pendingRingtoneType, 4);
					break;
			}
			onChangePendingRequest();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the maximum age as an
	 * extra; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.action.LOAD", null, this, Audio490940_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490940_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Sets the dialog strings from the item and optional station info; artist, album and year are
	 * blanked here and filled later only by the file-info callback.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		// ShoutcastInfo.empty() is compared by reference, so only that exact instance counts as
		// having no station data.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			if (shoutcastInfo.getSongTitle().length() > 0) {
				// With a song title the dialog title becomes the item title, a blank line, then
				// the song, e.g. "Station", "", "Now Song".
				trackInfoTitle = item.title + separator + separator + shoutcastInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Five lines: online or offline status, current and unique listeners, peak listeners,
			// maximum listeners and bitrate.
			trackInfoShoutcast = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
				getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator +
				getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator +
				getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator +
				getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the live-stream info callback and the asset error path; clears task state at
	 * once and posts the dialog change to the main thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		pendingTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			// removeDialog(3) drops the progress dialog before dialog 2 is shown with the new
			// text.
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL uses the inactive color and SHUFFLE the accent color; any other mode resets the
	 * icon, tints it inactive and returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and the service's playlist, updates the icon,
	 * persists the mode and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Choosing SHUFFLE reorders the local list at once; the adapter is notified so rows
			// show the new order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled only if there is no local playlist or its order
			// differs from the local one, so a service sharing the local instance is not shuffled
			// twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		// Stored under PLAYLIST_MODE, the key getShuffleMode reads first, so the choice outlives
		// the activity.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the accent color; other values tint inactive and return
	 * early.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, refreshes the icon and stores it
	 * under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * cancelling goes to the separate cancel listener.
	 */
	private void showRationaleDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Shows the pause button only when playback is running and the service holds this screen's
	 * playlist; otherwise the play button. Buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise checks the
	 * file at the service's path for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null URL is never new, so a live item without a URI is shown with empty station info
	 * instead of being fetched.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Records the request and explains why changing system settings is needed; on OK it opens the
	 * write-settings screen for this package, whose result arrives in onActivityResult under code
	 * 50.
	 */
	private void showWriteSettingsDialog(int pendingRequestCode, int type) {

		this.pendingRequestCode = pendingRequestCode;
		pendingRingtoneType = type;

		String message = getString(R.string.write_settings_permission_request);
		showRationaleDialog(message, new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app899058"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						onChangePendingRequest();
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				onChangePendingRequest();
			}
		});
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping the service's
	 * current track selected in it.
	 */
	private void expandAndSetPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service does not hold this screen's exact playlist and its list is not
				// the same playlist as the new one, the service is left untouched.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					//keep the track the service is on selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state, so the row display matches
				// what is playing.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service had no playlist, in which case the new list is set
			// without index matching.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Empty or null messages are ignored; the shared Toast is created lazily and its text replaced
	 * on each call.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means derive the accent from the toolbar theme; any other value is used as the
	 * accent directly.
	 */
	private void applyThemeColors(int color) {
		// If the theme attribute is missing the accent keeps its previous value.
		if (color == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getActiveColor(ThemeUtils.getThemeStyle(this, resId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}

		// The inactive color defaults to the accent and is replaced by the theme's inactive
		// variant when the theme is found.
		inactiveColor = accentColor;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeStyle(this, resId), accentColor);
		}

		// Accent goes to play, pause, previous, next, title and both times; the inactive color
		// goes to the shuffle and repeat indicators.
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(accentColor);
		}
	}

	/**
	 * Validates the track at pos and asks SetRingtoneService to install it as the sound of the
	 * given type; type codes 1, 2 and 4 are the ones getSoundTypeName maps to ringtone,
	 * notification sound and alarm sound.
	 */
	private void setRingtoneFromTrack(int pos, int type) {

		final boolean isExternalStorageMounted = isExternalStorageMounted();

		// Storage must be mounted because the service receives the playlist folder and writes the
		// sound out.
		if (!isExternalStorageMounted) {
			Toast.makeText(Audio490940.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
			if (item != null) {
				// Live streams are refused, and a phone ringtone needs telephony; a device without
				// it gets a toast.
				if (item.type.isLive()) {
					Toast.makeText(Audio490940.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				} else if (!hasTelephony() && type == 1) {
					Toast.makeText(Audio490940.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The item, its folder and the type go to the service as extras; its completion
				// broadcast is received by SetRingtoneReceiver.
				Intent intent = new Intent(Audio490940.this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev710560.app899058.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(Audio490940.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio490940.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Selects the row, hands the playlist to the service and starts its play action with the
	 * index; binds first if not yet bound, otherwise refreshes the UI at once.
	 */
	private void playTrack(int pos) {
		if (playlist != null) {
			// The index changes even if nothing is played below, for example when the adapter has
			// no item at pos.
			playlist.setCurrentIndex(pos);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			// Startup goes through startService with the play action so the service keeps running
			// when the activity unbinds.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", pos);
			startService(intent);
			// Clearing the cached view makes the next title update look the view up again.
			titleView = null;
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Clears both pending fields so no later permission result or settings return acts on an old
	 * request.
	 */
	private void onChangePendingRequest() {
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Returns "audio_event", the lower-cased "Audio" plus "_event".
	 */
	private static String buildEventName() {

		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps 1, 2 and 4 to user-facing names and throws IllegalArgumentException for any other
	 * value.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
			case 1:
				id = R.string.ringtone;
				break;
			case 2:
				id = R.string.notification_sound;
				break;
			case 4:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	/**
	 * statusText is updated even if the view cannot be found, so saved state reflects the latest
	 * title.
	 */
	private void setTitleText(String text) {
		this.statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it; the
	 * result returns as PLAYLIST_EXPANDED and the refresh animation runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio490940_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The template playlist carries the key, modes and id; it is handed over statically
		// because the intent carries only resource ids and the file name.
		expander.key = "Audio490940/playlist_5";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio490940_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID", R.array.Audio490940_track_files);
		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio490940_track_titles);
		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio490940_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio490940_track_types);
		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490940_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Attaches an adapter on first use and otherwise swaps its playlist, restores the saved scroll
	 * row, then runs pending autoplay.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio490940);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(servicePlaylist);
				// Autoplay starts only if the service is stopped, or paused on a different
				// playlist, so a track already playing or paused in this list is not interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				// The autoplay index is consumed even when the check above declines to play.
				autoPlayTrack = -1;
			} else if (startPlaybackPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			} else {
				// Neither autoplay nor pending start applies, so nothing is cleared.
				return;
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * Fixed preference file holding PLAYLIST_MODE and REPEAT_MODE, unlike the activity-private
	 * preferences used for the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev710560.app899058.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved value wins; the playlist, the service and OFF are used in that order only when no
	 * preferences are returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// readSavedRepeatMode defaults to OFF when no key is stored, so with preferences present
		// the result is the saved mode or OFF.
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the row index saved by saveScrollPosition, or 0 if none was saved.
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
	 * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * player state and current index.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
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
	 * Resets the seek bar to 0 and the current time to "0:00", finding the bar if the cached
	 * reference was cleared in onStop.
	 */
	private void resetProgressViews() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Most controls consult this to tell whether the service is working on this screen's playlist
	 * or on another one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so this is true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
		// as without it.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * If the refresh item does not exist yet, only the flag is set; onCreateOptionsMenu sees it
	 * and starts the animation once the item is there.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Collapses the refresh action if present and clears the deferred flag in either case.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Re-reads the seek bar and shows the service's state when it plays this playlist; otherwise
	 * resets every control to the no-track state.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Resetting here also notifies the adapter so rows drop any playing marker.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is set only when no real title is known, so a restored status text
				// survives recreation.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					//avoid resetting status text if just restoring
					setTitleText(audioService.getTitle());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}

				// Starts the one-second progress loop, which keeps itself going while playback
				// lasts.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A new listener is set on every refresh; user drags seek the service only while it
			// plays this playlist, but the time text follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {

				}
			});
			// The play/pause state is set last, after the bar is configured.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the playlist manager to write the current playlist to the JSON file; the PLAYLIST_SAVED
	 * broadcast that follows is ignored here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.action.SAVE", null,
			this, Audio490940_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", "Audio490940_playlist.json");

		//the playlist is handed over statically, not via the Intent
		Audio490940_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Both icons follow getShuffleMode and getRepeatMode, which prefer the saved preference over
	 * the playlist's own modes.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Does nothing until the current-time view has been looked up; when it has, the view is left
	 * visible.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored; otherwise the row's track is played through playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Menu group ids are the action codes that onContextItemSelected switches on and each item id
	 * is the row position; a track-info entry appears only when the row has an item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setRingtoneFromTrack.
			if (ringtoneSupported && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSupported) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSupported) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio490940_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the write-settings screen opened by showWriteSettingsDialog; if the grant is now
	 * present the stored request continues to the storage-permission step, otherwise it is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						checkStoragePermission(pendingRequestCode, pendingRingtoneType);
					}
				} else {
					onChangePendingRequest();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when a view has been clicked.
	 *
	 * @param view The view that was clicked.
	 */
	@Override
	public void onClick(View view) {
		// Play resends the playlist and current index to the service; previous and next go to the
		// service only when it plays this playlist, otherwise they move the selection in the local
		// list.
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the index sent is 0.
				intent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio490940.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio490940.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS, then back to OFF, each with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position; -1 is not a row item, so the superclass handles
		// it.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		// Groups 1 to 3 need write-settings access first, then storage permission; the group
		// doubles as request code and the position rides along as pendingRingtoneType.
		switch (group) {
			case 1:
				if (!ringtoneSupported) {
					break;
				}
				if (canWriteSettings()) {
					checkStoragePermission(1, position);
				} else {
					showWriteSettingsDialog(1, position);
				}
				break;
			case 2:
				if (!notificationSupported) {
					break;
				}
				if (canWriteSettings()) {
					checkStoragePermission(2, position);
				} else {
					showWriteSettingsDialog(2, position);
				}
				break;
			case 3:
				if (!alarmSupported) {
					break;
				}
				if (canWriteSettings()) {
					checkStoragePermission(3, position);
				} else {
					showWriteSettingsDialog(3, position);
				}
				break;
			// Shares the formatted now-playing text for the row, falling back to the app name when
			// the text is empty.
			case 4: {
				if (!shareEnabled) {
					break;
				}

				Intent intent = null;
				if (this.playlist != null) {
					AudioItem audioitem = this.playlist.getItem(position);
					if (audioitem != null) {
						String msg = formatNowPlaying(audioitem);
						if (msg.length() == 0) {
							msg = getString(R.string.listening_to, AppSettings.getAppName(this, this.defaultColorIndex));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
					} else {
						Toast.makeText(Audio490940.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio490940.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;
			}
			// Downloads the track and plays it when done: the cache service receives a
			// PendingIntent for the play action with index, playlist id, manager prefix, title and
			// a PendingIntent for the load intent; without a bound cache service the request goes
			// by startService.
			case 11:
				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(position);
					if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLive()) {
						// Separate RequestCodes.next() values keep the load and play
						// PendingIntents distinct.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioitem.title;
						Intent playIntent = new Intent("com.mivorio.dev710560.app899058.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev710560.app899058.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_MANAGER_PREFIX", Audio490940_PlaylistManager.getPreferenceName());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev710560.app899058.extra.TITLE", title);
						}
						Intent loadIntent = Audio490940_PlaylistManager.createLoadIntent(this, "Audio490940_playlist.json");
						playIntent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							if (cacheService != null) {
								cacheService.download(audioitem.uri, false, true, autoPlayIntent);
							} else {
								Intent svcintent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								svcintent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", audioitem.uri);
								svcintent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", true);
								svcintent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(svcintent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio490940.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Downloads the track only if it is absent, with no autoplay; live and
			// non-downloadable items are skipped.
			case 12:
				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(position);
					if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLive()) {
						if (cacheService != null) {
							cacheService.downloadIfAbsent(audioitem.uri);
						} else {
							Intent svcintent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							svcintent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", audioitem.uri);
							svcintent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", false);
							startService(svcintent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioitem = playlist.getItem(position);
					if (audioitem != null) {
						cacheService.cancelDownload(audioitem.uri);
					}
				}
				break;
			// Both codes play the row's track through playTrack.
			case 14:
			case 15:
				playTrack(position);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service plays this playlist and the row is its
			// current track.
			case 16:
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Restarts the row: if it is the current track of this playlist the service seeks to
			// 0, and in either case a bound cache service has the item size reset to 0; rows are
			// redrawn only if something changed.
			case 18: {
				boolean changed = false;
				if (audioService != null && playlist != null) {
					boolean selectThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (selectThisTrack) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(position), 0);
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
			}
			// Deletes the cached file for the row through the bound service, or by a DELETE intent
			// when the service is not bound.
			case 19:
				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(position);
					if (audioitem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioitem.uri);
						} else {
							Intent svcintent = new Intent("com.mivorio.dev710560.app899058.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							svcintent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", audioitem.uri);
							startService(svcintent);
						}
					}
				}
				break;
			// Stores the row's item and shows the progress dialog; onPrepareDialog(3) starts the
			// fetch.
			case 6:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						trackInfoItem = item2;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Called when the activity is first created.
	 *
	 * @param savedInstanceState If the activity is being re-initialized after
	 *                           previously being shut down then this Bundle contains the data it most
	 *                           recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores saved state, then obtains the playlist either
		// from the manager or straight from resources.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio490940_activity_title);
		// The control bar lives in a ViewStub; if inflation yields nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler and its layout manager must exist before refreshPlaylistView or
		// restoreScrollPosition run below.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean mightNeedTrackInfo = false;
		// Restores dialog text, the failed URL, the pending info item, the title and the refresh
		// flags; mightNeedTrackInfo records that a fetch was in flight.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfo);
			lastFailedUrl = savedInstanceState.getString(LastBad7Html);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfo);
			mightNeedTrackInfo = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
			trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
			trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
			trackInfoYear = savedInstanceState.getString(TrackInfoYear);
			trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
			trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
			trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);
			statusText = savedInstanceState.getString(StatusText);
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean(StartProgressWhenActionReady);
			refreshNeeded = savedInstanceState.getBoolean(NeedRefreshAction);
			playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
		}

		Intent intent = getIntent();
		if (intent != null) {
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra(AutoPlayTrackExtra, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Pending start is reset on every creation; only autoPlayTrack can request playback here.
		startPlaybackPending = false;

		Playlist.PlaylistExpander expander;
		// When the manager is not already loading, an expandable playlist is loaded from the saved
		// JSON and a fixed one is built from resources at once; otherwise only the flags are set
		// and any running expansion keeps its animation.
		if (!Audio490940_PlaylistManager.isLoading(this)) {
			boolean shouldLoadPlaylist = playlistExpandable = Playlist.isExpandable(this, R.array.Audio490940_track_types, R.array.Audio490940_track_files);
			if (shouldLoadPlaylist) {
				refreshNeeded = true;
				// Maximum age is 0 when a track-info dialog is shown or pending, otherwise
				// 86400000 ms (24 hours).
				long maxAgeMillis = showingTrackInfo || mightNeedTrackInfo ? 0 : 86400000;
				loadPlaylist(maxAgeMillis);
			} else {
				expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio490940/playlist_5";
				expander = expander.withResources(this, R.array.Audio490940_track_files, R.array.Audio490940_track_titles, R.array.Audio490940_track_descriptions, R.array.Audio490940_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio490940_track_types, R.array.Audio490940_track_files);
			}
			if (Audio490940_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive colors from the toolbar theme; onToolbarSwatchReady
		// may repaint them later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog pd;
		switch (id) {
			// Dialog 2 shows track info; its OK and cancel both clear showingTrackInfo so the
			// dialog is not restored after recreation.
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			// Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running info
			// task and removes the dialog, but only while a task is pending.
			case 3:
				pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							trackInfoItem = null;
							Audio490940.this.removeDialog(3);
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
	 * Inflates the menu, keeps the share item only when shareInMenu is set, and keeps refresh only
	 * when refreshNeeded; a deferred refresh animation starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		//only show when there is something to refresh
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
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
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called when the activity is finished.
	 */
	@Override
	public void onDestroy() {
		// Cancels any info task and stops the blinker; nulling audioService makes the next
		// progressUpdater run return without reposting.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		trackInfoItem = null;
		blinker.stop();
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			// The go-to-current-track entry only shows a no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(Audio490940.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			// With a service track, the message is the service title (unless it is the no-track
			// text) plus a shareable URI; otherwise the playlist's current item is formatted, and
			// an empty result becomes the app name.
			case R.id.share: {
				String msg = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingStr = audioService.getTitle();
					if (nowPlayingStr != null && nowPlayingStr.length() > 0 && !nowPlayingStr.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, nowPlayingStr);
					}
					AudioItem audioitem = audioService.getCurrentItem();
					if (audioitem != null) {
						if (audioitem.hasShareableUri()) {
							if (msg.length() > 0) {
								msg += " ";
							}
							msg += audioitem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioitem = playlist.getCurrentItem();
					msg = formatNowPlaying(audioitem);
				}
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppSettings.getAppName(this, this.defaultColorIndex));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				consumed = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			// Saves the scroll row before expanding, so the list returns to it when the expanded
			// playlist is shown.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			// The shuffle entries leave consumed false, so the superclass also receives them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			default:
				break;
		}
		// Unhandled items go to the superclass.
		return consumed ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll position, player state and current track are saved every time the activity leaves
		// the foreground.
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Called before a managed dialog is shown.
	 *
	 * @param id Id of the dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For dialog 2 fills the title and the artist, album, year, station and description
		// sections, hiding each heading, rule and text when its string is empty; for dialog 3
		// starts the info fetch.
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title falls back to the track_has_no_title string.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView content = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setText(trackInfoArtist);
						content.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				content = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setText(trackInfoAlbum);
						content.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				content = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setText(trackInfoYear);
						content.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setText(trackInfoShoutcast);
						content.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				content = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setText(trackInfoDescription);
						content.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the description text is laid out;
						// scrolling earlier would be clamped to the old height.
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
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (content != null) {
						content.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Runs whenever dialog 3 is prepared, including after recreation with a restored
			// trackInfoItem, so the fetch starts again there.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live items get station info through FetchArtInfoTask unless their URL failed
				// before; a repeat failure shows the dialog with empty station info instead.
				if (item.type.isLive()) {
					if (isNewUrl(item.uri)) {
						trackInfoItem = item;
						FetchArtInfoTask.DownloadListener2 callbacks = new FetchArtInfoTask.DownloadListener2() {
						    @Override
						    public void onInfoLoaded(ShoutcastInfo info) {
						        showTrackInfo(item, info);
						    }

						    @Override
						    public void onError(String url, int code) {
						        // Only the two listed error codes mark the URL as failed; other
						        // errors leave it eligible for another try.
						        if (code == FetchArtInfoTask.ERROR_UNPARSABLE || code == FetchArtInfoTask.ERROR_NOT_A_STATION) {
						            lastFailedUrl = url;
						        }
						    }
						};

						FetchArtInfoTask task = new FetchArtInfoTask(callbacks);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					// Non-live items get file tags through AssetInfoTask for bundled assets or
					// StreamInfoTask for other URIs; the callback fills the dialog, keeping the
					// item title when the tags have none.
					trackInfoItem = item;
					TrackInfoCallback callbacks = new TrackInfoCallback() {

						@Override
						public final void onTrackInfoLoaded(final AudioInfo result) {
							pendingTask = null;
							trackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										fillTrackInfo(item, ShoutcastInfo.empty());
										if (result != null) {
											if (result.title != null && result.title.length() > 0) {
												trackInfoTitle = result.title;
											}
											trackInfoArtist = result.artist;
											trackInfoAlbum = result.album;
											trackInfoYear = result.year != null ? result.year.toString() : null;
										}
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callbacks);
						pendingTask = task;
						try {
							String assetName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and URI "a.mp3" open asset "music/a.mp3"; an
							// empty or null folder uses the URI alone.
							final String filePath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still appears with the
							// item's title and description.
							e.printStackTrace();
							pendingTask = null;
							trackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callbacks);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to fetch the progress dialog is simply removed.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes; any repeat mode
	 * other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int selectedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(selectedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(selectedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1, 2 and 3 map to sound types 1, 2 and 4 as in checkStoragePermission; a denial
		// does nothing beyond clearing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRingtoneType, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRingtoneType, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRingtoneType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared on every result, granted or not.
		onChangePendingRequest();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, an EXPANDED status triggers a new expansion and a SAVED
		// status a load with the one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio490940_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending info item, failed URL, dialog text and scroll, refresh flags and title
	 * text for onCreate to read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable(GettingTrackInfo, trackInfoItem);
		}
		outState.putString(LastBad7Html, lastFailedUrl);
		outState.putBoolean(ShowingTrackInfo, showingTrackInfo);

		// The scroll offset is read from the live dialog view only while it is shown; otherwise
		// the field keeps its last value.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt(TrackInfoScrollY, trackInfoScrollY);
			}
		}
		outState.putString(TrackInfoTitle, trackInfoTitle);
		outState.putString(TrackInfoAlbum, trackInfoAlbum);
		outState.putString(TrackInfoArtist, trackInfoArtist);
		outState.putString(TrackInfoYear, trackInfoYear);
		outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
		outState.putString(TrackInfoDescription, trackInfoDescription);

		outState.putBoolean(StartProgressWhenActionReady, refreshAnimating);
		outState.putBoolean(NeedRefreshAction, refreshNeeded);
		outState.putBoolean(PlaylistIsExpandable, playlistExpandable);
		outState.putString(StatusText, statusText);
	}

	/**
	 * Binds both services and registers the three local receivers; the null checks and flags keep
	 * repeated starts from binding or registering twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// cacheBound takes bindService's return value, so a failed bind leaves it false for the
		// next start.
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.mivorio.dev710560.app899058.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		playbackMode = PodcastPreferences.getPlayerType(this);

		//bind to the playback service
		if (!serviceBound && !bindingInProgress) {
			// The bind uses the START action with player type 0; the connection callback completes
			// the setup.
			bindingInProgress = true;
			Intent intent = new Intent("com.mivorio.dev710560.app899058.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// Receivers go through LocalBroadcastManager, so they hear only broadcasts sent inside
		// this app process.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Unbinds, saves an expandable playlist unless a save is running, cancels the cache sync and
	 * unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Skipping while the manager is already saving avoids two saves of the same file running
		// at once.
		if (playlistExpandable && !Audio490940_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		//unbind from the playback service
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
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
		// Dropping the cached views makes the next start look them up again in the current layout.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}


	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int titleTextColor) {
		// -1 means no status-bar color was found, so only the text colors are applied.
		if (statusBarColor != -1) {
			this.toolbarColor = statusBarColor;
			LinearLayout childlayout = (LinearLayout) findViewById(R.id.music_controls);
			if (childlayout != null) {
				childlayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Set layout for your activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * Adopts the playlist published by the manager after a load or an expansion, keeping the
	 * current repeat and shuffle modes, and asks for an expansion when no saved playlist could be
	 * loaded.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service gets the new list
				// afterwards if it had none or held the old one, e.g. a service playing another
				// activity's list keeps it.
				boolean resumePlaybackAfterChangingPlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist current = Audio490940_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					// The manager's copy may carry other modes, so the modes in effect before the
					// load are applied to it.
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					expandAndSetPlaylist(playlist);
					refreshPlaylistView();

					updateModeIcons();
					savePlaylist();
					// Set again here after expandAndSetPlaylist, which leaves the service
					// untouched when its list differs from the new one.
					if (resumePlaybackAfterChangingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							startBlink();
						}
					}
				}
			} else if ("com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean resumePlaybackAfterChangingPlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist current = Audio490940_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					expandAndSetPlaylist(playlist);
					refreshPlaylistView();

					updateModeIcons();
					if (resumePlaybackAfterChangingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation stops even if the manager published no playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING changes anything, by stopping the refresh animation;
				// valueOf throws if the status text is not a PlaylistStatus name.
				String statusString = intent.getStringExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reflects player broadcasts on this screen; everything is ignored unless the service plays
	 * this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev710560.app899058.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app899058.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or not a PlayerState name.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					// Preparing shows the new title and the pause button and resets progress;
					// Playing refreshes the whole UI, which also restarts the progress loop.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Stopped resets progress and blanks a real title while keeping the no-track
					// text.
					case Stopped:
						resetProgressViews();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					// Paused shows the play button and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev710560.app899058.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only while a seek bar is known; a missing extra
				// shows 0.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev710560.app899058.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev710560.app899058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; when the service is stopped and a real title is
				// displayed, the title is blanked instead.
				if (msg == null || msg.length() == 0) {
					msg = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						msg = "";
					}
				}
				setTitleText(msg);
			} else if ("com.mivorio.dev710560.app899058.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev710560.app899058.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTitleText(msg);
				}
			}
		}
	}

	/**
	 * Set to the running cache sync task so onStop can cancel it.
	 */
	private CacheSyncTask cacheSyncTask;

	//brings the cache state of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		/**
		 * Must be assigned before execute; doInBackground reads it without a null check.
		 */
		Audio490940 activity;

		/**
		 * Walks the playlist and brings each tracked cache entry in line with the files on disk
		 * and, when bound, with the player; returns whether any entry changed.
		 */
		@Override
		protected final Boolean doInBackground(Object[] objects) {
			if (activity.playlist == null || activity.cacheService == null) {
				return false;
			}
			boolean changed = false;
			// A file counts as present only when wifi is reported available, so without wifi
			// pinned entries lose their flag and downloaded entries are reset.
			boolean wifiAvailable = ConnectionState.isWifi();
			boolean mobileAvailable = ConnectionState.isOnline();
			// Without a player service only the pinned and downloaded entries are checked; the
			// loop stops early once the task is cancelled.
			if (activity.audioService == null) {
				int numTracks = activity.playlist.size();
				for (int i = 0; i < numTracks && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					if (activity.cacheService.isTracked(uri)) {
						CacheItem cacheItem = activity.cacheService.getItem(uri);
						// A pinned entry whose file is gone loses its pin; an unpinned downloaded
						// entry whose file exists becomes pinned, and otherwise returns to NONE.
						if (cacheItem.pinned) {
							//the user wants to keep this, check that it is still downloaded
							boolean fileExists = wifiAvailable && activity.cachedFileExists(cacheItem.fileName);
							if (fileExists) {
								continue;
							}
							//the file no longer exists, reset flag
							activity.cacheService.setItemFlag(uri, false);
						} else {
							//only completed downloads are handled
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							boolean fileExists = wifiAvailable && activity.cachedFileExists(cacheItem.fileName);
							if (fileExists) {
								activity.cacheService.setItemFlag(uri, true);
							} else {
								//the file is gone, reset state
								activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			} else {
				// With a service bound, queued entries are requeued when online, and PLAYING or
				// STREAMING entries not matching the service's current track become STOPPED.
				boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service plays another list, AudioItem.empty() is used, and
				// isCurrentTrack only matters together with samePlaylist, which is then false.
				AudioItem itemPlayingOrPaused = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int numTracks = activity.playlist.size();
				for (int i = 0; i < numTracks && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					boolean isCurrentTrack = item.isSameAs(itemPlayingOrPaused);
					if (activity.cacheService.isTracked(uri)) {
						CacheItem cacheItem = activity.cacheService.getItem(uri);
						if (cacheItem.pinned) {
							//the user wants to keep this, check that it is still downloaded
							boolean fileExists = wifiAvailable && activity.cachedFileExists(cacheItem.fileName);
							if (!fileExists) {
								//the file no longer exists, reset flag
								activity.cacheService.setItemFlag(uri, false);
								changed = true;
							}
						} else {
							//only completed downloads are handled
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = wifiAvailable && activity.cachedFileExists(cacheItem.fileName);
								if (fileExists) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									//the file is gone, reset state
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
						//clean up items left in queued or playing state
						CacheItem.CacheState state = cacheItem.state;
						if (mobileAvailable && state == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLive()) {
								activity.cacheService.downloadIfAbsent(item.uri);
							}
						} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
							(!samePlaylist || !isCurrentTrack)) {
							//the item is not associated with the service, set state
							activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}
					// The service's current track gets STREAMING or PLAYING while playing and
					// PAUSED while paused.
					if (samePlaylist && isCurrentTrack) {
						CacheItem.CacheState cacheState;
						if (activity.audioService.isPlaying()) {
							cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
						} else if (activity.audioService.isPaused()) {
							cacheState = CacheItem.CacheState.PAUSED;
						} else {
							// Any other service state leaves the entry as it is.
							continue;
						}
						activity.cacheService.setItemState(uri, cacheState);
						changed = true;
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The adapter is notified only when the task finished uncancelled and reported a change,
		 * so an unchanged cache costs no redraw.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

}
