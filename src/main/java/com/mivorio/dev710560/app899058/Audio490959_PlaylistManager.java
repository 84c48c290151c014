/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age. SAVE writes the shared current playlist. EXPAND builds a full
 * playlist from the current one plus four string-array resources, and can save it afterwards. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * readStatus helpers can report progress without a service instance. Results go out as local
 * broadcasts whose STATUS, FILENAME and PLAYLIST_ID extras describe the outcome. CANCEL is caught
 * in onStartCommand so it takes effect while other work is still running.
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

public class Audio490959_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by the static accessors. LOAD and EXPAND replace it through the
	 * broadcast helpers, SAVE writes it out, and EXPAND uses it as the prototype to build from.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
	 * cancelled while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent, then checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value given to setStatus; its name is sent as the STATUS extra of every error and
	 * not-loaded broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates an IntentService.
	 */
	public Audio490959_PlaylistManager() {
		super("Audio490959_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent for the given file. The max age of 0 turns off the staleness check in
	 * loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename ) {
		Intent intent = new Intent(context, Audio490959_PlaylistManager.class);
		intent.setAction( "com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.action.LOAD" );
		intent.putExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", filename );
		intent.putExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.action.LOAD".equals(action)) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME" );
				// Without the extra, the limit defaults to one day: 1000 * 60 * 60 * 24 =
				// 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24 );
				// Reported as ERROR_LOADING. A null filename sends no FILENAME extra, while an
				// empty one sends an empty string.
				if ( filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				} else {
					Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
					// Cancellation wins over any result. A CANCEL that arrived during the load
					// turns even a loaded playlist into CANCELLED_LOADING, and currentPlaylist is
					// not updated.
					if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					} else if ( playlist != null ) {
						broadcastPlaylistLoaded( filename, playlist );
					} else {
						// A null playlist without cancellation carries whatever status
						// loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
						// receivers can tell the cases apart.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction( "com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						notLoadedIntent.putExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS", status.name() );
						notLoadedIntent.putExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", filename );
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if ("com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.action.SAVE".equals(action)) {
				setStatus( PlaylistStatus.SAVING );
				// Saves the shared currentPlaylist. When it is null, or no filename is given,
				// savePlaylist reports ERROR_SAVING instead.
				savePlaylist(currentPlaylist, intent.getStringExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME" ) );
			} else if ("com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus( PlaylistStatus.EXPANDING );
				// Read once, so the whole expansion works from one prototype even if
				// currentPlaylist is replaced meanwhile.
				Playlist protoPlaylist = currentPlaylist;
				if ( protoPlaylist != null ) {
					Playlist playlist = null;
					String id = protoPlaylist.id;
					// All four resource ids must be supplied; the default 0 is not a valid
					// resource id.
					int filesResourceId = intent.getIntExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesResourceId = intent.getIntExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionsResourceId = intent.getIntExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypesResourceId = intent.getIntExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					String filename = intent.getStringExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME" );
					// Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename other
					// than "". A null filename still passes this test, and savePlaylist then turns
					// it into ERROR_SAVING.
					boolean save = !"".equals( filename ) && intent.getBooleanExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					// A CANCEL received before expansion starts stops here, broadcasting
					// CANCELLED_EXPANDING with the prototype id.
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, protoPlaylist.id );
						return;
					} else if ( protoPlaylist != null ) {
						Resources resources = getResources();
						if ( resources != null ) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander( protoPlaylist.id, protoPlaylist.name );
							if ( expander != null ) {
								String[] files = resources.getStringArray( filesResourceId );
								String[] titles = resources.getStringArray( titlesResourceId );
								String[] descriptions = resources.getStringArray( descriptionsResourceId );
								String[] trackTypes = resources.getStringArray( trackTypesResourceId );
								// The prototype's expand mode, id, description and metadata are
								// copied over; only the track lists come from the resources.
								expander.expandMode = protoPlaylist.expandMode;
								expander.playlistId = protoPlaylist.id;
								expander.description = protoPlaylist.description;
								expander.metadata = protoPlaylist.metadata;
								playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					// Checked before the result, so an expansion cancelled midway is reported as
					// CANCELLED_EXPANDING even if it produced a playlist.
					if ( expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, id );
					} else if ( playlist != null ) {
						// AudioService is told first. broadcastPlaylistExpanded then makes the
						// playlist current and notifies receivers. The save comes last, so when it
						// was requested the status ends at SAVED or ERROR_SAVING rather than
						// EXPANDED.
						setStatus( PlaylistStatus.EXPANDED );
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded( playlist );
						if ( save ) {
							savePlaylist( playlist, filename );
						}
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, id );
					}
				} else {
					// With no current playlist to expand, the error carries neither a filename nor
					// an id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if ("com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.action.CANCEL".equals(action)) {
				//Cancel won't be called from here. It will be called directly via onStartCommand()
			}
		}
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader held in the loader field; onDestroy leaves that
	 * loader's state alone while status is SAVING. An IOException is printed and reported as
	 * ERROR_SAVING. Success sets SAVED and sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError(filename, null);
		} else {
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader != null ) {
				try {
					loader.save( this, filename );
					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Opens the file with a new PlaylistLoader. The playlist is returned only when the loader
	 * neither failed nor was cancelled and the file passes the age check. Every other path returns
	 * null and leaves the reason in status.
	 */
	private Playlist loadPlaylist( String filename, final long maxAgeMillisecs ) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if ( loader != null ) {
			try {
				final long startMillisecs = System.currentTimeMillis();
				loader.open( this, filename );
				if ( !loader.isCancelled() && !loader.isFailed() ) {//Cancel check
					// Age is the start time minus the file's timestamp. Example: start 10,000 and
					// timestamp 4,000 give 6,000; with a limit of 5,000 that is STALE and null is
					// returned. A timestamp in the future gives a negative age, which is also
					// STALE. A limit of 0 or less skips the check.
					long ageMillisecs = startMillisecs - loader.timestamp;
					if ( maxAgeMillisecs > 0 && ( ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs ) ) {
						setStatus( PlaylistStatus.STALE );
					} else {
						playlist = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// AudioService receives the playlist here, before onHandleIntent makes its
						// cancellation check.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if ( loader.isFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, separate from other read errors.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so they can only run after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader's state is left untouched. A pending or running
		// expander is cancelled whatever the status.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null && ( loader.isPending() || loader.isRunning() ) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( expander != null ) {
			if ( expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it. A CANCEL can
	 * therefore mark the flag, the loader and the expander while onHandleIntent is still busy. The
	 * CANCEL intent is still passed to super, and onHandleIntent does nothing for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			if ("com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
		
	/**
	 * Keeps the field and the stored preference in step. commit writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		saveStatusPref( "STATUS", status );
	}
	
	/**
	 * Null arguments leave their extras out, so receivers must check for FILENAME and PLAYLIST_ID
	 * before using them.
	 */
	private void broadcastError( String filename, String id ) {
		Intent intent = new Intent();
		intent.setAction( "com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null ) intent.putExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", filename );
		if ( id != null ) intent.putExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.PLAYLIST_ID", id );
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded( String filename, Playlist playlist ) {
		if ( playlist != null ) {
			Intent intent = new Intent();
			intent.setAction( "com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			// Set before sending, so a receiver that calls getCurrentPlaylist sees the new
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", filename );
			intent.putExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded( Playlist playlist ) {
		if ( playlist != null ) {
			Intent intent = new Intent();
			intent.setAction( "com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			currentPlaylist = playlist;
			intent.putExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved( String filename ) {
		Intent intent = new Intent();
		intent.setAction( "com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.broadcast.PLAYLIST_SAVED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.mivorio.dev710560.app899058.PlaylistManager.extra.FILENAME", filename );
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref( String key, PlaylistStatus status ) {
    	SharedPreferences prefs = getSharedPreferences( SHARED_PREFS_NAME, MODE_PRIVATE );
    	if ( prefs != null ) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if ( editor != null ) {
    			editor.putString( key, status.name() );
    			editor.commit();
    		}
    	}
    }

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev710560.app899058.Audio490959.PlaylistManager";
	
	/**
	 * Returns UNKNOWN when nothing has been stored. Otherwise the stored name is converted with
	 * valueOf, which throws IllegalArgumentException for a name that matches no PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus( ContextWrapper ctx ) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctx.getSharedPreferences( SHARED_PREFS_NAME, MODE_PRIVATE );
    	if ( prefs != null && prefs.contains( "STATUS" ) ) {
    		String statusName = prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
	}

	/**
	 * Same prefix as the action strings used above, ending in a dot so a suffix can be appended.
	 */
	public static String getPackagePrefix() {
		return "com.mivorio.dev710560.app899058.Audio490959.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as saving too, since an expansion may end with a save when
		// SAVE_AFTER_EXPANDING is set.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
