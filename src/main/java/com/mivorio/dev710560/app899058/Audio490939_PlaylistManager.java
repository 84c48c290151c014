/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread. Each
 * step's status goes both into a field and into SharedPreferences, so the static getStatus helpers
 * can report progress from any context, and each outcome is sent as a local broadcast. The loaded
 * or expanded playlist lives in a static field that callers read with getCurrentPlaylist. An
 * expand needs that field already set, by a load or setCurrentPlaylist, and can chain a save. A
 * cancel intent is handled in onStartCommand on the main thread, so it can reach the loader or
 * expander of the job already running.
 */
package com.mivorio.dev710560.app899058;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio490939_PlaylistManager extends IntentService {

	/**
	 * Status is persisted here under SP_KEY_STATUS so getStatus can read it without a running
	 * service instance.
	 */
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev710560.app899058.Audio490939.PlaylistManager";
	private static final String SP_KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD =
			"com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcasts read their EXTRA_STATUS value from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so a playlist outlives the service instance that loaded it and is reachable through
	 * the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced by each load or save and kept in a field so onStartCommand and onDestroy can cancel
	 * the current job from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio490939_PlaylistManager() {
		super("Audio490939_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Every ACTION_ and BROADCAST_ constant starts with this prefix; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app899058.Audio490939.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(SP_KEY_STATUS))
		{
			String value = settings.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(value);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		boolean result = false;

		if (getStatus(ctx) == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		boolean result = false;

		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		boolean result = false;

		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which only runs when
	 * maxAgeMillis > 0, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, ctx, Audio490939_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);

		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L * 0);

		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled by setting its state directly. The expander is cancelled whatever
	 * the status is.
	 */
	@Override
	public void onDestroy() {
		// Do not cancel saving a playlist
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the job that is
	 * already running instead of waiting behind it. The CANCEL intent is still passed to super and
	 * does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is set first so isLoadingOrExpanding reports true during the whole load.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default is 60000 × 60 × 24 = 86,400,000 ms, which is
				// one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60000L * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after the load returns, so a cancel wins even when a playlist was read.
				// In that case currentPlaylist is left unchanged.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sendBroadcast so receivers that call getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set in loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					// The caller must supply all four array ids. The default of 0 is not a valid
					// resource, and getStringArray throws Resources.NotFoundException for it.
					final int filesResId	= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Requires the flag and a non-empty name. A null filename passes this test,
					// but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					if (!cancelled) {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before expanding so a cancel arriving
								// meanwhile can stop it.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Copy the attributes already in the playlist
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.imageUrl = playlist.imageUrl;
									expander.link = playlist.link;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}

					// Cancellation during expand is detected only after expand and build have
					// returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// Given the expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the loaded one before receivers
								// are told.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}

							// Runs synchronously on this same worker thread. The status then moves
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is in the static currentPlaylist. A null playlist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do
			}
		}
	}

	/**
	 * Handle action Load in the provided background thread with the provided
	 * parameters.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null when the load is stale, failed, missing or cancelled. In the cancelled case
		// the status stays LOADING, and onHandleIntent detects it through loader.isCancelled.
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long lastModified = loader.timestamp;
					long age = now - lastModified;

					// If max age and file is stale then return null
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Handle action Save in the provided background thread with the provided
	 * parameters.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// SAVING is set again here because the expand path calls this method directly, without
		// going through ACTION_SAVE.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, and onDestroy skips cancelling the loader while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status extra is read from the field, so setStatus must run before this call for
	 * receivers to get the reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(SP_KEY_STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		final SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}
}
