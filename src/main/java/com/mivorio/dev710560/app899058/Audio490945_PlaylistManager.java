/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. Every step writes its status both to a field and to
 * private shared preferences, so the static helpers can read it from other components. The static
 * loadedPlaylist links the requests: a load sets it, an expand reads it and replaces it with the
 * expanded result, and a save writes it out. Cancel requests are caught in onStartCommand on the
 * calling thread, so they can flag the loader or expander that the worker is running.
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

public class Audio490945_PlaylistManager extends IntentService {
	
    /**
     * Volatile because onStartCommand and onDestroy change these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; once true, any later load or expand handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty.
     */
    private static Playlist loadedPlaylist;

	public Audio490945_PlaylistManager() {
		super("Audio490945_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
	 * the limit is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,null,
				context,Audio490945_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a save in progress is never marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Returns a playlist only when the file opened, was neither cancelled nor failed, and is
	 * fresh; on cancellation it sets no status and leaves the check to the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return pl;
		}
		// Only set when loading failed
		PlaylistStatus errorStatus = null;
    	try {
    		long startTime = System.currentTimeMillis();
			loader.open(this,filename);
	    	if (!loader.isCancelled() && !loader.isFailed()) {
	    		// Example: with the default limit of 86,400,000 ms and a timestamp 25 hours old,
	    		// age is 90,000,000, so the playlist is STALE and null is returned. A timestamp in
	    		// the future gives a negative age and is also STALE.
	    		long age = startTime-loader.timestamp;
	    		if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
	    			// Playlist is stale/old
	    			setStatus(PlaylistStatus.STALE);
	    		}
	    		else {
					pl = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told before the caller broadcasts the load.
					AudioService.onPlaylistLoaded(pl);
	    		}
	    	}
	    	else if (loader.isFailed()) {
	    		errorStatus = PlaylistStatus.ERROR_LOADING;
	    	}
		}
		catch (FileNotFoundException fex) {
			pl = null;
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException iex) {
			pl = null;
			iex.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		// Both exception paths and the failed-loader path end here, so an error status is written
		// exactly once.
		if (errorStatus != null) {
			setStatus(errorStatus);
		}
		return pl;
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if ((pl != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a later cancel flags the save loader instead.
			loader = new Playlist.PlaylistLoader(pl);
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
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename,null);
	}
	
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// commit writes synchronously, so getStatus called right afterwards sees the new value.
    	saveStatus(STATUS, status);
    }
    
    private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences preferences = this.
				getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.
				getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				status = PlaylistStatus.valueOf(preferences.
						getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.LOADING) || 
    			(status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.SAVING) || 
    			(status == PlaylistStatus.EXPANDING));
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(intent);
    }
    
    /**
     * EXTRA_STATUS is taken from the status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcaster.sendBroadcast(intent);
    }
    
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
    	Audio490945_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null) {
            return;
        }
        String action = workIntent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// LOADING is written before the filename is checked, so even bad input leaves a
        	// persisted status behind.
        	setStatus(PlaylistStatus.LOADING);
            final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            // If this extra is missing, the 24-hour default applies; createLoadIntent always puts
            // 0.
            final long maxAgeMillisecs = workIntent.getLongExtra(
            								EXTRA_MAX_AGE_MILLISECS, 
            								DEFAULT_MAX_AGE_MILLISECS);
    		if ((filename == null) || ("".equals(filename))) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    	    	broadcastError(filename,null);
    			return;
    		}
    		Playlist pl = loadPlaylist(filename,maxAgeMillisecs);
			// Any of the three cancellation signals turns the result into CANCELLED_LOADING, even
			// when a playlist was returned.
			if (cancelled || ((loader != null) && loader.isCancelled()) ||
    				((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
		    	broadcastError(filename,null);
			}
			else {
				if (pl != null) {
					if (pl != null) {
			            Intent intent = new Intent();
			            intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			            intent.addCategory(Intent.CATEGORY_DEFAULT);
			            // The shared playlist is set before the broadcast, so receivers calling
			            // getLoadedPlaylist already get it.
			            loadedPlaylist = pl;
		            	intent.putExtra(EXTRA_FILENAME, filename);
			            intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			            broadcaster.sendBroadcast(intent);
					}
				}
				else if (pl == null) {
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING, which tells receivers why
					// nothing was loaded.
					intent.putExtra(EXTRA_STATUS, status.name());
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				}
			}
        }
        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist pl = null;
        	Playlist inputPl = null;
			String inputPlaylistId = "";
        	// Expanding works only on a playlist that an earlier load or expand left in
        	// loadedPlaylist.
        	if (loadedPlaylist != null) {
        		inputPl = loadedPlaylist;
				inputPlaylistId = inputPl.id;
        	}
        	else {
    			// No playlist loaded
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    	    	broadcastError(null,null);
    	    	return;
        	}
            // These four extras must name string-array resources; the default 0 is never a valid
            // resource ID.
            int filesResId = workIntent.getIntExtra(
            					EXTRA_FILES_RES_ID, 0);
            int titlesResId = workIntent.getIntExtra(
            					EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = workIntent.getIntExtra(
            					EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = workIntent.getIntExtra(
            					EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            // Example: a null filename gives !"".equals(null) == true, so the flag alone decides,
            // and savePlaylist then rejects the null and reports ERROR_SAVING.
            boolean save = !("".equals(filename)) && workIntent.getBooleanExtra(
            							EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null,inputPlaylistId);
            	return;
            }
            else if (inputPl != null) {
            	Resources r = getResources();
            	if (r != null) {
                	expander = new Playlist.PlaylistExpander(inputPlaylistId, inputPl.name);
                    if (expander != null) {
				        String [] files = r.getStringArray(filesResId);
				        String [] titles = r.getStringArray(titlesResId);
				        String [] descriptions = r.getStringArray(descriptionsResId);
				        String [] trackTypes = r.getStringArray(trackTypesResId);
						// Playback state is copied over so the expanded playlist resumes at the
						// same track and position.
						expander.shuffleMode = inputPl.shuffleMode;
						expander.repeatMode = inputPl.repeatMode;
						expander.currentTrack = inputPl.currentTrack;
						expander.currentPosition = inputPl.currentPosition;
        	            pl = expander.expand(files,titles,descriptions,trackTypes).build();
                    }
            	}
            }
			// Cancellation is checked after expanding because the expander can be cancelled from
			// the main thread while expand runs.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null,inputPlaylistId);
			}
			else if (pl != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service is told about the new expanded playlist.
				AudioService.onPlaylistExpanded(pl);
				if (pl != null) {
		            Intent intent = new Intent();
		            intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
		            loadedPlaylist = pl;
		            intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		            broadcaster.sendBroadcast(intent);
				}
				// Saving happens after the EXPANDED broadcast, so receivers get EXPANDED before
				// SAVED.
				if (save) {
					savePlaylist(pl,filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null,inputPlaylistId);
			}
        }
        else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	String filename = workIntent.getStringExtra(EXTRA_FILENAME);
        	// If nothing is loaded, savePlaylist gets null and reports ERROR_SAVING.
        	savePlaylist(loadedPlaylist,filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	// Stopping the service also runs onDestroy, which cancels the loader and expander
        	// again if they are still active.
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }    
	
	private static final String ACTION_LOAD = "com.mivorio.dev710560.app899058.Audio490945.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app899058.Audio490945.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app899058.Audio490945.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app899058.Audio490945.PlaylistManager.action.CANCEL";

	/**
	 * 1000*60*60*24 = 86,400,000 ms, which is 24 hours and fits in int arithmetic.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app899058.PlaylistManager.extra.";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String BROADCAST_PREFIX = "com.mivorio.dev710560.app899058.Audio490945.PlaylistManager.broadcast.";
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String PREFERENCES_NAME = 
		"com.mivorio.dev710560.app899058.Audio490945.PlaylistManager";
	
	/**
	 * Key under which setStatus stores the enum name in the preferences file.
	 */
	private static final String STATUS = "STATUS";
	
	public static String getKeyPrefix() {
		return "com.mivorio.dev710560.app899058.Audio490945.PlaylistManager.";
	}

}
