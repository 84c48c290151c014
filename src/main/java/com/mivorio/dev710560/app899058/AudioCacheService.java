package com.mivorio.dev710560.app899058;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the in-memory audio cache index, drives background downloads, loads and saves,
 * and reports every change through local broadcasts. It also implements PendingLoad so bound
 * clients can update items directly.
 */
public class AudioCacheService extends Service implements PendingLoad
{
	/**
	 * Handles the results of AudioCacheLoader. A load is either a normal load of the current
	 * cache, or a merge-and-delete load; the MERGE_AND_DELETE extra tells them apart.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app899058.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String key = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.FILENAME");
				// An empty or missing file name cannot be matched to any cache, so the message is
				// ignored.
				if (key != null && key.length() > 0)
				{
					// see what this was for to know what operation we need to do
					if (intent.getBooleanExtra("com.mivorio.dev710560.app899058.extra.MERGE_AND_DELETE", false))
					{
						// The background load was just to get another cache into
						// memory so that we can merge the current cache into it,
						// make it the current cache and delete its file.
						boolean done = false;
						// The current cache is never merged into itself or deleted, so its own
						// name is excluded here.
						if (key != null && key.length() > 0 && !key.equals(currentCacheName))
						{
							// The loader is expected to have registered the loaded map under its
							// file name before broadcasting LOADED. A null result means there is
							// nothing to merge.
							AudioCacheMap otherCache = AudioCacheService.getCache(key);
							if (otherCache != null)
							{
								// add in the listeners
								otherCache.changeListener = AudioCacheService.this.cacheChangeListener;
								otherCache.statusListener = AudioCacheService.this.cacheStatusListener;

								// Merging a map into itself is skipped, because the same instance
								// may already be current.
								if (otherCache != currentCache)
								{
									// we're walking away from our current cache so merge
									// anything new and different in current cache into this other
									// cache before making it current.
									if (currentCache != null)
									{
										otherCache.mergeFrom(currentCache);
									}
								}
								// The merged map now becomes the current cache.
								currentCache = otherCache;
								// Registering under the current name means later lookups by that
								// name find the merged map rather than the old one.
								registerCache(currentCacheName, currentCache);

								// delete the underlying file
								final File file = getFileStreamPath(key);
								final String filePath = file.getAbsolutePath();
								if (file.exists())
								{
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleted(boolean success)
										{

										}
									}).execute(filePath);
								}

								// Marking the name as not found makes later mergeAndDelete calls
								// skip it, so the same cache is never merged twice.
								markNotFound(AudioCacheService.this, key);

								// remove our hard reference to the cache
								if (key != null && key.length() > 0)
								{
									if (cacheMap != null)
									{
										// Only the static registry entry for the merged-away name
										// is dropped; the map itself lives on as the current
										// cache.
										cacheMap.remove(key);
									}
								}
								done = true;
							}
						}

						// The change time is bumped so isDirty() reports true and the merged
						// result is written out on the next save.
						if (done)
						{
							// mark the merged cache as changed and let everyone know
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(key);
						}
					}
					else if (key.equals(currentCacheName))
					{
						// make the loaded cache current, merging what we have in memory
						switchCache(key, true);

						// see if this has the pending cache and if so clear it
						if (key.equals(pendingCacheName))
						{
							pendingCacheName = "";
						}

						// mark it as dirty so that it can be saved later
						lastChangeTime = System.currentTimeMillis();

						// broadcast the message
						broadcastLoaded(key);

						// Clearing the loading name allows startLoader to load this same file
						// again later.
						loadingFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev710560.app899058.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.FILENAME");
				// Only a cancel for the file currently loading is reported; stale cancels are
				// ignored.
				if (key != null && key.equals(loadingFileName))
				{
					broadcastCancelled(key);
					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev710560.app899058.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// get the name of the file we were looking for
				String key = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.FILENAME");

				boolean merging = intent.getBooleanExtra("com.mivorio.dev710560.app899058.extra.MERGE_AND_DELETE", false);
				// A missing merge source gets no error broadcast. It is only flagged, so no later
				// merge retries it.
				if (merging)
				{
					// we were merging, so mark that cache as not found
					markNotFound(AudioCacheService.this, key);
				}
				else
				{
					// now broadcast a not found error
					if (key != null && key.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev710560.app899058.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// get the name of the file we were looking for
				String key = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.FILENAME");

				boolean merging = intent.getBooleanExtra("com.mivorio.dev710560.app899058.extra.MERGE_AND_DELETE", false);
				// Merge loads fail silently; only a normal load of the current file produces an
				// error broadcast.
				if (! merging)
				{
					// just broadcast the error
					if (key != null && key.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which writes the downloaded state into a cache other
	 * than the current one. Each pending key that finishes counts down activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app899058.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// we have a file saved message, so broadcast the fact and then
				// remove this download from the pending list
				final String downloadKey = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.KEY");
				if (downloadKey != null && downloadKey.length() > 0)
				{
					final String path = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.PATH");

					// if we have an autoplay intent, try to use it now
					if (intent.getBooleanExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ex) { }
						}
					}

					// Only keys tracked as pending count down activeDownloads. Otherwise a second
					// result for the same key would lower the count twice.
					if (isPending(downloadKey))
					{
						// this download is no longer pending
						if (pendingUrls != null)
						{
							pendingUrls.remove(downloadKey);
							if (pendingUrls.isEmpty())
							{
								// An empty set is replaced with null, and isPending() treats null
								// as "nothing pending".
								pendingUrls = null;
							}
						}

						// broadcast the fact that it's been downloaded
						broadcastDownloaded(downloadKey, path);

						activeDownloads--;
						// The count is clamped at zero so that extra completions cannot push it
						// negative. Reaching zero saves the index and removes the foreground
						// notification.
						if (activeDownloads <= 0)
						{
							// all active downloads are done, so save if needed
							// and leave the foreground
							activeDownloads = 0;

							saveIfDirty();
							stopForeground(true);
						}
					}
					else
					{
						// broadcast the fact that it's been downloaded
						broadcastDownloaded(downloadKey, path);
					}
				}
			}
			else if ("com.mivorio.dev710560.app899058.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// only a pending download advances the download count
				final String cancelledKey = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.KEY");
				if (cancelledKey != null && cancelledKey.length() > 0)
				{
					if (isPending(cancelledKey))
					{
						// this download is no longer pending
						if (pendingUrls != null)
						{
							pendingUrls.remove(cancelledKey);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							// all active downloads are done, so save if needed
							// and leave the foreground
							activeDownloads = 0;

							saveIfDirty();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.dev710560.app899058.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				// only advance the error if we have the correct extras and
				// if we are currently in that pending state.
				final String errorKey = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.KEY");
				if (errorKey != null && errorKey.length() > 0)
				{
					if (isPending(errorKey))
					{
						// this download is no longer pending
						if (pendingUrls != null)
						{
							pendingUrls.remove(errorKey);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							// all active downloads are done, so save if needed
							// and leave the foreground
							activeDownloads = 0;

							saveIfDirty();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheSaver. Whether the save succeeded, was cancelled or failed,
	 * the saving slot is freed and any load that was waiting is started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app899058.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				// get the name of the file that was saved and make sure it was
				// the cache we just saved
				String key = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.FILENAME");
				// Results for any file other than the one being saved are ignored, so stale
				// messages cannot clear savingFileName.
				if (key != null && key.equals(savingFileName))
				{
					// yes, this was our save file, so mark the time the save started,
					// broadcast it, and then start loading the pending cache if any
					lastSaveTime = saveStartTime;
					broadcastSaved(key);
					savingFileName = "";
					if (pendingCacheName != null && pendingCacheName.length() > 0)
					{
						// The pending cache is loaded only after the save finishes, so a load
						// never overlaps a save.
						startLoader(pendingCacheName);
						pendingCacheName = "";
					}
				}
			}
			else if ("com.mivorio.dev710560.app899058.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.FILENAME");
				if (key != null && key.equals(savingFileName))
				{
					broadcastCancelled(key);
					savingFileName = "";
					if (pendingCacheName != null && pendingCacheName.length() > 0)
					{
						startLoader(pendingCacheName);
						pendingCacheName = "";
					}
				}
			}
			else if ("com.mivorio.dev710560.app899058.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.FILENAME");
				if (key != null && key.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if (pendingCacheName != null && pendingCacheName.length() > 0)
					{
						startLoader(pendingCacheName);
						pendingCacheName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader progress for this service. An event applies to the current cache if
	 * it carries the current cache's name, or if its URL is already tracked in the current cache.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isCurrentCache = false;
			String cacheFileName = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.AUDIO_CACHE_FILENAME");
			if (cacheFileName != null && cacheFileName.equals(currentCacheName))
			{
				isCurrentCache = true;
			}

			if ("com.mivorio.dev710560.app899058.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				// get the URL of the item we have been triggered for
				String fileUrl = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0)
				{
					// currentCache must be non-null here, because isTracked is called on it
					// whenever the cache name does not match.
					if (isCurrentCache || currentCache.isTracked(fileUrl))
					{
						// get the path that we're downloading to
						String filePath = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.TO_PATH");

						// save the item status to be downloading and track it as pending
						currentCache.setState(fileUrl, CacheItem.CacheState.DOWNLOADING);
						// Tracking the URL as pending means its later DOWNLOADED, CANCELLED or
						// ERROR event will count down activeDownloads.
						addPendingUrl(fileUrl);

						// broadcast this download
						broadcastDownloading(fileUrl, filePath);
					}
				}
			}

			if ("com.mivorio.dev710560.app899058.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				// get the URL of the item we have been triggered for
				String fileUrl = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.FROM_URI");
				// Without a URL, neither the current cache nor the forwarding path can use the
				// event, so it is dropped.
				if (fileUrl == null || fileUrl.length() == 0)
				{
					return;
				}

				// if this belongs to the current cache then update our own state
				if (isCurrentCache || currentCache.isTracked(fileUrl))
				{
					// get the path that we downloaded to
					String filePath = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.TO_PATH");

					// mark the item as downloaded
					currentCache.setFlag(fileUrl, true);
					currentCache.setState(fileUrl, CacheItem.CacheState.DOWNLOADED);

					// if we have an autoplay intent, try to use it now
					if (intent.getBooleanExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ex) { }
						}
					}

					// see if this was pending to know if we need to advance
					// our downloads and pending names
					boolean inPending = (isCurrentCache || isPending(fileUrl));
					if (pendingUrls != null)
					{
						pendingUrls.remove(fileUrl);
						if (pendingUrls.isEmpty())
						{
							pendingUrls = null;
						}
					}

					// broadcast the fact that we've downloaded
					broadcastDownloaded(fileUrl, filePath);

					if (inPending)
					{
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfDirty();
							stopForeground(true);
						}
					}
				}

				// A download requested for another cache is forwarded to AudioCacheUpdater so that
				// cache's stored index is updated. This happens even when the URL is also tracked
				// here.
				if (! isCurrentCache)
				{
					// This download did not complete in our current cache, so instead we
					// send an update for the cache it was requested for.
					String filePath = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.TO_PATH");
					// All three values are required, because the updater needs the cache file, the
					// key and the stored path.
					if (cacheFileName != null && cacheFileName.length() > 0 
						&& fileUrl != null && fileUrl.length() > 0
						&& filePath != null && filePath.length() > 0)
					{
						Intent updateIntent = new Intent("com.mivorio.dev710560.app899058.AudioCacheUpdater.action.SET_DOWNLOADED", null, 
							AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
						// we work directly from the intent that was sent to us if it existed
						if (intent != null)
						{
							// All original extras, such as AUTOPLAY and AUTOPLAY_INTENT, are
							// copied first. The three puts below then override the cache name, key
							// and path.
							updateIntent.putExtras(intent.getExtras());
						}

						// and add / override our custom extras
						updateIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUDIO_CACHE_FILENAME", cacheFileName);
						updateIntent.putExtra("com.mivorio.dev710560.app899058.extra.KEY", fileUrl);
						updateIntent.putExtra("com.mivorio.dev710560.app899058.extra.PATH", filePath);

						// The updater is started as a foreground service so it can run while the
						// app is in the background on Android 8 and up.
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
			}

			if ("com.mivorio.dev710560.app899058.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// get the URL of the item we have been triggered for
				String fileUrl = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0)
				{
					if (isCurrentCache || currentCache.isTracked(fileUrl))
					{
						// Missing byte counts default to 0.
						long progress = intent.getLongExtra("com.mivorio.dev710560.app899058.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev710560.app899058.extra.TOTAL_BYTES", 0);

						// show only the file name part of the path
						String filePath = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.TO_PATH");
						// Only the last path segment is shown. For example, "/data/cache/song.mp3"
						// becomes "song.mp3". A backslash is used as the separator only when the
						// path has no '/'.
						if (filePath == null)
						{
							filePath = "";
						}
						else
						{
							int pos = filePath.lastIndexOf('/');
							if (pos < 0)
							{
								pos = filePath.lastIndexOf('\\');
							}
							if (pos >= 0)
							{
								filePath = filePath.substring(pos + 1);
							}
						}

						// The one shared builder is reused, so each progress update replaces the
						// same notification instead of adding a new one.
						NotificationCompat.Builder builder = getNotificationBuilder();
						// setProgress takes ints, so the long byte counts are cast down.
						builder.setContentText(filePath).setProgress((int)total, (int)progress, false);
						Notification notification = builder.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("com.mivorio.dev710560.app899058.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUrl = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0)
				{
					if (isCurrentCache || currentCache.isTracked(fileUrl))
					{
						// The item is marked CANCELLED even when it is not pending. Only the count
						// update below depends on pending state.
						currentCache.setState(fileUrl, CacheItem.CacheState.CANCELLED);

						// only advance our download if this file was previously 
						// downloading
						if (isCurrentCache || isPending(fileUrl))
						{
							if (pendingUrls != null)
							{
								pendingUrls.remove(fileUrl);
								if (pendingUrls.isEmpty())
								{
									pendingUrls = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								saveIfDirty();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("com.mivorio.dev710560.app899058.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUrl = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0)
				{
					if (isCurrentCache || currentCache.isTracked(fileUrl))
					{
						currentCache.setState(fileUrl, CacheItem.CacheState.ERROR);

						// broadcast the error
						String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.ERROR_MESSAGE");
						// A downloader message is sent in the FILE extra. Without one, a generic
						// error with an empty FILE is sent.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							broadcastErrorMessage(errorMessage);
						}
						else
						{
							broadcastError();
						}

						// only advance our download if this file was previously 
						// downloading
						if (isCurrentCache || isPending(fileUrl))
						{
							if (pendingUrls != null)
							{
								pendingUrls.remove(fileUrl);
								if (pendingUrls.isEmpty())
								{
									pendingUrls = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								saveIfDirty();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Capacity passed to every AudioCacheMap that this service creates.
	 */
	static int getDefaultCacheSize ()
	{
		return 1024;
	}

	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the cache file a saver is currently writing, or "" when no save is running. Used to
	 * reject duplicate saves and stale results.
	 */
	private String savingFileName;
	/**
	 * Name of the cache file a normal load is reading, or "" when idle. Merge-and-delete loads are
	 * not recorded here.
	 */
	private String loadingFileName;
	/**
	 * A cache to load once the current save finishes, or "" when there is none.
	 */
	private String pendingCacheName = "";
	/**
	 * Number of download requests that have called showForegroundNotification and not yet
	 * finished. When it drops to zero, the service saves and leaves the foreground.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager; 
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Reports file deletions made by the cache map itself, for example when it evicts an entry.
	 */
	private AudioCacheMap.CacheChangeListener cacheChangeListener = new AudioCacheMap.CacheChangeListener()
	{
		@Override
		public void onDelete(String url, String path, boolean success)
		{
			if (success)
			{
				// now broadcast the delete
				broadcastDeleted(url, path);
			}
			else
			{
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Built with the default capacity at construction. onCreate attaches the status listener to
	 * it.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheChangeListener);
	/**
	 * The cache counts as dirty while lastChangeTime is later than lastSaveTime. Both times are in
	 * System.currentTimeMillis() units.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * Every item state change marks the index dirty, broadcasts STATUS_CHANGE, and then forwards
	 * the change to any external listener.
	 */
	private PendingLoad.CacheStatusListener cacheStatusListener = new PendingLoad.CacheStatusListener()
	{
		@Override
		public void onStatusChanged(String path, CacheItem.CacheState state)
		{
			// record the fact that the state changed so we know the index
			// needs to be saved
			lastChangeTime = System.currentTimeMillis();

			// broadcast the fact that the status has changed
			Intent messageIntent = new Intent();
			messageIntent.setAction("com.mivorio.dev710560.app899058.AudioCache.broadcast.STATUS_CHANGE");
			messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
			messageIntent.putExtra("com.mivorio.dev710560.app899058.extra.STATUS", state.name());
			messageIntent.putExtra("com.mivorio.dev710560.app899058.extra.FILE", path);
			broadcastManager.sendBroadcast(messageIntent);

			// finally, after our managed listener, notify the external listener
			if (externalListener != null)
			{
				externalListener.onStatusChanged(path, state);
			}
		}
	};
	private PendingLoad.CacheStatusListener externalListener = null;
	/**
	 * URLs whose download was started by this service and has not finished yet. The set is null
	 * whenever it is empty.
	 */
	private Set<String> pendingUrls;
	private String currentCacheName = "";
	/**
	 * Static registry of loaded cache maps by file name. It is shared across service instances, so
	 * a map can be reused after the service is recreated.
	 */
	private static Map<String, AudioCacheMap> cacheMap;
	LocalBroadcastManager broadcastManager;

	private void addPendingUrl (String url)
	{
		if (pendingUrls == null)
		{
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	private void broadcastDownloading (String url, String path)
	{
		// broadcast to everyone that a cache request is now downloading
		Intent messageIntent = new Intent();
		messageIntent.setAction("com.mivorio.dev710560.app899058.AudioCache.broadcast.DOWNLOADING");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", url);
		messageIntent.putExtra("com.mivorio.dev710560.app899058.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(messageIntent);
	}

	final void broadcastDownloaded (String url, String path)
	{
		// broadcast to everyone that the file has been downloaded
		Intent messageIntent = new Intent();
		messageIntent.setAction("com.mivorio.dev710560.app899058.AudioCache.broadcast.DOWNLOADED");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", url);
		messageIntent.putExtra("com.mivorio.dev710560.app899058.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(messageIntent);
	}

	final void broadcastLoaded (String filename)
	{
		// broadcast to everyone that the file has been loaded
		Intent messageIntent = new Intent();
		messageIntent.setAction("com.mivorio.dev710560.app899058.AudioCache.broadcast.LOADED");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.mivorio.dev710560.app899058.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(messageIntent);
	}

	private void broadcastSaved (String filename)
	{
		// broadcast to everyone that the file has been saved
		Intent messageIntent = new Intent();
		messageIntent.setAction("com.mivorio.dev710560.app899058.AudioCache.broadcast.SAVED");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.mivorio.dev710560.app899058.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(messageIntent);
	}

	private void broadcastAlreadyInCache (String key, String path)
	{
		// broadcast to everyone that the file was already downloaded
		// and exists in its correct position in the cache
		Intent messageIntent = new Intent();
		messageIntent.setAction("com.mivorio.dev710560.app899058.AudioCache.broadcast.ALREADY_IN_CACHE");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", key);
		messageIntent.putExtra("com.mivorio.dev710560.app899058.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(messageIntent);
	}

	final void broadcastDeleted (String key, String path)
	{
		// broadcast to everyone that the file has been deleted
		Intent messageIntent = new Intent();
		messageIntent.setAction("com.mivorio.dev710560.app899058.AudioCache.broadcast.DELETED");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", key);
		messageIntent.putExtra("com.mivorio.dev710560.app899058.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(messageIntent);
	}

	/**
	 * The error is sent with an empty FILE extra, so receivers get a string rather than null.
	 */
	final void broadcastError ()
	{
		Intent messageIntent = new Intent();
		messageIntent.setAction("com.mivorio.dev710560.app899058.AudioCache.broadcast.ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.mivorio.dev710560.app899058.extra.FILE", "");
		broadcastManager.sendBroadcast(messageIntent);
	}

	/**
	 * The message text goes in the FILE extra, not ERROR_MESSAGE. Receivers must read it from
	 * there.
	 */
	private void broadcastErrorMessage (String errorMessage)
	{
		// the message is sent in the file extra
		Intent messageIntent = new Intent();
		messageIntent.setAction("com.mivorio.dev710560.app899058.AudioCache.broadcast.ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.mivorio.dev710560.app899058.extra.FILE", errorMessage);
		broadcastManager.sendBroadcast(messageIntent);
	}

	/**
	 * Per-file error. The file name goes in FILE and the message text in ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage (String fileName, String errorMessage)
	{
		Intent messageIntent = new Intent();
		messageIntent.setAction("com.mivorio.dev710560.app899058.AudioCache.broadcast.ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.mivorio.dev710560.app899058.extra.ERROR_MESSAGE", errorMessage);
		messageIntent.putExtra("com.mivorio.dev710560.app899058.extra.FILE", fileName);
		broadcastManager.sendBroadcast(messageIntent);
	}

	final void broadcastCancelled (String path)
	{
		// broadcast to everyone that the operation has been cancelled
		Intent messageIntent = new Intent();
		messageIntent.setAction("com.mivorio.dev710560.app899058.AudioCache.broadcast.CANCELLED");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.mivorio.dev710560.app899058.extra.FILENAME", path);
		broadcastManager.sendBroadcast(messageIntent);
	}

	/**
	 * Cache an item from a URL, checking to allow overwrite of an existing
	 * item. This will first create the cache directory before starting the
	 * download into that directory.
	 * 
	 * @param url The URL to download
	 * @param overwrite Should we overwrite the file if it was previously downloaded?
	 * @param autoplay Should the autoplay intent be sent once the file is downloaded?
	 * @param autoplayIntent The autoplay intent to send if autoplay is true
	 * @return true if the item is already pending or cached, or its download
	 * was started
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URL that is already downloading is treated as success without starting a second
		// download.
		if (isPending(url))
		{
			return true;
		}

		// make sure we have somewhere to download this to
		if (currentCache != null)
		{
			// check for a URL
			if (url != null && url.length() > 0)
			{
				if (! overwrite)
				{
					// Being tracked as cached is not enough. The file must also still exist on
					// disk before the download is skipped.
					if (currentCache.isCached(url))
					{
						// the file has already been cached, but we need to make
						// sure that it still exists, so get the path of the file
						String path = currentCache.getFilePath(url);
						File fpath = new File(path);
						if (fpath.exists())
						{
							currentCache.setState(url, CacheItem.CacheState.READY);

							// if the file exists, then broadcast the already in cache
							// message
							broadcastAlreadyInCache(url, path);
							return true;
						}

						// fall through since the file is NOT in our cache 
						// even though we were tracking it
					}
				}

				if (ConnectionState.isOnline())
				{
					// The item is set to QUEUED before the request goes out, so cancelDownload can
					// already cancel it.
					currentCache.setState(url, CacheItem.CacheState.QUEUED);

					// not overwriting or not in the cache, so trigger
					// the download.
					File fileCacheDir = new File(currentCache.getDirectory());
					// mkdirs creates any missing parent directories of the cache directory, so the
					// downloader has somewhere to write.
					fileCacheDir.mkdirs();

					// make sure we are tracking this filename
					String filename = currentCache.generatePath(url);
					currentCache.setPath(url, filename);

					// start the downloader
					Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

					intent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", url);
					intent.putExtra("com.mivorio.dev710560.app899058.extra.TO_PATH", currentCache.getFilePath(url));
					intent.putExtra("com.mivorio.dev710560.app899058.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", autoplay);
					// The cache name is sent with the request, so the downloader's broadcasts can
					// be matched back to this cache or forwarded to another one.
					intent.putExtra("com.mivorio.dev710560.app899058.extra.AUDIO_CACHE_FILENAME", currentCacheName);
					// stamp the request with the current time
					intent.putExtra("com.mivorio.dev710560.app899058.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
					{
						intent.putExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY_INTENT", autoplayIntent);
					}

					// the overwrite check is done above in this service, so the
					// downloader is always told not to overwrite
					intent.putExtra("com.mivorio.dev710560.app899058.extra.OVERWRITE", false);

					// create the list of mime types that are not acceptable
					ArrayList<String> mimeTypes = new ArrayList<String>();
					// An HTML response, such as an error or login page, is rejected instead of
					// being saved as audio.
					mimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev710560.app899058.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

					// The service enters the foreground and increments activeDownloads only for a
					// download that really starts.
					showForegroundNotification(getNotificationBuilder().setContentText("").build());
					startService(intent);

					// track this URL as pending
					addPendingUrl(url);

					// get back to our caller
					return true;
				}

				// return false if no cache or invalid URL or we aren't connected 
				// to the network.
			}
		}
		return false;
	}

	/**
	 * Downloads the URL only if it is not cached already, with no overwrite and no autoplay.
	 */
	public final boolean downloadIfAbsent (String url)
	{
		return download(url, false, false, null);
	}

	private void startSaver (String cacheName, AudioCacheMap cache)
	{
		// start the service that will asynchronously save the cache at
		// the path we're given
		if (cacheName != null && cacheName.length() > 0 && cache != null)
		{
			// protect against concurrency. Only start a saver if we aren't already
			// working on this file
			if (! cacheName.equals(savingFileName))
			{
				Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				// make sure this cache is registered as active
				AudioCacheService.registerCache(cacheName, cache);

				// set the info for the saver
				intent.putExtra("com.mivorio.dev710560.app899058.extra.FILENAME", cacheName);

				// keep track of what we are saving to prevent concurrency
				savingFileName = cacheName;
				saveStartTime = System.currentTimeMillis();

				// finally, start the task
				ContextCompat.startForegroundService(AudioCacheService.this, intent);
			}
		}
	}

	/**
	 * Created lazily on the "audio_cache" channel that onCreate sets up, and then reused for every
	 * progress update.
	 */
	private NotificationCompat.Builder getNotificationBuilder ()
	{
		if (notificationBuilder == null)
		{
			// create the builder that we will use to display progress
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
			notificationBuilder = notificationBuilder
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private boolean isDirty ()
	{
		return lastChangeTime > lastSaveTime;
	}

	final boolean isPending (String filename)
	{
		// Null-safe: a null set or a null name means the URL is not pending.
		return pendingUrls != null && filename != null && pendingUrls.contains(filename);
	}

	private void saveCache (String cacheName)
	{
		// start the service that will asynchronously save the cache at
		// the path we're given
		startSaver(cacheName, currentCache);
	}

	/**
	 * Registers the current map under its name before saving, so it can be found again after
	 * switching away.
	 */
	private void saveCurrentCache ()
	{
		// make sure we have this current cache registered to a filename so 
		// we can get back to it if we need to
		registerCache(currentCacheName, currentCache);
		saveCache(currentCacheName);
	}

	private void saveIfDirty ()
	{
		if (isDirty())
		{
			System.currentTimeMillis();
			saveCache(currentCacheName);
		}
	}

	private void showForegroundNotification (Notification notification)
	{
		// Every call increments activeDownloads, and the completion handlers count it back down.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	final void startLoader (String cacheName)
	{
		// start the service that will asynchronously load the cache at
		// the path we're given
		if (cacheName != null && cacheName.length() > 0)
		{
			// ignore a request for the file we're currently loading
			if (! cacheName.equals(loadingFileName))
			{
				// the load runs in the background and then sends back a message.
				// If the file doesn't load, there is an error notification.
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev710560.app899058.extra.FILENAME", cacheName);
				loadingFileName = cacheName;
				startService(intent);

				// we have saved our incoming cache name off. See if we need to clear the
				// pending flag
				if (cacheName.equals(pendingCacheName))
				{
					pendingCacheName = "";
				}
			}
		}
	}

	public final void cancelDownload (String url)
	{
		if (currentCache != null && url != null && url.length() > 0)
		{
			// check to make sure we're still downloading this because we don't 
			// want to try to cancel something that's already finished
			CacheItem.CacheState state = currentCache.getState(url);
			// A cancel is sent only while the item is QUEUED or DOWNLOADING. Finished or failed
			// items are left alone.
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			{
				Intent cancelIntent = new Intent("com.mivorio.dev710560.app899058.FileDownloader.action.CANCEL", null, 
					getApplicationContext(), FileDownloader.class);

				cancelIntent.putExtra("com.mivorio.dev710560.app899058.extra.FROM_URI", url);
				cancelIntent.putExtra("com.mivorio.dev710560.app899058.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.mivorio.dev710560.app899058.extra.AUDIO_CACHE_FILENAME", currentCacheName);

				startService(cancelIntent);
			}
		}
	}

	public final boolean deleteItem (String key)
	{
		if (currentCache != null && key != null && key.length() > 0)
		{
			// only delete while we're connected to the network
			if (ConnectionState.isOnline())
			{
				if (currentCache.isCached(key))
				{
					// now that we've validated everything, delete the item
					final String path = currentCache.getFilePath(key);
					if (path != null && path.length() > 0)
					{
						File fileToDelete = new File(path);
						if (fileToDelete.exists())
						{
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onDeleted(boolean success)
								{
									// at this point, the file has either been deleted...
									if (success)
									{
										// The callback uses the current cache at the time it runs.
										// If the cache was switched in the meantime, that is the
										// new map.
										if (currentCache != null)
										{
											currentCache.setFlag(key, false);
											currentCache.setState(key, CacheItem.CacheState.READY);
										}

										// now broadcast the delete
										broadcastDeleted(key, path);
									}
									else
									{
										broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							task.execute(path);
						}
						else
						{
							currentCache.setFlag(key, false);
							currentCache.setState(key, CacheItem.CacheState.READY);
						}
					}
					// True means the item was cached, even when its stored path is empty and
					// nothing is removed.
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get the cache entry for a URL, or an empty item if there is no
	 * current cache
	 * 
	 * @param url The URL of the item we're interested in
	 * @return The cache entry for the item
	 */
	public final CacheItem getItem (String url)
	{
		if (currentCache != null)
		{
			return currentCache.getItem(url);
		}
		return CacheItem.empty();
	}

	/**
	 * Get if the file has been tracked in the cache. Note that just because
	 * it has been tracked doesn't mean that it's cached. Cache might just
	 * be in one of the download phases.
	 * 
	 * @param url The URL of the item we're interested in
	 * @return True if the item has been tracked.
	 */
	public final boolean isTracked (String url)
	{
		if (currentCache != null)
		{
			return currentCache.isTracked(url);
		}
		return false;
	}

	/**
	 * Get if a file has been cached
	 * 
	 * @param url The URL of the item
	 * @return True if the file has been cached
	 */
	public final boolean isCached (String url)
	{
		if (currentCache != null)
		{
			return currentCache.isCached(url);
		}
		return false;
	}

	/**
	 * Get the file path of a cached URL
	 * 
	 * @param url The URL
	 * @return The file path, or empty if there is no current cache
	 */
	public final String getFilePath (String url)
	{
		if (currentCache != null)
		{
			return currentCache.getFilePath(url);
		}
		return "";
	}

	/**
	 * Get the short filename title for a URL from the current cache.
	 * 
	 * @param url The URL to get the title for
	 * @return The title for the URL, or empty if there is no current cache
	 */
	public final String getFileTitle (String url)
	{
		if (currentCache != null)
		{
			return currentCache.getFileTitle(url);
		}
		return "";
	}

	/**
	 * Get the path of the current cache used to store the cache data
	 * 
	 * @return The path of the cache directory where the files are stored
	 */
	public final String getCacheDirectory ()
	{
		if (currentCache != null)
		{
			return currentCache.getDirectory();
		}
		return "";
	}

	/**
	 * Switch to the cache with the given name. If it isn't in memory yet it
	 * is loaded in the background. If the current cache has no name yet, it
	 * is merged into the new one.
	 * 
	 * @param savedName The name of the cache to use
	 */
	public final void setCurrentCache (String savedName)
	{
		// if we aren't given a cache name then we don't have a cache
		// with which to work
		if (savedName.length() > 0)
		{
			// if we don't have an existing cache then just let the load set this up
			if (currentCache != null)
			{
				if (savedName.equals(currentCacheName))
				{
					// the current name is our saved name, so we don't need to load
					// anything from storage.
					return;
				}

				// if we don't have an existing cache name then merge our
				// unnamed current cache into the new one
				if (currentCacheName == null || currentCacheName.length() <= 0)
				{
					switchCache(savedName, true);
					return;
				}

				// save the current cache to storage before we switch it during the load phase
				saveCurrentCache();
			}

			// switch without merging the current data
			switchCache(savedName, false);
		}
	}

	/**
	 * Load a cache from disk in the background so that the current cache can
	 * be merged into it and its file deleted. Nothing happens if the cache
	 * is the current one or has been marked not found.
	 * 
	 * @param savedName The name of the cache to merge and delete
	 */
	public final void mergeAndDelete (String savedName)
	{
		if (savedName.length() > 0)
		{
			// only need to start a background load if the cache is not marked
			// not found and is not the current cache
			if (! isMarkedNotFound(AudioCacheService.this, savedName) && ! savedName.equals(currentCacheName))
			{
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev710560.app899058.extra.FILENAME", savedName);
				// This flag routes the loader's result to the merge branch of
				// AudioCacheLoaderReceiver, not to a normal switch.
				intent.putExtra("com.mivorio.dev710560.app899058.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Makes newCacheName current. If its map is already in memory, it is reused (merging the old
	 * cache in when asked). Otherwise a placeholder, holding the old cache's items when merging, is
	 * used while the file loads.
	 */
	private void switchCache(String newCacheName, boolean merge)
	{
		// see if we've already loaded this file
		AudioCacheMap newCache = getCache(newCacheName);
		if (newCache == null)
		{
			// not in memory, so start from a new cache and kick off the
			// background load
			AudioCacheMap oldCache = currentCache;
			currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheChangeListener);
			currentCache.statusListener = cacheStatusListener;
			if (merge && oldCache != null)
			{
				currentCache.mergeFrom(oldCache);
			}
			// The placeholder is registered before the load starts, so getCache finds it by name
			// in the meantime.
			registerCache(newCacheName, currentCache);
			// start the load in the background.
			startLoader(newCacheName);
		}
		else
		{
			// when we use the existing cache, make sure the listeners are properly
			// setup
			newCache.changeListener = cacheChangeListener;
			newCache.statusListener = cacheStatusListener;

			if (merge && currentCache != null && newCache != currentCache)
			{
				// we're walking away from our current cache so merge anything new and 
				// different in current cache into this other cache before making it 
				// current.
				newCache.mergeFrom(currentCache);
			}
			currentCache = newCache;
		}

		// finally, save the cache name
		currentCacheName = newCacheName;
	}

	/**
	 * Passing a null cache removes the entry. A null or empty filename does nothing.
	 */
	public static void registerCache (String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMap == null)
			{
				// The registry is a ConcurrentHashMap because the loader and saver services also
				// use it.
				cacheMap = new ConcurrentHashMap<>();
			}
			if (cacheMap != null)
			{
				if (cache != null)
				{
					cacheMap.put(filename, cache);
				}
				else
				{
					cacheMap.remove(filename);
				}
			}
		}
	}

	public static AudioCacheMap getCache (String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMap != null)
			{
				return cacheMap.get(filename);
			}
		}
		return null;
	}

	private static boolean isMarkedNotFound (Context context, String filename)
	{
		boolean retVal = false;
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// Not-found flags are kept in private preferences under "notfound_" plus the cache
				// name, so they survive restarts.
				retVal = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return retVal;
	}

	private static void markNotFound (Context context, String newCacheName)
	{
		if (newCacheName != null && newCacheName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putBoolean("notfound_" + newCacheName, true);
					prefsEditor.apply();
				}
			}
		}
	}

	@Override
	public IBinder onBind (Intent intent)
	{
		return new ServiceBinder<PendingLoad>(this);
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();

		// create a broadcaster for downloads and such
		broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// on Android 8 and up, notifications are managed through channels rather 
			// than at a global level
			String channelId = "audio_cache";
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			// Low importance with no lights, vibration or badge keeps the progress notification
			// quiet. It is also hidden on the lock screen.
			NotificationChannel channel = new NotificationChannel(channelId, name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// make sure we have a usable cache
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
		{
			currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheChangeListener);
		}
		currentCache.statusListener = cacheStatusListener;

		if (downloaderReceiver == null)
		{
			IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev710560.app899058.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev710560.app899058.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.mivorio.dev710560.app899058.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev710560.app899058.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev710560.app899058.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter saveFilter = new IntentFilter("com.mivorio.dev710560.app899058.AudioCacheSaver.broadcast.SAVED");
			saveFilter.addAction("com.mivorio.dev710560.app899058.AudioCacheSaver.broadcast.CANCELLED");
			saveFilter.addAction("com.mivorio.dev710560.app899058.AudioCacheSaver.broadcast.ERROR");
			saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saveFilter);
				// The saving and loading names are reset only when their receiver is registered,
				// so no stale name blocks the first save or load.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter loadFilter = new IntentFilter("com.mivorio.dev710560.app899058.AudioCacheLoader.broadcast.LOADED");
			loadFilter.addAction("com.mivorio.dev710560.app899058.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loadFilter.addAction("com.mivorio.dev710560.app899058.AudioCacheLoader.broadcast.CANCELLED");
			loadFilter.addAction("com.mivorio.dev710560.app899058.AudioCacheLoader.broadcast.ERROR");
			loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loadFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev710560.app899058.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.mivorio.dev710560.app899058.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mivorio.dev710560.app899058.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy ()
	{
		// unregister our receivers
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// only save if we've changed
		saveIfDirty();

		// get rid of the current cache hard reference
		if (currentCache != null)
		{
			// The listeners are detached because the map can outlive this service in the static
			// registry.
			currentCache.statusListener = null;
			currentCache.changeListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory ()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// intent and its action must be non-null. START_NOT_STICKY means the system does not
		// restart the service with a null intent.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev710560.app899058.AudioCache.action.START"))
		{
			// mostly this is a dummy action.
		}
		else if (action.equals("com.mivorio.dev710560.app899058.AudioCache.action.SAVE_CACHE"))
		{
			// extract the cache filename
			String filename = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				// A missing file name falls back to the current cache name. If both are empty, the
				// save or load request does nothing.
				if (currentCacheName != null && currentCacheName.length() > 0)
				{
					filename = currentCacheName;
				}
			}

			// see if we're only to do this if we've changed
			if (intent.getBooleanExtra("com.mivorio.dev710560.app899058.extra.ONLY_IF_CHANGED", false))
			{
				// only save if it's changed which is trivially determined by
				// seeing if the last change was after the last save
				if (isDirty())
				{
					saveCache(filename);
				}
			}
			else
			{
				// always save regardless of state
				saveCache(filename);
			}
		}
		else if (action.equals("com.mivorio.dev710560.app899058.AudioCache.action.LOAD_CACHE"))
		{
			// extract the cache filename
			String filename = intent.getStringExtra("com.mivorio.dev710560.app899058.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				if (currentCacheName != null && currentCacheName.length() > 0)
				{
					filename = currentCacheName;
				}
			}

			// load the cache
			startLoader(filename);
		}
		else if (action.equals("com.mivorio.dev710560.app899058.AudioCache.action.DOWNLOAD"))
		{
			download(intent.getStringExtra("com.mivorio.dev710560.app899058.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev710560.app899058.extra.OVERWRITE", false), 
				intent.getBooleanExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.dev710560.app899058.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.mivorio.dev710560.app899058.AudioCache.action.DELETE"))
		{
			deleteItem(intent.getStringExtra("com.mivorio.dev710560.app899058.extra.FROM_URI"));
		}
		// The service is not restarted automatically after being killed; callers restart it with
		// an explicit intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved (Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind (Intent intent)
	{
		// returning true asks for onRebind when clients bind again
		return true;
	}

	/**
	 * The PendingLoad setters below all update the current cache only, and do nothing while there
	 * is no current cache.
	 */
	@Override
	public final void setItemSize (String path, int size)
	{
		// set the size on our current cache
		if (currentCache != null)
		{
			currentCache.setSize(path, size);
		}
	}

	@Override
	public final void setItemFlag (String path, boolean value)
	{
		// set the flag on our current cache
		if (currentCache != null)
		{
			currentCache.setFlag(path, value);
		}
	}

	@Override
	public final void setItemState (String path, CacheItem.CacheState state)
	{
		// set the state on our current cache
		if (currentCache != null)
		{
			currentCache.setState(path, state);
		}
	}

	@Override
	public final void setItemSizeAndState(String path, int size, CacheItem.CacheState state)
	{
		// set the size and state on our current cache
		if (currentCache != null)
		{
			currentCache.setSizeAndState(path, size, state);
		}
	}
}
