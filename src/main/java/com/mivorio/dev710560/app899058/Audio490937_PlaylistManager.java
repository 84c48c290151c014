/*
 * Background service that loads, expands and saves a playlist, handling one intent at a time on
 * its worker thread and reporting each outcome as a local broadcast. Each step records its status
 * both in a field and in shared preferences, so other components can read it through the static
 * getStatus helpers. The working playlist lives in a static field: LOAD fills it, EXPAND reads and
 * replaces it, and SAVE writes it to a file. CANCEL is acted on in onStartCommand on the main
 * thread, where it marks the running loader or expander cancelled and stops the service.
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

public class Audio490937_PlaylistManager extends IntentService {
	static final String ACTION_BASE = "com.mivorio.dev710560.app899058.Audio490937.PlaylistManager.action."; 
	public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	
	static final String BROADCAST_BASE = "com.mivorio.dev710560.app899058.Audio490937.PlaylistManager.broadcast."; 
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	
	public static final String EXTRA_BASE = "com.mivorio.dev710560.app899058.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less disables the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	
	/**
	 * Static, so it outlives each service instance; other code reaches it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by the worker thread and read in onDestroy on the main thread; setStatus also
	 * mirrors it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set from onStartCommand and never cleared, so it stays set for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;

	public Audio490937_PlaylistManager() {
		super("Audio490937_PlaylistManager");
	}

	/**
	 * The zero max age makes this load ignore the file's age, unlike the one-day default used when
	 * the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio490937_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the file opened cleanly and is fresh enough; otherwise it
	 * returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING. After a cancelled
	 * open, the status stays LOADING. Example: with a one-day max age and a file stamped two days
	 * earlier, age is 172800000, which exceeds 86400000, so the result is STALE. A timestamp in
	 * the future gives a negative age, which also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
        PlaylistStatus errorStatus = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	        try {
	        	// The time is taken before open so that the age refers to when loading started.
	        	final long then = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = then - loader.timestamp;
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
	        } catch (FileNotFoundException e) {
	        	errorStatus = PlaylistStatus.NOT_FOUND;
	        } catch (IOException e) {
	        	e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
	        }
		}
		if (errorStatus != null) {
			setStatus(errorStatus);
		}
		
		return result;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	// The preferences file name is the key prefix without its trailing dot, built the same way
    	// as in saveStatus, and both must match. A stored name with no matching constant makes
    	// valueOf throw.
    	final SharedPreferences prefs = context.getSharedPreferences(getKeyPrefix().substring(0, getKeyPrefix().lastIndexOf('.')), MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
        	result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * A null list or a null or empty filename ends in ERROR_SAVING plus an error broadcast.
	 * Success ends in SAVED plus a saved broadcast.
	 */
	private void savePlaylist(Playlist list, String filename) {
        PlaylistStatus errorStatus = null;
        
        if (!(list == null || filename == null || "".equals(filename))) {
        	setStatus(PlaylistStatus.SAVING);
        	// Replacing the loader field means onDestroy now sees the saving loader, which it
        	// leaves alone while the status is SAVING.
        	loader = new Playlist.PlaylistLoader(list);
        	if (loader == null) {
        		return;
        	}
	        try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
        }
		// Reached on invalid input or after an IOException during save.
		errorStatus = PlaylistStatus.ERROR_SAVING;
		if (errorStatus != null) {
			setStatus(errorStatus);
		}
		broadcastError(filename, null);
	}
	
	/**
	 * These helpers read the persisted status, so any component can call them and they report the
	 * last status written, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled, so a save in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null 
					&& (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread; intents queue behind one another, so at most one load, expand or
	 * save runs at a time in this instance.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        PlaylistStatus errorStatus = null;
        
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// defaults to one day
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	Playlist result = null;
            	// An empty or missing filename becomes ERROR_LOADING without touching the file
            	// system.
            	if (filename != null && !"".equals(filename)) {
            		result = loadPlaylist(filename, maxAge);
            	} else {
            		errorStatus = PlaylistStatus.ERROR_LOADING;
            	}
            	if (errorStatus != null) {
            		setStatus(errorStatus);
                	broadcastError(filename, null);
                	return;
            	}
            	// Cancellation is checked after loading, so a playlist that was read is discarded
            	// and currentPlaylist stays unchanged, even if it was already handed to
            	// AudioService.
            	if (cancelRequested
            			|| (loader != null && loader.isCancelled())
            			|| (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
            		return;
            	}
        		if (result != null) {
        			if (result != null) {
        				final Intent broadcast = new Intent();
                    	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	// The playlist is stored before the broadcast goes out, so receivers can
                    	// fetch it through getCurrentPlaylist.
                    	currentPlaylist = result;
                    	broadcast.putExtra(Audio490937_PlaylistManager.EXTRA_FILENAME, filename);
                    	broadcast.putExtra(Audio490937_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
                    	broadcastManager.sendBroadcast(broadcast);
        			}
        		} else {
        			// Stale, missing and unreadable files all end up here; EXTRA_STATUS tells them
        			// apart as STALE, NOT_FOUND or ERROR_LOADING.
        			final Intent broadcast = new Intent();
                	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcast.putExtra(EXTRA_STATUS, status.name());
                	broadcast.putExtra(EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(broadcast);
        		}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Works on whatever currentPlaylist holds when this intent runs, captured once so
            	// that later changes do not affect this expansion.
            	final Playlist toExpand = currentPlaylist;
            	final String playlistId;
            	if (toExpand != null) {
            		playlistId = toExpand.id;
            	} else {
            		playlistId = null;
            	}
            	
            	Resources res = null;
            	Playlist expandedPlaylist = null;
            	
            	// All four array ids must be supplied; an absent extra yields 0, which
            	// getStringArray rejects with an exception.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
            	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
        		if (toExpand == null) {
        			errorStatus = PlaylistStatus.ERROR_EXPANDING;
        		} else {
        			if (cancelRequested) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
        				return;
        			} else if ((res = getResources()) != null) {
        				expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
        				if (expander != null) {
        					final String[] files = res.getStringArray(filesResId);
        					final String[] titles = res.getStringArray(titlesResId);
        					final String[] descriptions = res.getStringArray(descriptionsResId);
        					final String[] trackTypes = res.getStringArray(trackTypesResId);
        					
        					// Position, tracks, shuffle and repeat are copied from the current
        					// playlist, so the expanded list keeps its playback state.
        					expander.position = toExpand.position;
        					expander.tracks = toExpand.tracks;
        					expander.shuffleMode = toExpand.shuffleMode;
        					expander.repeatMode = toExpand.repeatMode;
        					
        					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
        							.build();
        				}
        			}
        			// A cancelled expander wins over a null result, giving CANCELLED_EXPANDING;
        			// otherwise a null result is ERROR_EXPANDING.
        			if (!(expander == null || !expander.isCancelled())) {
        				errorStatus = PlaylistStatus.CANCELLED_EXPANDING;
        			} else  if (expandedPlaylist == null) {
        				errorStatus = PlaylistStatus.ERROR_EXPANDING;
        			}
        		}
        		if (errorStatus != null) {
        			setStatus(errorStatus);
                	broadcastError(null, playlistId);
            		return;
        		} else {
        			setStatus(PlaylistStatus.EXPANDED);
     
        			// The service is given the expanded playlist, the one the broadcast carries.
        			AudioService.onPlaylistExpanded(expandedPlaylist);
        			if (expandedPlaylist != null) {
        				final Intent broadcast = new Intent();
        				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        				// The expanded playlist replaces the current one before the broadcast, so
        				// receivers read the new list.
        				currentPlaylist = expandedPlaylist;
        				broadcast.putExtra(Audio490937_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        				broadcastManager.sendBroadcast(broadcast);
        			}
	
        			// The save runs after the EXPANDED broadcast, so listeners see EXPANDED first
        			// and then SAVED or an error.
        			if (saveAfterExpanding) {
        				savePlaylist(expandedPlaylist, filename);
        				return;
        			}
        		}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves the playlist current at this moment; if none is loaded, the result is
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            	return;
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The condition holds only for a non-null CANCEL intent. It is handled here, on the main
		// thread, so the work already running sees the flags at once instead of after the queue
		// drains.
		if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service also runs onDestroy, which cancels any loader or expander still
			// pending.
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Keeps the field and the persisted copy in step; every status change goes through here.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus("STATUS", playlistStatus);
	}
	
	public static String getKeyPrefix() {
		return "com.mivorio.dev710560.app899058.Audio490937.PlaylistManager.";
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(getKeyPrefix().substring(0, getKeyPrefix().lastIndexOf('.')), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a receiver that calls getStatus after the next
				// broadcast reads the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status name is what tells receivers which failure or cancellation happened; filename
		// and playlist id are added only when known.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
}
