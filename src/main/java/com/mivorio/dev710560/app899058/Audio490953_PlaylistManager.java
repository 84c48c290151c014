/*
 * Runs playlist jobs in the background, one queued intent at a time: LOAD reads a playlist file,
 * EXPAND fills the current playlist from four string-array resources, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can poll it through the static readers without binding to the
 * service. Results go out as local broadcasts (LOADED, NOT_LOADED, EXPANDED, SAVED or ERROR), and
 * the static currentPlaylist carries the last loaded or expanded playlist from one job to the
 * next. CANCEL is handled on arrival, not in the queue.
 */
package com.mivorio.dev710560.app899058;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio490953_PlaylistManager extends IntentService {

	/**
	 * Set once a CANCEL arrives and never cleared, so for the rest of this instance a LOAD still
	 * runs but reports CANCELLED_LOADING, and an EXPAND stops before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Last status set by setStatus; broadcastError and the NOT_LOADED broadcast copy its name into
	 * their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it survives this service being destroyed and is the input for the next EXPAND or
	 * SAVE.
	 */
	private static Playlist currentPlaylist = null;

	public static String getPrefix() {
		// The trailing dot is cut off to give the shared-preferences file name used by readStatus
		// and writeStatus.
		return "com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
		
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
		
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.action.LOAD", null, context, Audio490953_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; when the extra is absent,
		// onHandleIntent uses 86400000 ms (24 h).
		intent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// Return current playlist status.
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the same preferences file that writeStatus fills, so it sees statuses written by
		// any running instance; a stored string that is not a constant name makes valueOf throw.
		SharedPreferences settings = cw.getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading too, so callers wait for an expansion as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
    public Audio490953_PlaylistManager() {
        super("Audio490953_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// The loader field also holds the save loader, so during SAVING it is not marked
    	// cancelled, letting a running save go on.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }
    
    // Intents are queued & executed one by one.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if ("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.action.LOAD".equals(action)) {
			// Status is written first so pollers see LOADING even if the empty-filename check
			// fails at once.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel from onStartCommand can arrive mid-load; a cancelled loader means no
				// result is broadcast.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// The cancel checks run only after loadPlaylist returns, so a cancelled load
					// ends here rather than as NOT_LOADED.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast is sent, so receivers
					// that read getCurrentPlaylist see the new one.
					Audio490953_PlaylistManager.setCurrentPlaylist(playlist);
					broadcastIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND.
				broadcastIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
		} else if ("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = Audio490953_PlaylistManager.currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// All four resource ids are needed: a missing extra gives 0, which getStringArray
			// cannot resolve.
			int filesResId = intent.getIntExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME");
			// A null filename passes the empty-string test, so with the flag set savePlaylist
			// still runs and reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.filesTag = playlist.filesTag;
						expander.titlesTag = playlist.titlesTag;
						expander.descriptionsTag = playlist.descriptionsTag;
						expander.trackTypesTag = playlist.trackTypesTag;
						// The tags from the current playlist are copied in before expand so the
						// built playlist keeps them.
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			} 

			// An expander cancelled mid-expand is reported as cancelled even if build returned a
			// playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast and before the static playlist is
				// swapped; saving, if asked, comes last.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio490953_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		} else if ("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever EXPAND or LOAD last stored; with none, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(Audio490953_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME"));
			return;
		} else if ("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing to do here. Cancel is handled in onStartCommand() so it takes effect immediately.
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// the loader or expander while a job is still running on the worker thread.
		if (intent != null && "com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null unless the file opens, its data is fresh enough and the loader was neither
	 * cancelled nor failed; the status it sets tells which case applied.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// Time is taken before open, so time spent reading does not count toward the data's
			// age.
			long nowTime = System.currentTimeMillis();
			loader.open(this, filename);
			// Parsing only happens while the loader is neither cancelled nor failed after load.
			if (!(loader.isCancelled() || loader.isFailed())) {
				long dataAge = nowTime - loader.timestamp;
				// A future timestamp also counts as stale; for example, with a 86400000 ms limit,
				// data timestamped 172800000 ms ago gives dataAge 172800000 > 86400000, so the
				// result is STALE.
				if (maxAgeMillis > 0L && (dataAge < 0 || dataAge > maxAgeMillis)) {
					playlist = null;
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			playlist = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}	
		return playlist;
	}
	
	/**
	 * Sets SAVED and broadcasts the filename on success; bad input or an IOException sets
	 * ERROR_SAVING and broadcasts an error instead.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The field is replaced so that onStartCommand and onDestroy act on this save loader.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}	
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	
	// Save current playlist status.
	private void setStatus(PlaylistStatus status) {
		// The field must be set before any broadcast, since broadcastError reads it for the STATUS
		// extra.
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = this.getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				// commit writes synchronously, so the status is in place before the caller
				// broadcasts.
				ed.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle either extra
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev710560.app899058.Audio490953.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev710560.app899058.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
