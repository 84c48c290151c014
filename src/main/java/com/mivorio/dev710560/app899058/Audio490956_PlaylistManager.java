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
 * IntentService runs onHandleIntent requests one at a time on a worker thread, while
 * onStartCommand runs on the main thread; that is why the cancel flags and the loader and expander
 * fields are volatile.
 */
public class Audio490956_PlaylistManager extends IntentService
{
	private static final String KEY_PREFIX = "com.mivorio.dev710560.app899058.Audio490956.PlaylistManager.";
	private static final String EXTRA_KEY_PREFIX = "com.mivorio.dev710560.app899058.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev710560.app899058.Audio490956.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	// Intent Filters
	public static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
	// Broadcast actions
	public static final String CATEGORY_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String CATEGORY_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String CATEGORY_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String CATEGORY_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String CATEGORY_ERROR = KEY_PREFIX + "broadcast.ERROR";
	// Intent extras
	public static final String EXTRA_PLAYLIST_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	// <string-array> resource ids.
	public static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance, and a later EXPAND or SAVE intent
	 * works on whatever the last LOAD or EXPAND broadcast stored.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	
	public static String getKeyPrefix()
	{
		return KEY_PREFIX;
	}
	
	public Audio490956_PlaylistManager()
	{
		super("Audio490956_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio490956_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio490956_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Retrieves the playlist status from the service's SharedPreferences.
	 * @param context	an instance of either the playlist Activity or this manager Service.
	 * @return			the persisted playlist Status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Stays UNKNOWN when nothing has been persisted yet. valueOf throws if the stored string
		// names no PlaylistStatus constant, so renaming a constant breaks statuses that were
		// already saved.
		PlaylistStatus coderStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREFS_KEY_STATUS))
			{
				coderStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return coderStatus;
	}
	
	/**
	 * 
	 * @param context	an instance of either the parent Activity or this manager Service.
	 * @return			true if the current status is either LOADING or EXPANDING, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * 
	 * @param context	an instance of either the parent Activity or this manager Service.
	 * @return			true if the current status is either SAVING or EXPANDING, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * 
	 * @param context	an instance of either the parent Activity or this manager Service.
	 * @return			true if the current status is EXPANDING, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Intents that request a playlist to be loaded use this method to create the appropriate Intent object.
	 * @param context		an instance of either the parent Activity or this manager Service.
	 * @param filename		the filename of the playlist to load.
	 * @return				a fully configured Intent object, ready to be passed to Context.startService().
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio490956_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		// A max age of 0 turns the staleness check off. Without this extra, onHandleIntent would
		// fall back to one day (24 * 60 * 60 * 1000 = 86,400,000 ms).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// The cancel checks below cover three sources: the service flag set by
				// ACTION_CANCEL, and the loader or expander being cancelled by onStartCommand or
				// onDestroy.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))
					{
						if (playlist != null)									
						{
							broadcastPlaylistLoaded(playlist, filename);
						}
						else
						{
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else
					{
						// On cancel, no loaded or not-loaded broadcast is sent, even if a playlist
						// was already read; listeners get only the error broadcast carrying
						// CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion reads the static playlist left by an earlier load. If nothing was
				// loaded, the request ends as ERROR_EXPANDING with no id.
				Playlist source = currentPlaylist;
				String playlistId = null;
				if (source != null)
				{
					Playlist target = null;
					playlistId = source.id;
					// A missing extra gives resource id 0, and getStringArray then throws
					// Resources.NotFoundException on this worker thread, so all four array ids
					// must be supplied.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String outputFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// A null filename passes this check and only fails later inside savePlaylist,
					// which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!this.cancelled)
					{
						if (source != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								this.expander = new Playlist.PlaylistExpander(source.id, source.name);
								if (this.expander != null)
								{
									// Load each of the source data arrays and use it to populate the target Playlist.
									String[] expansionFiles = resources.getStringArray(filesId);
									String[] expansionTitles = resources.getStringArray(titlesId);
									String[] expansionDescriptions = resources.getStringArray(descriptionsId);
									String[] expansionTrackTypes = resources.getStringArray(trackTypesId);
									this.expander.creator = source.creator;
									this.expander.info = source.info;
									this.expander.annotation = source.annotation;
									this.expander.image = source.image;
									target = this.expander.expand(expansionFiles, expansionTitles, expansionDescriptions, expansionTrackTypes).build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}				
	
					if (this.expander == null || !this.expander.isCancelled())
					{
						if (target != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// The expanded target is handed on; it also reaches listeners
							// through the broadcast below, which makes it the current playlist.
							AudioService.onPlaylistExpanded(target);
							
							broadcastPlaylistExpanded(target);
							
							if (saveAfterExpanding)
							{
								savePlaylist(target, outputFilename);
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
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and handles a null playlist or filename by
				// reporting ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Cancel is handled here and not in onHandleIntent, because the worker thread is still
			// busy with the running request; a queued CANCEL would only be seen after that request
			// finished.
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A running save is not interrupted: the loader field holds the saving loader while status
		// is SAVING.
		if (this.status != PlaylistStatus.SAVING && this.loader != null)
		{
			if (this.loader.isPending() || this.loader.isRunning())
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// Cancel loading.
			}
		}
		
		if (this.expander != null)
		{
			if (this.expander.isPending() || this.expander.isRunning())
			{
				this.expander.cancel();	// Cancel expanding.
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Loads the specified playlist file. If the file can't be found, can't be read or is older than
	 * maxAgeMillis, the status records the reason and no playlist is returned.
	 * @param filename		the filename of the playlist to load.
	 * @param maxAgeMillis	the maximum age of the file, or 0 to accept any age.
	 * @return				a new Playlist configured with the loaded data, or null if it isn't loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				long nowMillis = System.currentTimeMillis();
				this.loader.open(this, filename);
				// A cancelled or failed load sets ERROR_LOADING and returns null; a cancel is then
				// reported as CANCELLED_LOADING by onHandleIntent.
				if (!this.loader.isCancelled() && !this.loader.isFailed())
				{
					// A timestamp in the future gives a negative age, which is also treated as
					// stale when an age limit is set. For example, with maxAgeMillis 86,400,000, a
					// file written 90,000,000 ms ago is STALE.
					long loadedAgeMillis = nowMillis - this.loader.timestamp;
					if (!(maxAgeMillis > 0 && (loadedAgeMillis < 0 || loadedAgeMillis > maxAgeMillis)))
					{
						// The file isn't too old (or we're not checking for files being too old), so load the playlist.
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// File is too old.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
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
	
	/**
	 * Saves the specified playlist. If it can't be saved, an error is broadcast.
	 * @param playlist		the playlist to save.
	 * @param filename		the destination filename.
	 */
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
			// The loader field is reused for saving, so onDestroy and onStartCommand act on this
			// saving loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, filename);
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
	
	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor settings = prefs.edit();
			if (settings != null)
			{
				settings.putString(key, status.name());
				// commit writes synchronously. Other components read the status right away through
				// getStatus, so it has to be on disk before the broadcast goes out.
				settings.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The in-memory copy is what the broadcasts report in EXTRA_STATUS; the persisted copy is
		// what the static query methods read.
		this.status = status;
		
		persistStatus(PREFS_KEY_STATUS, status);
	}
	
	private void broadcastPlaylist(final String broadcastType, final Playlist playlist, String filename)
	{
		Intent loadIntent = new Intent();
		loadIntent.setAction(broadcastType);
		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// A null playlist sends nothing at all, and it does not replace the current playlist.
		if (playlist != null)
		{
			// Every successful load or expand replaces the shared static playlist before listeners
			// are told about it.
			setCurrentPlaylist(playlist);
			if (filename != null)
			{
				loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
			}
			loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(loadIntent);
		}
	}
	
	private void broadcastPlaylistLoaded(final Playlist playlist, String filename)
	{
		broadcastPlaylist(CATEGORY_PLAYLIST_LOADED, playlist, filename);
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent loadIntent = new Intent();
		loadIntent.setAction(CATEGORY_PLAYLIST_NOT_LOADED);
		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadIntent.putExtra(EXTRA_STATUS, this.status.name());
		loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

		this.broadcastManager.sendBroadcast(loadIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		broadcastPlaylist(CATEGORY_PLAYLIST_EXPANDED, playlist, null);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent saveIntent = new Intent();
		saveIntent.setAction(CATEGORY_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		
		this.broadcastManager.sendBroadcast(saveIntent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(CATEGORY_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(errorIntent);
	}
}
