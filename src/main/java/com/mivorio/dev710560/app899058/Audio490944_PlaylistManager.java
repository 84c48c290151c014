/*
 * Runs playlist work on the IntentService's worker thread, one queued intent at a time: it loads a
 * playlist file, expands the current playlist from string-array resources, and saves a playlist.
 * Each step records a PlaylistStatus in a volatile field and in private SharedPreferences, so
 * other components can poll progress through the static readStatus helpers. Results go out as
 * local broadcasts. A loaded or expanded playlist is also stored in the static currentPlaylist,
 * which the expand and save actions then read. Cancel intents are acted on in onStartCommand on
 * the main thread, so they reach a load or expand that is already running.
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

public class Audio490944_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD =
            "com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev710560.app899058.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.broadcast.ERROR";
    private static final String SHARED_PREFS_NAME =
            "com.mivorio.dev710560.app899058.Audio490944.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Used only when a load intent has no max-age extra: 86400000 ms is 24 hours. createLoadIntent
     * always sends 0, which turns the staleness check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Only the cancel path writes it, so once true it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus, and its name is sent as EXTRA_STATUS in error
     * and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Volatile Loader so we can cancel while loading
    private volatile Playlist.PlaylistLoader loader;

    // Volatile Expander so we can cancel while expanding
    private volatile Playlist.PlaylistExpander expander;

    // Global to allow access if required
    private static Playlist currentPlaylist;

    public Audio490944_PlaylistManager() {
        super("Audio490944_PlaylistManager");
    }

    /**
     * Matches the start of the action, broadcast and preference names, but not the extra keys,
     * which use a different prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev710560.app899058.Audio490944.PlaylistManager.";
    }

    /**
     * The max age of 0 means loadPlaylist never marks the result STALE, whatever the file's
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio490944_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values come from saveStatus as
     * enum names, so valueOf can map them back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, 
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                readStatus = PlaylistStatus.valueOf(
                        prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return readStatus;
    }

    /**
     * EXPANDING counts as loading here, as well as in isSavingOrExpanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean loading = false;
        PlaylistStatus currentStatus = readStatus(contextWrapper);

        if (currentStatus != null) {
            loading = currentStatus == PlaylistStatus.LOADING 
                || currentStatus == PlaylistStatus.EXPANDING;
        }

        return loading;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean savingOrExpanding = false;
        PlaylistStatus currentStatus = readStatus(contextWrapper);

        if (currentStatus != null) {
            savingOrExpanding = currentStatus == PlaylistStatus.SAVING 
            || currentStatus == PlaylistStatus.EXPANDING;
        }

        return savingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = false;
        PlaylistStatus currentStatus = readStatus(contextWrapper);

        if (currentStatus != null) {
            expanding = currentStatus == PlaylistStatus.EXPANDING;
        }

        return expanding;
    }

    /**
     * Static, so the playlist outlives this service instance. It is replaced by broadcastLoaded
     * and broadcastExpanded, and read by the expand and save actions.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field is reused by savePlaylist, so it is left alone while a save is in
        // progress. Otherwise a pending or running load is cancelled by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING && loader != null 
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy(); 
    }

    /**
     * Called on the worker thread. Each branch sets a start status first, so the static status
     * helpers report progress while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty name fails at once with ERROR_LOADING. A null name means the
                // error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after the load returns. A cancelled expander left
                    // from an earlier expand in this instance also counts.
                    if (cancelled 
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result means loadPlaylist has already set STALE, NOT_FOUND or
                        // ERROR_LOADING, and the not-loaded broadcast reports that status.
                        if (playlist != null) {
                            broadcastLoaded(filename, playlist);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist expandPlaylist = getCurrentPlaylist();
                if (expandPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistID = expandPlaylist.id;
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A missing filename is not equal to "", so the flag is still read.
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(saveFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                                false);
                    }

                    // Checks for a cancel that arrived before expansion starts, so no resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so that onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(expandPlaylist.id,
                                    expandPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] types = resources.getStringArray(typesResID);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // Copies the current playlist's metadata onto the expander, so the
                                // built playlist keeps it.
                                playlistExpander.description = expandPlaylist.description;
                                playlistExpander.imageUrl = expandPlaylist.imageUrl;
                                playlistExpander.author = expandPlaylist.author;
                                playlistExpander.website = expandPlaylist.website;
                                playlist = playlistExpander.expand(files, titles,
                                        descriptions, types).build();
                            }
                        }
                    }

                    // expand can return a null playlist ...
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        // Only reached when the expander was not cancelled. AudioService is told
                        // before the broadcast goes out.
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service is notified with the newly built playlist, as is the
                            // broadcast.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastExpanded(playlist);
                            // Saving after the broadcast means the status moves from EXPANDED on
                            // to SAVING, then SAVED or ERROR_SAVING. broadcastExpanded has already
                            // made the new playlist current.
                            if (saveAfterExpanding) { 
                                savePlaylist(playlist, saveFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at this moment. If it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist savePlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(savePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can flag a load or expand
     * that is running on the worker. The cancel intent is still passed to super, and it reaches
     * onHandleIntent later, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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

    /**
     * The field is updated before it is persisted, so broadcasts built right after this call carry
     * the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String statusName, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, 
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusName, value.name());
                // commit writes synchronously, so a readStatus call that follows sees the new
                // value. Blocking is acceptable here because callers run on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * The status name is always included. The filename and playlist ID are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made current before sending, so receivers that call
            // getCurrentPlaylist get this playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same ordering as broadcastLoaded: currentPlaylist is updated before receivers are
            // notified.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null unless the file opens, is neither cancelled nor failed, and is fresh enough. A
     * cancelled loader leaves the status at LOADING, and the caller detects that.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // Kept in a field so that onStartCommand can cancel it during open.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                loader.open(this, filename);

                if (!(loader.isCancelled() || loader.isFailed())) {
                    // Example: loadStart 1000000 and timestamp 900000 give age 100000, which is
                    // fresh under the 86400000 default. A negative age, meaning a timestamp in the
                    // future, counts as stale, and a max age of 0 or less skips the check.
                    long age = loadStart - loader.timestamp;
                    if (maxAgeMilliseconds > 0 
                            && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING; the
                // FileNotFoundException catch must stay ahead of the IOException catch.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // error starts true, so a null playlist, a null or empty filename, and an IOException all
        // end in ERROR_SAVING plus an error broadcast.
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field. onDestroy skips cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    error = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
