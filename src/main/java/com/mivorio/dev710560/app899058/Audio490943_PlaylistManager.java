/*
 * Runs playlist work on the IntentService worker thread: it loads a saved playlist file with an
 * optional age limit, expands the current playlist from string-array resources, and saves it. Each
 * request sets a status that is held in a volatile field and also committed to shared preferences,
 * so static helpers such as isLoading can read it from other components. Results go out as local
 * broadcasts. A loaded or expanded playlist is kept in a static field that is shared by every
 * instance and read by the SAVE and EXPAND paths. A cancel request is acted on in onStartCommand
 * on the main thread, where it flags the instance and cancels any loader or expander still working
 * on the worker thread.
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

public class Audio490943_PlaylistManager extends IntentService {

    /**
     * Besides prefixing actions and broadcasts, this string names the shared preferences file that
     * saveStatus writes and readStatus reads.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev710560.app899058.Audio490943.PlaylistManager";
    /**
     * Extras use their own prefix, which differs from the action prefix, so matching on
     * getActionPrefix does not cover them.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app899058.PlaylistManager";

    static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    static final String BROADCAST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; this applies only when a load intent lacks the
     * max-age extra, since createLoadIntent stores 0, which turns the age check off.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /** Current playlist state. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Used to load and save playlists. */
    private volatile Playlist.PlaylistLoader loader;

    /** Used to expand playlists. */
    private volatile Playlist.PlaylistExpander expander;

    /** Set once a cancel request has been received. */
    private volatile boolean cancelled;

    /** The loaded playlist. */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate and used by every broadcast method; these broadcasts stay inside the
     * app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio490943_PlaylistManager() {
        super("Audio490943_PlaylistManager");
    }

    /** Convenience method to help create the Intent needed to call startService(). */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // Explicit intent aimed at this service; the max age of 0 makes loadPlaylist accept the
        // file however old it is.
        Intent intent = new Intent(Audio490943_PlaylistManager.ACTION_LOAD,
                null, context, Audio490943_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Loads the playlist file unless it is older than the given maximum age; returns null otherwise. */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSeconds) {
        Playlist result = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while open is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return result;
        try {
            // The clock is read before open, so time spent reading the file is not counted toward
            // its age.
            long currentTimeMilliseconds = System.currentTimeMillis();
            loader.open(this, playlistFileName);
            if (!loader.isCancelled() && !loader.isFailed()) {
                long ageMilliSeconds = currentTimeMilliseconds - loader.timestamp;
                // A max age of 0 or less skips the check; otherwise the age must lie in 0..max.
                // With the one-day default, a file stamped 172,800,000 ms ago is STALE and null is
                // returned; a timestamp in the future gives a negative age and is STALE too.
                if (maxAgeMilliSeconds <= 0L || ageMilliSeconds >= 0L && ageMilliSeconds <= maxAgeMilliSeconds) {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent copies
                    // it into the static field.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException fnfe) {
            // FileNotFoundException extends IOException, so this clause must come first for a
            // missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /** Return the last playlist status. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been written yet; mode 0 is MODE_PRIVATE, the same
        // file saveStatus uses.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio490943_PlaylistManager.ACTION_PREFIX, 0);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The trailing dot lets callers test action and broadcast strings with startsWith.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Lets other classes install the playlist that ACTION_SAVE writes and ACTION_EXPAND expands.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Writes the internal state of the loaded playlist to file. */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist or a null or empty name fails before any loader is built; with a null
        // name the error broadcast carries no filename extra.
        if (playlist == null || playlistFileName == null || playlistFileName.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field, but onDestroy skips cancelling the loader while the status is SAVING,
        // so a save runs to its end.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        boolean saved = false;
        try {
            loader.save(this, playlistFileName);
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // saved stays false only when save threw an IOException.
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(playlistFileName);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * The field is updated before persisting, so a following broadcastError reports this new
     * status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Send a message indicating that playlist save has completed.
     */
    private void broadcastSaved(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /** Stores a status in the shared preferences under the given key. */
    private void saveStatus(String sharedPreferencesKey, PlaylistStatus newStatus) {
        // Same preferences file and key as readStatus, which other components poll through
        // isLoading, isSaving and isExpanding.
        SharedPreferences prefs = getSharedPreferences(Audio490943_PlaylistManager.ACTION_PREFIX, MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(sharedPreferencesKey, newStatus.name());
        // commit writes synchronously, so the status is stored before the next step; every call
        // here comes from onHandleIntent on the worker thread.
        editor.commit();
    }

    /**
     * Send a message indicating that playlist processing failed due to an error.
     * @param playlistFileName the save filename if applicable
     * @param id the playlist ID if applicable (when expanding playlist)
     */
    private void broadcastError(String playlistFileName, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers read the status name to tell which stage failed, for example ERROR_SAVING as
        // against CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) intent.putExtra(EXTRA_FILENAME, playlistFileName);
        if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it works without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expansion may end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent call, so the manager is set before the first
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left running, while a loading one is marked
        // cancelled; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Nothing is done and the status is left untouched when no intent is delivered.
        if (intent == null) return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // =========================================================================
            //     ACTION_LOAD
            // =========================================================================

            setStatus(PlaylistStatus.LOADING);

            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the one-day default applies; createLoadIntent always sends 0
            // instead.
            long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            // handle weird parameters
            if (playlistFileName == null || playlistFileName.equals("")) {
                // Rejected before loadPlaylist, so no loader is created for a bad name.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }

            // take action based on playlist load status
            Playlist playlist = loadPlaylist(playlistFileName, maxAgeMilliSeconds);
            // Cancellation is checked first because loadPlaylist may still return a playlist, or
            // null, after a cancel arrived; either way the caller gets BROADCAST_ERROR with
            // CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
            } else if (playlist != null) {
                // Playlist loaded and fresh: publish it and notify listeners
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio490943_PlaylistManager.BROADCAST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(Audio490943_PlaylistManager.EXTRA_FILENAME, playlistFileName);
                    broadcastIntent.putExtra(Audio490943_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // Playlist could not be loaded; report the status to the caller
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio490943_PlaylistManager.BROADCAST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why, for example STALE when the file was older than
                // the max age or NOT_FOUND when it is missing.
                broadcastIntent.putExtra(Audio490943_PlaylistManager.EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(Audio490943_PlaylistManager.EXTRA_FILENAME, playlistFileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // =========================================================================
            //     ACTION_EXPAND
            // =========================================================================

            setStatus(PlaylistStatus.EXPANDING);

            // This local shadows the static field of the same name.
            Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String currentPlaylistID = currentPlaylist.id;
            Playlist playlistExpanded = null;

            // unpack the given intent
            int filesResId = intent.getIntExtra(Audio490943_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            // Each resource ID falls back to 0 when its extra is absent.
            int titlesResId = intent.getIntExtra(Audio490943_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(Audio490943_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(Audio490943_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            String saveFileName = intent.getStringExtra(Audio490943_PlaylistManager.EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null filename passes this check; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            if (!"".equals(saveFileName)) {
                saveAfterExpanding = intent.getBooleanExtra(Audio490943_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // Catches a cancel that arrived before expansion began.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistID);
                return;
            } else if (currentPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before expand runs so a cancel in onStartCommand can
                    // reach it partway through.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    String[] filesArray = null;
                    String[] titlesArray = null;
                    String[] descriptionsArray = null;
                    String[] trackTypesArray = null;
                    if (expander != null) {
                        // The arrays go to expand in the order files, titles, descriptions, track
                        // types, which differs from the order the extras were read.
                        filesArray = resources.getStringArray(filesResId);
                        titlesArray = resources.getStringArray(titlesResId);
                        descriptionsArray = resources.getStringArray(descriptionsResId);
                        trackTypesArray = resources.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the current playlist's media, art, playlist
                        // and thumbnail folders.
                        expander.mediaFolder = currentPlaylist.mediaFolder;
                        expander.artFolder = currentPlaylist.artFolder;
                        expander.playlistFolder = currentPlaylist.playlistFolder;
                        expander.thumbFolder = currentPlaylist.thumbFolder;
                        playlistExpanded = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                    }
                }
            }

            // the expansion may have been cancelled while it was running
            if (expander != null && expander.isCancelled()) {
                // A cancel during expand takes precedence over any result it returned.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistID);
            } else if (playlistExpanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Listeners are passed the expanded playlist, and the static field is then set to
                // the same one.
                AudioService.onPlaylistExpanded(playlistExpanded);
                if (playlistExpanded != null) {
                    // let anyone who cares know we have finished expanding this playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio490943_PlaylistManager.BROADCAST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio490943_PlaylistManager.currentPlaylist = playlistExpanded;
                    broadcastIntent.putExtra(Audio490943_PlaylistManager.EXTRA_PLAYLIST_ID, playlistExpanded.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Saving comes after the broadcast, and savePlaylist moves the status on to SAVED
                // or ERROR_SAVING, so EXPANDED is not the final status in that case.
                if (saveAfterExpanding) savePlaylist(playlistExpanded, saveFileName);
            } else {
                // Reached when resources were null or expand produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // =========================================================================
            //     ACTION_SAVE
            // =========================================================================

            setStatus(PlaylistStatus.SAVING);

            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the static field holds; if nothing has been loaded or expanded yet,
            // savePlaylist reports ERROR_SAVING.
            Playlist playlist = getCurrentPlaylist();
            savePlaylist(playlist, playlistFileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // =========================================================================
            //     ACTION_CANCEL
            // =========================================================================

            // cancellation is handled in onStartCommand
        }
    }

    /**
     * onStartCommand runs on the main thread while onHandleIntent handles queued intents one at a
     * time, so a cancel handled here takes effect during the current job instead of after it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // The intent is still passed to super below, so it is queued and later reaches
                // onHandleIntent, which does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
