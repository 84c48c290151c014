/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, and keeps the
 * latest loaded or expanded playlist in a static field that callers and later intents share. Each
 * step records a status in a volatile field and in private SharedPreferences, so the static
 * helpers can read it from any ContextWrapper. Results go out as local broadcasts, and a
 * successful load or expand also notifies AudioService. A cancel intent is caught in
 * onStartCommand on the main thread while the worker may still be busy. Expand and save act on
 * currentPlaylist, so a load or setCurrentPlaylist must come first.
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

public class Audio490940_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives one service instance; a successful load or expand, or
	 * setCurrentPlaylist, replaces it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read or write state on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a cancel intent, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so the main thread can cancel whichever worker is running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Max age used when a load intent lacks EXTRA_MAX_AGE_MILLISECS: 24 × 60 × 60 × 1000 =
	 * 86,400,000 ms.
	 */
	private static final long TWENTY_FOUR_HOURS = 86400000L;
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev710560.app899058.Audio490940.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_LOAD = "com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.action.CANCEL";

	public Audio490940_PlaylistManager() {
		super("Audio490940_PlaylistManager");
	}
	
	/**
	 * The max age of 0 makes loadPlaylist accept the file however old it is, so the 24-hour
	 * default applies only to load intents built without this extra.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio490940_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/*
	 * Loads the playlist file unless it is older than maxAgeMillis (no limit when maxAgeMillis <= 0).
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		
		Playlist pl = null;
		// Stored in the field before open so a cancel arriving during the read can mark it
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();
				loader.open(this, fileName);
				// A loader that was cancelled without failing sets no status here, so LOADING
				// remains and onHandleIntent reports the cancellation.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the
					// age exceeds the limit, so the result is STALE and null; a timestamp in the
					// future gives a negative age and is also STALE when a limit is set.
					if ( maxAgeMillis <= 0 || ( age >= 0 && age <= maxAgeMillis)) {
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// PLSLOADED broadcast.
						AudioService.onPlaylistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException catch, since FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null when the file is stale, missing, failed or cancelled; the status set above tells
		// these cases apart.
		return pl;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences optionsDictionary = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);		

		// Stored values come only from saveStatus writing an enum name(), so valueOf gets a name
		// it knows.
		if (optionsDictionary != null && optionsDictionary.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(optionsDictionary.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPreferenceName() {
		return PLAYLIST_MANAGER_PREFS + ".";
	}
	
	/**
	 * Lets a caller supply the playlist that later EXPAND and SAVE intents act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist pl, String fileName) {
		// A null playlist or a null or empty file name skips the save and reaches the ERROR_SAVING
		// path below.
		if (pl != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a saving loader; while the status is SAVING, onDestroy
			// leaves this loader alone.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(fileName);
					// The early return keeps the error status and broadcast below for failures
					// only.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
		}
			
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(fileName, null);			
	}

	private void sendPlaylistSaved(String fileName) {
		final Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(i);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// saveStatus uses commit(), which writes synchronously, so getStatus in other components
		// sees the new status as soon as this returns.
		saveStatus(PREF_STATUS, status);
	}
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences optionsDictionary = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);		
		if (optionsDictionary != null) {
			SharedPreferences.Editor editor = optionsDictionary.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}	
	
	/**
	 * The status name sent is whatever status holds at this point, so callers set the
	 * status first.
	 */
	private void sendError(String fileName, String plID) {
		final Intent i = new Intent();
		i.setAction(PLSERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
	        i.putExtra(EXTRA_FILENAME, fileName);		
		}
		if (plID != null) {
			i.putExtra(PLAYLIST_ID, plID);
		}
		broadcaster.sendBroadcast(i);
	}
	
	public static final String PLAYLIST_SAVED = "com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLSLOADED = "com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = "com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLSERROR = "com.mivorio.dev710560.app899058.Audio490940.PlaylistManager.broadcast.ERROR";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, because an expand may end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;	
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every send method can use it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not cancelled, so the write can finish; the expander is
		// cancelled in every status.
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

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Persisted first, so isLoading is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String jsonFile = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the 24-hour default applies; createLoadIntent always
				// sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS);
				
				Playlist playlist = null;
				// A null or empty name fails at once, without calling loadPlaylist or
				// AudioService.
				if (jsonFile == null || "".equals(jsonFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(jsonFile, null);
					return;
				} else {					
					playlist = loadPlaylist(jsonFile, maxAgeMillis);
				}

				// Any one of the three cancel signals makes the outcome CANCELLED_LOADING, even
				// when loadPlaylist already returned a playlist and notified AudioService.
				if (!cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					
					final Intent i;
					if (playlist != null) {
						if (playlist != null) {
							i = new Intent();
							i.setAction(PLSLOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful, uncancelled load.
							currentPlaylist = playlist;
					        i.putExtra(EXTRA_FILENAME, jsonFile);
							i.putExtra(PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
						return;
					} 
					i = new Intent();
					i.setAction(PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, jsonFile);
					broadcaster.sendBroadcast(i);
					return;
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(jsonFile, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expand the playlist held by currentPlaylist
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist
				// mid-expansion.
				final Playlist plToExpand = currentPlaylist;
				final String thisPLID;
				if (plToExpand != null) {
					thisPLID = plToExpand.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				final int filesRID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesRID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionRID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeRID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// "".equals(null) is false, so a null file name with the flag set still gives
				// mustSave true; savePlaylist then rejects it with ERROR_SAVING.
				final boolean mustSave = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				
				Playlist newPL = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, plToExpand.id);
					return;
				} else {
					if (plToExpand != null) {						
						Resources res = this.getResources();
						if (res != null) {
							// The expander takes the id and name, and the lines below copy the
							// remaining metadata, so only the tracks come from the four resource
							// arrays.
							expander = new Playlist.PlaylistExpander(plToExpand.id, plToExpand.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesRID);
								final String[] titles = res.getStringArray(titlesRID);
								final String[] descriptions = res.getStringArray(descriptionRID);
								final String[] trackTypes = res.getStringArray(trackTypeRID);
								expander.description = plToExpand.description;
								expander.imageUrl = plToExpand.imageUrl;
								expander.author = plToExpand.author;
								expander.copyright = plToExpand.copyright;
								newPL = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Cancellation is checked before the result, so a cancel during expansion reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, thisPLID);					
				} else if (newPL != null) {
					// When mustSave is true, the status moves on from EXPANDED to SAVING and then
					// to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// Passes the expanded playlist, the same one the broadcast carries.
					AudioService.onPlaylistExpanded(newPL);
					if (newPL != null) {
						final Intent i = new Intent();
						i.setAction(PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Later SAVE and EXPAND intents act on the expanded playlist.
						currentPlaylist = newPL;
						i.putExtra(PLAYLIST_ID, newPL.id);
						broadcaster.sendBroadcast(i);
					}
					if (mustSave) savePlaylist(newPL, fileName);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, thisPLID);					
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the last load, expand or setCurrentPlaylist left; a null playlist
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before super queues the intent, so a cancel takes effect while
		// the worker is busy; the cancel intent is still queued and does nothing in
		// onHandleIntent.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
