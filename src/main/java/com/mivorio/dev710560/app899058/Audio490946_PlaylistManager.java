/*
 * Loads, expands and saves a playlist on the IntentService worker thread, choosing the job from
 * each incoming Intent's action and reporting each outcome with a local broadcast. Every status
 * change goes through setStatus, which writes the status name to private SharedPreferences, so
 * static helpers such as getStatus and isLoading can read progress from any context. The loaded or
 * expanded playlist is kept in a static field shared with callers, and an expand reads that field,
 * so a load has to finish before an expand has anything to work on. Cancel intents are caught in
 * onStartCommand on the main thread, which sets flags and cancels the active loader or expander
 * while a job may still be running.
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

public class Audio490946_PlaylistManager extends IntentService
{
    private static final String ACTION_ = "com.mivorio.dev710560.app899058.Audio490946.PlaylistManager.";

    public static String getActionPrefix()
    {
        return ACTION_;
    }

    public static final String ACTION_LOAD = ACTION_ + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_ + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_ + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_ + "action.CANCEL";
    public static final String BROADCAST_PREFIX = ACTION_ + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use their own prefix, which differs from the action and broadcast prefix, so the two
     * families of strings never collide.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app899058.PlaylistManager.extra.";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String PREFS = "com.mivorio.dev710560.app899058.Audio490946.PlaylistManager";
    /**
     * The stored value is an enum constant name, because getStatus parses it back with
     * PlaylistStatus.valueOf.
     */
    private static final String STATUS_PREF = "STATUS";

    /**
     * Current playlist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader is active, for a load or for a save, so onStartCommand and onDestroy
     * can cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the file is used however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String file)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio490946_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus retValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF))
        {
            retValue =
                PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return retValue;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand may
     * finish by saving the file.
     */
    static boolean isLoading(ContextWrapper context)
    {
            PlaylistStatus status = getStatus(context);
            return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public Audio490946_PlaylistManager()
    {
        super("Audio490946_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the current job; the intent is still passed to
        // super and later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any pending or running work
            // again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Don't cancel the loader while saving
        if (status != PlaylistStatus.SAVING)
        {
            // While saving, loader holds the saving loader, so it is left alone; the expander is
            // cancelled in every status.
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                    .getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to 86400000 ms, one day;
                // createLoadIntent always sets 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                    86400000L);
                // A null filename gives an error broadcast with no filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancel during the load discards the result, even a playlist that was
                    // read; by then loadPlaylist may already have passed it to AudioService.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist == null)
                        {
                            Intent broadcast = new Intent();
                            broadcast
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // A null playlist can mean NOT_FOUND, STALE or ERROR_LOADING, and the
                            // status name tells receivers which.
                            broadcast.putExtra(EXTRA_STATUS,
                                status.name());
                            broadcast.putExtra(EXTRA_FILENAME,
                                filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else
                        {
                            // Broadcast loaded intent
                            if (playlist != null)
                            {
                                // Broadcast intent
                                Intent broadcast = new Intent();
                                broadcast
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME,
                                    filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A local copy keeps this job on one playlist even if setCurrentPlaylist is called
                // while it runs.
                Playlist temp = currentPlaylist;
                String playlistId = null;

                if (temp != null)
                {
                    playlistId = temp.id;

                    // Get resources
                    Resources res = null;
                    // Each id defaults to 0, which is no valid resource id, so getStringArray
                    // would throw; callers must supply all four.
                    int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because only the empty string is excluded,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename)
                                   && intent.getBooleanExtra(
                                       EXTRA_SAVE, false);

                    // Checked before any expansion work, so a cancel that is already pending skips
                    // building the playlist entirely.
                    if (cancelled)
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, temp.id);
                        return;
                    }
                    else if (temp != null && (res = getResources()) != null)
                    {
                        // A fresh expander takes the current playlist's id and name; its display
                        // title, description, author and artwork are then copied over before the
                        // tracks are added.
                        expander = new Playlist.PlaylistExpander(
                            temp.id, temp.name);
                        if (expander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res
                                .getStringArray(descriptionsResId);
                            String[] trackTypes = res
                                .getStringArray(trackTypesResId);

                            // Copy the existing playlist info, then expand.
                            expander.displayTitle = temp.displayTitle;
                            expander.description = temp.description;
                            expander.author = temp.author;
                            expander.artwork = temp.artwork;
                            playlist = expander.expand(files, titles,
                                descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation wins over a successfully built playlist, so a late cancel still
                    // discards the result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the broadcast is sent
                        // and before the static field is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast expanded intent
                        if (playlist != null)
                        {
                            // Broadcast intent
                            Intent broadcast = new Intent();
                            broadcast
                                .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and ends as SAVED or ERROR_SAVING.
                        if (save)
                        {
                            // Save the file
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                    .getStringExtra(EXTRA_FILENAME);
                // If no playlist is loaded, or the filename is null or empty, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Call this before broadcastError, because the error broadcast reads the in-memory status for
     * EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        persistStatus(STATUS_PREF, newStatus);
    }

    /**
     * Age is the current time minus the file's stored timestamp: with the current time at 100000
     * and the file at 40000, the age is 60000, which is FRESH under the one-day default and STALE
     * under a max age of 50000; a negative age, meaning a timestamp in the future, is STALE unless
     * maxAge is 0 or less.
     */
    private Playlist loadPlaylist(final String filename,
        final long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                long timestamp = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled loader that has not failed leaves the status at LOADING and returns
                // null; onHandleIntent then sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long age = timestamp - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        // Load from the file if it's younger than
                        // maxAge milliseconds or maxAge isn't set.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the saving loader, which is why onDestroy skips
            // cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String id)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // Null filename or id values are left out, so receivers must check whether an extra is
        // present; the status is always included.
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Persist a PlaylistStatus
     * 
     * @param pref Preference key
     * @param newStatus Enum
     */
    private void persistStatus(String pref, PlaylistStatus newStatus)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS,
            Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(pref, newStatus.name());
                // commit writes on the calling thread, the worker thread here, and its boolean
                // result is ignored.
                ed.commit();
            }
        }
    }
}
