/*
 * Runs playlist load, expand and save commands one at a time on an IntentService worker thread. It
 * reports each outcome as a local broadcast and persists a PlaylistStatus in shared preferences,
 * so other components can query it through the static status helpers. A load checks the file's age
 * before accepting it and hands the result to AudioService. An expand builds a new playlist from
 * the static currentPlaylist plus four string-array resources and can save it straight after,
 * while a save writes currentPlaylist to a file. Cancel requests are handled on the main thread in
 * onStartCommand, which sets flags that the worker checks after loading or expanding.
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

/**
 * This class runs in its own thread, managing playlists.
 * <p>
 * This runs (on a background thread)
 * <ul>
 * <li>to load a playlist
 * <li>to expand a playlist
 * <li>to save a playlist
 * </ul>
 */
public class Audio490942_PlaylistManager extends IntentService {
    /**
     * Command actions and broadcast actions share this prefix, which getActionPrefix exposes; the
     * extras below use EXTRA_PREFIX, a different string.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev710560.app899058.Audio490942.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Every broadcast carries CATEGORY_DEFAULT and goes through LocalBroadcastManager, so it stays
     * inside this process.
     */
    private static final String ACTION_PLAYLIST_LOADED_BROADCAST =
    	    ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST =
			    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST =
			    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED_BROADCAST =
			    ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Each error broadcast carries EXTRA_STATUS with the status name, which tells receivers
	 * whether it was a load, expand or save failure or a cancellation.
	 */
	private static final String ACTION_ERROR_BROADCAST =
			    ACTION_PREFIX + "broadcast.ERROR";
    
    private static final String EXTRA_PREFIX =
        "com.mivorio.dev710560.app899058.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Zero or a negative value accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private LocalBroadcastManager broadcaster;

	private static Playlist currentPlaylist;
    
    /**
     * In-memory copy of the last status set; volatile because the worker writes it while onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev710560.app899058.Audio490942.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Set only by an ACTION_CANCEL in onStartCommand on the main thread and read by the worker,
     * hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * Replaced by each load and each save, so a cancel from the main thread reaches whichever
     * loader is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    public Audio490942_PlaylistManager() {
        super("Audio490942_PlaylistManager");
    }

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * context can call them without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) { 
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) { 
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Builds an intent that asks the service to load a playlist file,
    	// accepting it whatever its age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio490942_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Stored as a long so that getLongExtra in onHandleIntent returns it; an int extra would
        // not be returned, and the one-day default would apply instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created before any intent is handled, so the send methods can rely on it.
    	this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the load/expansion.
    	// A playlist that is being saved is not cancelled, else it would
    	// not be saved.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
        	// Cancel the load
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only a pending or running expander is cancelled; a finished one is left alone.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	// Cancel the expander
        	expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * Runs on the background thread (not the UI thread).
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = null;
        String playlistId = null;
        Playlist playlist = null;
        boolean expandAfterLoading = false;
        // Resource ids stay 0 when the expand intent lacks them.
        int filesId = 0, titlesId = 0, descriptionsId = 0, trackTypesId = 0;
        Resources resources = null;

    	// A null intent carries no action, so nothing is done.
    	if (intent == null) {
        	return;
        }
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {       
            // Service call to load a playlist file.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age is one day
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            // A missing or empty name is reported as ERROR_LOADING without creating a loader.
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	sendError(filename, null);
            	return;
            }

            // Returns a playlist only when the file was fresh enough; otherwise loadPlaylist has
            // already set STALE, NOT_FOUND or ERROR_LOADING, or left LOADING on cancellation.
            playlist = loadPlaylist(filename, maxAgeMillisecs);
            
            // A cancel can arrive mid-load, so the flag, the loader's own state and any expander
            // left over from an earlier expand in this service instance are all checked before a
            // result is announced.
            if (!cancelled && (loader == null || !loader.isCancelled()) && 
            		(expander == null || !expander.isCancelled())) {
            	// sendPlaylist also makes this the currentPlaylist that a later expand or save
            	// uses.
            	if (playlist != null) {
            		// Playlist was not cancelled - send a playlist loaded intent
                    sendPlaylist(filename, playlist);
            	} else {
            		// Playlist could not be loaded
                	sendPlaylistNotLoaded(filename);
            	}
            } else {
            	// Playlist was cancelled - don't send a playlist loaded intent
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Service call to expand a playlist.
            setStatus(PlaylistStatus.EXPANDING);
            // Read once, so the whole expansion uses one source even if setCurrentPlaylist
            // replaces the static field meanwhile.
            Playlist sourcePlaylist = currentPlaylist;         
            
            if (sourcePlaylist == null) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	sendError(null, null);
            	return;
            }
            // Kept so the error broadcasts below can name the playlist.
            playlistId = sourcePlaylist.id;
            filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // The filename is optional
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
            expandAfterLoading = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            playlist = null;
            // A cancel that arrived before this intent started stops the expansion before any
            // resources are read.
            if (cancelled) {
            	// Playlist expanded was cancelled - don't send a playlist expanded intent
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		sendError(null, sourcePlaylist.id);
        		return;
            } else {
            	// Playlist expansion is not cancelled
            	resources = getResources();
            	if (resources != null) {
                	expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                	if (expander != null) {
                        // Expand the playlist
                		String[] files = resources.getStringArray(filesId);
                		String[] titles = resources.getStringArray(titlesId);
                		String[] descriptions = resources.getStringArray(descriptionsId);
                		String[] trackTypes = resources.getStringArray(trackTypesId);
                		
                		// Prepare the expander
                		expander.author = sourcePlaylist.author;
                		expander.album = sourcePlaylist.album;
                		expander.artwork = sourcePlaylist.artwork;
                		expander.description = sourcePlaylist.description;
                		
                		// The new playlist keeps the source's id, name, author, album, artwork and
                		// description, and takes its tracks from the four resource arrays.
                		playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            		}
            	}
            }
            
            // Checked after expand returns, because a cancel from the main thread can stop the
            // expander part way through.
            if (expander != null && expander.isCancelled()) {
            	// Playlist expansion was cancelled - don't send a playlist expanded intent
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		sendError(null, playlistId);
            } else {
    	        if (playlist != null) {
    	        	// The status becomes EXPANDED before any listener hears of the expansion.
    	        	setStatus(PlaylistStatus.EXPANDED);
    	        	// The service, the broadcast and currentPlaylist all get the expanded one.
    	        	AudioService.onPlaylistExpanded(playlist);
                	// Playlist has been expanded
                    sendPlaylistExpanded(playlist);
    	        	// savePlaylist moves the status on to SAVING, then to SAVED or ERROR_SAVING.
    	        	if (expandAfterLoading) {
    	        		// Now save it
    	        		savePlaylist(playlist, filename);
    	        	}
    	        } else {
    	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendError(null, playlistId);
    	        }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Service call to save a playlist.
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment; a null playlist or an empty
            // filename ends as ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Service call to cancel a load/expand/save task; handled in onStartCommand.
        }
    }

    /**
     * Opens the file to read its timestamp and accepts the playlist only if its age fits
     * maxAgeMillisecs, recording the outcome as the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Taken before opening, so the time spent reading the file does not count toward its
            // age.
            long timeNow = System.currentTimeMillis();

        	// Peek at the file - retrieve the loaded date
            loader.open(this, filename);
            
            // Check the load date and age
            
            if (loader.isCancelled() || loader.isFailed()) {
            	// A cancelled loader leaves the status at LOADING so onHandleIntent can report
            	// CANCELLED_LOADING; only a real failure becomes ERROR_LOADING.
            	if (!loader.isCancelled()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            	return null;
            }
            
            long ageMillisecs = timeNow - loader.timestamp;
            
            // With the one-day limit of 86,400,000 ms, a file stamped 2 hours ago has an age of
            // 7,200,000 and loads as FRESH. A file stamped 25 hours ago, or one with a future
            // timestamp giving a negative age, is STALE and null is returned.
            if (maxAgeMillisecs <= 0 || ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) {
            	// Age is OK
            	playlist = loader.getPlaylist(this);
            	setStatus(PlaylistStatus.FRESH);
            	// AudioService receives the playlist before the cancellation check and the loaded
            	// broadcast in onHandleIntent.
            	AudioService.onPlaylistLoaded(playlist);
            } else {
            	setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) { 
        	// Playlist file couldn't be found
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // Reached only for I/O failures other than a missing file, because
            // FileNotFoundException is a subclass of IOException and its catch comes first.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    private void sendPlaylist(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver that calls getCurrentPlaylist when the broadcast
        // arrives gets this playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }
    
    private void sendPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }
    
    private void sendPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set by loadPlaylist tells receivers why the load failed: NOT_FOUND, STALE or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
 
    /**
     * Either argument may be null, and the matching extra is then omitted, so receivers must check
     * for it.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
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

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect at once instead of waiting behind the
        // intent the worker is handling.
        if (intent != null) {        	
	        final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		// The cancel intent is still queued for the worker, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Each status change is kept in memory for broadcasts and persisted for getStatus.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        saveStatus(STATUS_KEY, status);
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
        	SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        	if (sharedPrefsEditor != null) {
        		sharedPrefsEditor.putString(key, value.name());
        		// commit writes synchronously; setStatus is called only from onHandleIntent paths,
        		// so this blocks the worker and not the UI.
        		sharedPrefsEditor.commit();
        	}
        }
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
		// Save the playlist to a file
    	
    	// This never runs on the UI thread.
    	if (playlist == null || filename == null || "".equals(filename)) {
			// Nothing to save or nowhere to save it
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
	    // Set again because the expand path arrives here with status EXPANDED; SAVING also stops
	    // onDestroy from cancelling the loader.
	    setStatus(PlaylistStatus.SAVING);
		// Assigned to the field, so a cancel from onStartCommand can reach this loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		} catch (IOException e) { 
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
    }

    /**
     * A missing key yields UNKNOWN; saveStatus stores constant names, so valueOf parses them back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
        	status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * Lets other classes install the playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
