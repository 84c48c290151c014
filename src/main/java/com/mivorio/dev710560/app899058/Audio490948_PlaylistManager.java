/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and mirrors it into private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read it without the service instance. The static currentPlaylist is set
 * by a successful load or expand (or by setCurrentPlaylist), and EXPAND and SAVE act on it, so one
 * of these must come first. Cancel requests are handled in onStartCommand on the main thread by
 * flagging the active loader or expander, and the worker checks those flags after loading or
 * expanding.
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

/**
 * An {@link android.app.IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio490948_PlaylistManager extends IntentService {
    /**
     * Request actions dispatched by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
     * instead.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.action.CANCEL";
    /**
     * Request extras; only the filename and max age are set by a builder here, and the expand
     * extras fall back to 0 or false when absent.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.broadcast.ERROR";
    /**
     * Reuses the request key, so receivers read the filename from results with the same key that
     * requests use.
     */
    public static final String BROADCAST_FILENAME = EXTRA_FILENAME;
    public static final String BROADCAST_PLAYLIST_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_STATUS = "com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS";
    /**
     * Preferences file and key under which the status enum name is stored for readStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev710560.app899058.Audio490948.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because these fields are written on the worker thread and read in onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast helper depends on it, so none of them may run before
     * onCreate.
     */
    private  android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio490948_PlaylistManager() {
        super("Audio490948_PlaylistManager");
    }

    /**
     * Builds an intent that makes this service load the given playlist file
     * without an age limit.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in load; without this extra, onHandleIntent
        // would default to 86,400,000 ms.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio490948_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Opens the file through a new loader and returns a playlist only when it is read and fresh,
     * setting status FRESH and telling AudioService; otherwise it returns null with status
     * CANCELLED_LOADING, ERROR_LOADING, STALE or NOT_FOUND. It sends no broadcast itself;
     * onHandleIntent reports the outcome.
     */
    private Playlist load(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent opening does not add to the measured age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: now 10,000,000 and timestamp 9,000,000 give age 1,000,000, which is
                    // fresh under 86,400,000; a negative age (timestamp in the future) counts as
                    // stale, and a max age of 0 or less skips the check.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the last persisted status, or UNKNOWN when none was written; valueOf throws
     * IllegalArgumentException if the stored string is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of the action and broadcast constants, not the extra keys, which use a
     * different prefix.
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev710560.app899058.Audio490948.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE will use without loading a file.
     */
    static void setCurrentPlaylist(Playlist PL) {
        Audio490948_PlaylistManager.currentPlaylist = PL;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise goes
     * SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast on
     * IOException.
     */
    private void save(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
/**************************************** START HELPERS *******************/

	private void setStatus(PlaylistStatus status) {
        // Updates the field first and then persists it, so broadcastError, which reads the field,
        // reports the step that just failed.
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }
	
    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING counts as loading here, and isSaving also counts it as saving.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The current status name tells receivers which step failed; filename and playlist ID are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(BROADCAST_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(BROADCAST_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes before returning, so the static readers see the new status as soon as
     * setStatus returns.
     */
    private void writeStatus(String what, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(what, status.name());
                editor.commit();
            }
        }
    }
/**************************************** END HELPERS *******************/

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the write is not cut off; a pending or running
        // load is marked cancelled directly.
        if (this.status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent i) {
        if (i == null) {
            return;
        }

        String action = i.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = i.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default (86,400,000 ms) applies only when the extra is absent;
            // createLoadIntent always supplies 0.
            long age = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = load(filename, age);
                // Cancellation may arrive from onStartCommand while load runs, so it is checked
                // afterwards and overrides any playlist load returned.
                if (cancelled || ((loader != null) && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load replaces currentPlaylist; a failed one keeps the
                    // previous playlist.
                    currentPlaylist = playlist;
                    intent.putExtra(BROADCAST_FILENAME, filename);
                    intent.putExtra(BROADCAST_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by load, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // so receivers can tell why nothing loaded.
                    intent.putExtra(BROADCAST_STATUS, status.name());
                    intent.putExtra(BROADCAST_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist playlist = null;

            setStatus(PlaylistStatus.EXPANDING);
            String filename = null;
            String playlistID = null;
            // Works on a snapshot of the shared playlist; with none, the outer else reports
            // ERROR_EXPANDING without an ID.
            Playlist PL = currentPlaylist;
            if (PL != null) {
                playlistID = PL.id;
                // Each of these four IDs must name a string-array resource, since getStringArray
                // is called on all of them; the default 0 names none.
                int filesResID = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = i.getStringExtra(EXTRA_FILENAME);
                boolean writeIt = false;
                // A null filename passes this test; save then rejects it with ERROR_SAVING.
                if (!("".equals(filename))) {
                    writeIt = i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A cancel that arrived before expansion started ends the request before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, PL.id);
                    return;
                } else if (PL != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // Stored in the field before expanding so onStartCommand or onDestroy can
                        // cancel it mid-run; the source playlist's artist, artwork, album and
                        // genre carry over.
                        expander = new Playlist.PlaylistExpander(PL.id, PL.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResID);
                            String[] titles = res.getStringArray(titlesResID);
                            String[] descriptions = res.getStringArray(descriptionsResID);
                            String[] trackTypes = res.getStringArray(trackTypesResID);
                            expander.artist = PL.artist;
                            expander.artwork = PL.artwork;
                            expander.album = PL.album;
                            expander.genre = PL.genre;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel overrides any result, and the expanded playlist is then dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, PL.id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told and the expanded broadcast is sent before the optional
                    // save, so status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intent.putExtra(BROADCAST_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(intent);
                    }
                    if (writeIt) {
                        save(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; save itself reports a missing playlist or
            // filename as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist PL = currentPlaylist;
            String filename = i.getStringExtra(EXTRA_FILENAME);

            save(PL, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Handles cancel requests right away, before they reach the worker queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // under way on the worker; the intent still goes to super and is queued, where
        // onHandleIntent ignores it.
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
        return super.onStartCommand(intent, flags, startId);
    }
}
