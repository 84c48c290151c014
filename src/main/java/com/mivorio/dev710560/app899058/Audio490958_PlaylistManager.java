/*
 * Runs playlist load, expand and save jobs that arrive as intents, and reports each outcome
 * through local broadcasts. Jobs run one after another in onHandleIntent. A cancel intent is
 * caught earlier, in onStartCommand, and flags the running loader or expander through the shared
 * volatile fields. Every step of a job goes through setStatus, which keeps the status both in
 * memory and in a private SharedPreferences file, so the static isLoading, isExpanding and
 * isSaving checks can read it from any context. The loaded or expanded playlist is held in a
 * static field that outlives the service instance and is read by save jobs and by
 * getCurrentPlaylist.
 */
package com.mivorio.dev710560.app899058;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio490958_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.action.CANCEL";

    /**
     * Key under which setStatus and getStatus store the status name in the preferences file.
     */
    private static final String STATUS = "STATUS";

    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app899058.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.broadcast.ERROR";

    /**
     * Sends result intents only within this app's process; it is set in onCreate, so the broadcast
     * helpers must not run before that.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written by setStatus; volatile because onDestroy reads it
     * on the main thread while jobs write it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save job; savePlaylist replaces it with a loader that
     * wraps the playlist being saved, which is why onDestroy checks the status before cancelling
     * it.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Static, so the playlist outlives this service instance; only broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set by a cancel intent in onStartCommand on the main thread and checked by load and expand
     * jobs on the worker thread.
     */
    private volatile boolean cancelled = false;

    public Audio490958_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio490958_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader, so marking it cancelled is
        // skipped.
        if (status != PlaylistStatus.SAVING) {
            // Cancel a load that is still in progress
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel expander
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Builds a load intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a saved file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio490958_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens filename through a new loader and returns the playlist, or null when the file is
     * missing, unreadable, cancelled or too old; the reason is left in status for the caller's
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from a time taken before the open call.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAge of 0 or less skips the check; otherwise a timestamp in the future
                    // (negative age) also counts as stale. Example: with maxAge 86400000 and a
                    // timestamp 90000000 ms before now, age 90000000 exceeds maxAge, so the status
                    // is STALE and null is returned.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return p;
                    }
                    p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before any broadcast goes out.
                    AudioService.onPlaylistLoaded(p);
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
        return p;
    }

    /**
     * Reads the stored status so any component can query it without binding; it returns UNKNOWN
     * when no status has been written yet.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev710560.app899058.Audio490958.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            status = Enum.valueOf(PlaylistStatus.class, sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it too, since an expand job may end in
     * a save.
     */
    static boolean isLoading(android.content.ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(android.content.ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(android.content.ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev710560.app899058.Audio490958.PlaylistManager.";
    }

    /**
     * Writes the status to both places so the in-process field and the static preference readers
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev710560.app899058.Audio490958.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call right after setStatus already
                // sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback max age applies only when the extra is missing; createLoadIntent
                // always puts 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // A cancel from onStartCommand may land while loadPlaylist runs, so the result
                    // is discarded if the flag or either worker reports cancellation.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (p != null) {
                            broadcastLoaded(filename, p);
                        } else {
                            // The status, sent as EXTRA_STATUS, tells why nothing was loaded, such
                            // as NOT_FOUND, STALE or ERROR_LOADING.
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // bad filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The local copy keeps one playlist reference for the whole job, even though the
                // broadcasts replace the static field.
                Playlist c = currentPlaylist;
                if (c != null) {
                    final String c_id = c.id;
                    Playlist p = null;
                    // Each extra names a string-array resource; a missing extra gives id 0.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the extra is true and filename is not the
                    // empty string; a null filename passes this test and is then rejected by
                    // savePlaylist with ERROR_SAVING.
                    final boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        // cancel before we start
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, c.id);
                        return;
                    } else if (c != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander is stored in the field before expanding, so
                            // onStartCommand and onDestroy can cancel it mid-run.
                            expander = new Playlist.PlaylistExpander(c.id, c.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(files_res_id);
                                String[] titles = r.getStringArray(titles_res_id);
                                String[] descriptions = r.getStringArray(descriptions_res_id);
                                String[] track_types = r.getStringArray(track_types_res_id);
                                Playlist.PlaylistExpander e = expander;
                                // Metadata from the current playlist is copied onto the expander
                                // so the expanded playlist carries it.
                                e.description = c.description;
                                e.imageUrl = c.imageUrl;
                                e.author = c.author;
                                e.category = c.category;
                                p = e.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // Cancellation is checked before p, so a playlist built just as a cancel
                    // arrived is dropped.
                    if (expander != null && expander.isCancelled()) {
                        // expander was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, c_id);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);
                        // The EXPANDED broadcast goes out before the optional save, whose SAVED or
                        // error broadcast follows it.
                        broadcastExpanded(c, p);
                        if (save_after_expanding) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        // no expanded playlist was produced
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, c_id);
                    }
                }  else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static current playlist holds; when there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Setting the flag also stops an expand job that has not yet created its expander.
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
        // The cancel intent is still handed to super, which queues it like any other intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes playlist to filename through a loader built around it; invalid arguments or an
     * IOException end in ERROR_SAVING and an error broadcast, otherwise the result is SAVED and a
     * saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                if (loader != null) {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                // The return skips the error path below; the catch falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Invalid arguments or failed save
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastLoaded(String filename, Playlist p) {
        if (p != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Updated before sending, so receivers that call getCurrentPlaylist see this playlist.
            currentPlaylist = p;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastExpanded(Playlist p1, Playlist p2) {
        if (p2 != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = p2;
            i.putExtra(EXTRA_PLAYLIST_ID, p2.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Carries the status name so receivers can tell a missing file from a stale or unreadable one.
     */
    private void broadcastNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The filename and playlist id are added only when known; the status is always included, so it
     * must be set before this call.
     */
    private void broadcastError(String filename, String pid) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (pid != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, pid);
        }
        broadcastManager.sendBroadcast(i);
    }

}
