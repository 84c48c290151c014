/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService. Each step records a PlaylistStatus both in the status field and in
 * SharedPreferences, so the static getStatus checks can read it from any ContextWrapper without a
 * service instance. Outcomes go out as local broadcasts that carry the filename, the playlist id
 * or the status name. The loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first. CANCEL is caught in
 * onStartCommand on the main thread, ahead of the queue, where it flags the live loader and
 * expander and stops the service.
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

public class Audio490941_PlaylistManager extends IntentService
{
	/**
	 * Passed to super() in the constructor, so it also names the IntentService worker thread.
	 */
	private static final String TAG = "Audio490941_PlaylistManager";

	/**
	 * Preferences file where setStatus persists the status under KEY_STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app899058.Audio490941.PlaylistManager";

	private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_CANCEL = "com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.broadcast.ERROR";

	/**
	 * Unlike the action and broadcast names, these keys do not start with getActionPrefix().
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Resource ids of the string arrays read during EXPAND; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; LOAD uses one day when the
	 * extra is absent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * In-memory copy of the last status, put into EXTRA_STATUS by the broadcasts; volatile because
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives this service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel the running job.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set in onCreate; every broadcast method relies on onCreate having run first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio490941_PlaylistManager() {
		super(TAG);
	}

	//package
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	//package
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Prefix shared by the action and broadcast names of this service
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app899058.Audio490941.PlaylistManager.";
	}

	//package
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(
				ACTION_PLAYLIST_LOAD, null,
				context, Audio490941_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist skip the staleness test, since that test needs maxAgeMillis > 0.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale; the status is
	 * set to say which, except on cancel, where it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before open(), so the file age is measured from the start of the request.
				long nowMillis = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long fileAgeMillis = nowMillis - playlistLoader.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp two days old,
					// fileAgeMillis is 172800000, which is greater, so the status is STALE and
					// null is returned. A timestamp in the future gives a negative age and is also
					// treated as stale.
					if ( (maxAgeMillis > 0)	&& (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else
					{
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException e)
			{
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Get the persisted status of the last playlist operation.
	 * This is a persisted value that lasts even after BACK.
	 * @param context
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, ends in ERROR_SAVING plus an error broadcast
		// without touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Storing the saver in playlistLoader makes it visible to onDestroy, which leaves it alone
		// while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status the caller set just before, such as CANCELLED_LOADING or
		// ERROR_EXPANDING.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Save a string pref
	 * @param key
	 * @param status - PlaylistStatus enum
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING, so a save in progress is allowed to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();
		if (ACTION_PLAYLIST_LOAD.equals(action)) {
			// Set first, so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); //one day
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillis); //sets status to FRESH once loaded
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Checked after the load, so a cancel reports CANCELLED_LOADING even if a playlist was
			// read.
			if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist == null)
			{
				// The status extra tells receivers why loading failed, for example NOT_FOUND,
				// STALE or ERROR_LOADING.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			}
			else
			{
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success, so a failed load keeps the
					// previous playlist.
					currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			}
		}
		else if (ACTION_PLAYLIST_EXPAND.equals(action))
		{
			// Expansion works on currentPlaylist, which a previous LOAD or setCurrentPlaylist must
			// have set.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			Playlist expandedPlaylist = null;
			String playlistId = null;
			String filename = null;
			if (playlist != null) {
				playlistId = playlist.id;
				Resources resources = null;
				int resId1 = 0, resId2 = 0, resId3 = 0, resId4 = 0;
				boolean saveAfterExpanding = false;

				resId1 = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				resId2 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				resId3 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				resId4 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				filename = intent.getStringExtra(EXTRA_FILENAME);	//Not used unless saveAfterExpanding
				// A missing filename gives "".equals(null) false, so it still passes this test;
				// savePlaylist then rejects it with ERROR_SAVING.
				saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					resources = getResources();

					if (resources != null) {
						//Create a PlaylistExpander seeded with the current playlist
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(resId1);
							String[] titles = resources.getStringArray(resId2);
							String[] descriptions = resources.getStringArray(resId3);
							String[] trackTypes = resources.getStringArray(resId4);

							playlistExpander.displayTitle = playlist.displayTitle;
							playlistExpander.tableOfContents = playlist.tableOfContents;
							playlistExpander.sortType = playlist.sortType;
							playlistExpander.sortRank = playlist.sortRank;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build(); //returns expanded playlist
						}
					}
				}
				// Cancel is checked before success, so a cancelled expander reports
				// CANCELLED_EXPANDING even if build() returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Passes the expanded playlist to the audio service.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing currentPlaylist lets a later SAVE write the expanded playlist.
						currentPlaylist = expandedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
					// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
					// ends as SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_PLAYLIST_SAVE.equals(action)) {
			// savePlaylist sets SAVING again itself, and bad input still ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getCurrentPlaylist(), filename);
		}
		else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
			//Handled by onStartCommand()
		}
	}

	/**
	 * Cancels any running load or expansion as soon as ACTION_PLAYLIST_CANCEL arrives,
	 * without waiting for the intent queue of onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// onStartCommand runs on the main thread even while onHandleIntent is busy, which lets a
		// cancel reach a running load or expansion.
		if (intent != null && ACTION_PLAYLIST_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which cancels any loader or expander that is still
			// running or pending.
			stopSelf();
		}
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it later.
		return super.onStartCommand(intent, flags, startID);
	}
}
