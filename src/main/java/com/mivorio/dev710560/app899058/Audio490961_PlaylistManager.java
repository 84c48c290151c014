/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * records each phase as a PlaylistStatus in a field and in private shared preferences, and reports
 * results through local broadcasts. Loaded and expanded playlists are kept in the static
 * sharedPlaylist. EXPAND and SAVE read that playlist, so one of them needs an earlier load or a
 * setSharedPlaylist call. A CANCEL intent is caught in onStartCommand on the main thread and flags
 * the current loader and expander so that work already under way on the worker thread stops. Other
 * components poll progress through the static status readers.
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

public class Audio490961_PlaylistManager extends IntentService
{
  /**
   * The name passed to IntentService names its worker thread.
   */
  public Audio490961_PlaylistManager()
  { super("Audio490961_PlaylistManager"); }
   
  /* CONSTANTS */
  private static final String PACKAGE_NAME = "com.mivorio.dev710560.app899058";

  /* LOADER FUNCTIONS */
  private static final String ACTION_LOAD = PACKAGE_NAME + ".Audio490961.PlaylistManager.action.LOAD";
  
  /**
   * Builds an explicit LOAD intent with a max age of 0. loadPlaylist checks age only when maxAge >
   * 0, so this intent never yields STALE. An intent without the extra gets the one-day default in
   * onHandleIntent.
   */
  static Intent createLoadIntent(Context caller, String playlistFileName)
  {
    Intent i = new Intent(ACTION_LOAD, null, caller, Audio490961_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, playlistFileName);
    i.putExtra(EXTRA_MAX_AGE, 0L);
    
    return i;
  }

  /**
   * Returns null when the playlist is stale, missing, failed or cancelled, with the reason left in
   * status. For example, with maxAge 86,400,000 and a file timestamp 90,000,000 ms before start,
   * age exceeds maxAge, so the result is STALE and null. A negative age (timestamp after start) is
   * also STALE.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    Playlist result = null;

    // Assigned to the field before open so onStartCommand and onDestroy can flag it while open is
    // still running.
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before open, so time spent opening is not counted in the age.
        final long startMillisecs = System.currentTimeMillis();
        loader.open(this, fileName);

        if (!loader.isCancelled() && !loader.isFailed())
        {
          long age = startMillisecs - loader.timestamp;
          if ((maxAge > 0) && ( (age < 0) || (age > maxAge) ) )
            setStatus(PlaylistStatus.STALE);
          else
          {
            result = loader.getPlaylist(this);
            
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService hears of the playlist before onHandleIntent sends its broadcast.
            AudioService.onPlaylistLoaded(result);
          }
        }
        else if (loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }

      catch (FileNotFoundException e) 
      { setStatus(PlaylistStatus.NOT_FOUND); }

      catch (IOException e)
      { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
    }

    return result;
  }


  /* SAVE FUNCTIONS */
  private static final String ACTION_SAVE = PACKAGE_NAME + ".Audio490961.PlaylistManager.action.SAVE";

  /**
   * Every failure path ends with ERROR_SAVING and an error broadcast that carries the file name
   * but no playlist id.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if (playlist == null || fileName == null || "".equals(fileName)) 
    { setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(fileName, null);  return; }
    
    setStatus(PlaylistStatus.SAVING);
    
    // Kept in the field; onDestroy leaves it unflagged while status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader != null)
    {
      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        // Return skips the error tail below, which only a rejected loader or an IOException
        // reaches.
        return;
      }

      /* File write failed */
      catch (IOException e)
      { e.printStackTrace(); }
    }

    setStatus(PlaylistStatus.ERROR_SAVING); 
    broadcastError(fileName, null); 
  }
  
  
  /* EXPAND FUNCTIONS */
  private static final String ACTION_EXPAND = PACKAGE_NAME + ".Audio490961.PlaylistManager.action.EXPAND";

  
  /* CANCEL FUNCTIONS */
  private static final String ACTION_CANCEL = PACKAGE_NAME + ".Audio490961.PlaylistManager.action.CANCEL";
  /**
   * Set on the main thread and read on the worker thread. The shown code never resets it, so once
   * a cancel arrives, later loads and expands on this service instance report cancelled.
   */
  private volatile boolean cancelled = false;
 

  /* EXTRA VALUE NAMES */
  private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Value is in milliseconds; 0 or less disables the staleness check.
   */
  private static final String EXTRA_MAX_AGE = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Holds status.name(), so receivers can rebuild the constant with valueOf.
   */
  private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
  
  /* BROADCAST VALUES */
  private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".Audio490961.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".Audio490961.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Audio490961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Audio490961.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  
  private static final String BROADCAST_ERROR = PACKAGE_NAME + ".Audio490961.PlaylistManager.broadcast.ERROR";

  /**
   * Private preferences file holding the last status name under PREF_STATUS.
   */
  private static final String PREFS_FILE = PACKAGE_NAME + ".Audio490961.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  
  /**
   * Set in onCreate; every broadcast here is local to the app's process.
   */
  private LocalBroadcastManager broadcastManager;
  
  /* SERVICE CALLBACKS */
  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a cancel reaches work that is already
   * running. The CANCEL intent is still passed to super and queued, but onHandleIntent matches no
   * branch for it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) 
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        
        if (expander != null)
          expander.cancel();
        
        // Stop the service itself
        this.stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is pending or running is flagged cancelled, except during SAVING, so a save in
    // progress is not flagged.
    if ( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()) )
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if (expander != null && (expander.isPending() || expander.isRunning()) )
      expander.cancel();
    
    super.onDestroy();
  }
  
  /**
   * Written by setStatus on the worker thread, read by onDestroy on the main thread and copied
   * into broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) return;
    
    final String action = intent.getAction();
    
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is absent.
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
      
      if (fileName == null || "".equals(fileName))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);

        return;
      }

      final Playlist playlist = loadPlaylist(fileName, maxAge);
      
      // Checked after loading because a cancelled load also returns null. Without this check it
      // would be reported as NOT_LOADED instead of CANCELLED_LOADING.
      if (cancelled == true || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())) )
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
      }
      
      else
      {
        if (playlist == null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
          // receivers can tell why nothing loaded.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        
        else
        {
          if (playlist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Set before the broadcast, which carries only the id, so receivers calling
            // getSharedPlaylist see the new playlist.
            sharedPlaylist = playlist;
            
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      
      return;
    }

    // Rebuilds the shared playlist from four string-array resources whose ids arrive as extras.
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);

      final Playlist playlist = sharedPlaylist;
      
      if (playlist == null)
      { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return; }
       
      final String playlistId = playlist.id;
      
      Playlist expandedPlaylist = null;
      
      // A missing extra gives 0, which is not a valid resource id, so callers should supply all
      // four ids.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // A save happens only when the flag is true and the file name is not empty. A null name
      // passes this check and savePlaylist then reports ERROR_SAVING.
      final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      
      if (cancelled == true)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      
      else if (playlist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // Stored in the field so a cancel can call expander.cancel() during expand.
          expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
          if (expander != null)
          {
            final String[] filesRes = resources.getStringArray(filesResId);
            final String[] titlesRes = resources.getStringArray(titlesResId);
            final String[] descriptionsRes = resources.getStringArray(descriptionsResId);
            final String[] trackTypesRes = resources.getStringArray(trackTypesResId);
            
            // Id and name come through the constructor; the other metadata is copied from the
            // current playlist.
            expander.album = playlist.album;
            expander.artist = playlist.artist;
            expander.artwork = playlist.artwork;
            expander.genre = playlist.genre;
            
            expandedPlaylist = expander.expand(filesRes, titlesRes, descriptionsRes, trackTypesRes).build();
          }
        }
      }
      
      // Checked after expand because a cancel can arrive while expansion runs. The id captured
      // before expansion is used for the error.
      if (expander != null && expander.isCancelled() == true)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        
        // AudioService is told before sharedPlaylist is replaced and the broadcast goes out.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        
        if (expandedPlaylist != null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          
          // Replacing the shared playlist makes a later SAVE write the expanded version.
          sharedPlaylist = expandedPlaylist;

          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          
          broadcastManager.sendBroadcast(broadcastIntent);
          
          if (saveAfterExpanding)
          {
            // savePlaylist then moves status on from EXPANDED and sends its own saved or error
            // broadcast.
            savePlaylist(expandedPlaylist, fileName);
            
            return;
          }
        }
      }
      
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      
      return;
    }
    
    // Writes whatever sharedPlaylist holds now. A null playlist or an empty or null file name ends
    // in ERROR_SAVING.
    if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      final Playlist playlist = sharedPlaylist;
      
      savePlaylist(playlist, fileName);
      
      return;
    }

    
  }

  /**
   * Updates the field and persists it, so components outside the service can read it with
   * readStatus.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
  
    saveStatusPref(PREF_STATUS, status);
  }

  private void saveStatusPref(String prefName, PlaylistStatus status)
  {
    SharedPreferences sharedPrefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
      
      if (prefsEditor != null)
      {
        prefsEditor.putString(prefName, status.name());
        // commit writes synchronously, so the status is stored before the worker moves on to the
        // next step.
        prefsEditor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN if no status was ever stored. Otherwise valueOf parses the stored name, which
   * setStatus always writes from a constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS))
      {
        final String statusDefault = PlaylistStatus.UNKNOWN.name();
        status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, statusDefault));
      }
    }
    
    return status;
  }
  
  /**
   * Shared start of every action and broadcast string here; the extras use a different prefix.
   */
  public static String getActionPrefix()
  { return PACKAGE_NAME + ".Audio490961.PlaylistManager."; }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * True only when the last stored status is LOADING or EXPANDING. Any end state, including
   * errors, gives false.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);     
  }
  
  /**
   * Same check as isLoadingOrExpanding, with SAVING in place of LOADING.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Copies the current status field into the broadcast, so callers set status before calling. A
   * null file name or id is left out.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());

    if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName);

    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    
    broadcastManager.sendBroadcast(intent);
  }
  
  // Playlist shared with the other components of the package
  private static Playlist sharedPlaylist;
  
  static Playlist getSharedPlaylist()
  { return sharedPlaylist; }

  /**
   * Lets other components place a playlist before sending EXPAND or SAVE, which read it from here.
   */
  static void setSharedPlaylist(Playlist playlist)
  { sharedPlaylist = playlist; }
  
  // Used to cancel load, save and expand operations.
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
   * thread replaces it.
   */
  private volatile Playlist.PlaylistExpander expander;
}
