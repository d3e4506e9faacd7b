package com.Dorvofen.Allaithpro;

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

public class AudioCacheService extends Service implements CacheObserver {
	static int defaultCacheSize()
	{
		return 1024; // Default size for new cache maps
	}

	/**
	 * Receiver for file download operation broadcasts
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String fileNameFromDownloader = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.AUDIO_CACHE_FILENAME");
			boolean calledFromOurFile = false;
			if (fileNameFromDownloader != null && fileNameFromDownloader.equals(currentFileName))
			{
				calledFromOurFile = true;
			}
			if ("com.Dorvofen.Allaithpro.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				// Download job started
				String fromUri = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.FROM_URI");
				// Events are handled when they name our current file or a URI our map already
				// holds. Events for other caches are ignored.
				if (fromUri != null && fromUri.length() > 0 && (calledFromOurFile || cacheMap.hasItem(fromUri)))
				{
					String toPath = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.TO_PATH");
					// Mark the item as downloading
					cacheMap.setItemStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADING);
					addPendingUri(fromUri);
					// Broadcast the downloading notification
					AudioCacheService.this.broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.Dorvofen.Allaithpro.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				// Download job successful
				String fromUri = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					boolean okToTrigger = false;
					// Items neither in our cache nor tagged with our file still fall through to
					// the updater hand-off below.
					if (calledFromOurFile || cacheMap.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.TO_PATH");
						cacheMap.setItemCached(fromUri, true);
						cacheMap.setItemStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.Dorvofen.Allaithpro.extra.AUTOPLAY", false))
						{
							// Send the optional autoplay intent
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.Dorvofen.Allaithpro.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ex)
								{
								}
							}
						}
						// Release the foreground slot only if our cache matches or if we were waiting for this item to download
						okToTrigger = (calledFromOurFile || isPending(fromUri));
						if (pendingUris != null)
						{
							pendingUris.remove(fromUri);
							if (pendingUris.isEmpty())
							{
								pendingUris = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (okToTrigger)
						{
							// Every terminal broadcast for a counted transfer decrements once. The
							// count is clamped at zero so that an extra completion cannot drive it
							// negative. When it reaches zero, the changed cache is saved and the
							// notification is removed.
							if ((--activeTransferCount) <= 0)
							{
								activeTransferCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// The download belongs to another cache file, so hand it to the updater service
					if (!calledFromOurFile)
					{
						String toPath = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.TO_PATH");
						// The hand-off needs a non-empty file name, URI and path. A download with
						// no AUDIO_CACHE_FILENAME is not forwarded.
						if (fileNameFromDownloader != null && !fileNameFromDownloader.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
						{
							Intent updateIntent = new Intent("com.Dorvofen.Allaithpro.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// Add any extras from the original intent
							if (intent != null)
							{
								// The original extras are copied first. The explicit putExtra
								// calls after it then win for the file name, KEY and PATH.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.Dorvofen.Allaithpro.extra.AUDIO_CACHE_FILENAME", fileNameFromDownloader);
							updateIntent.putExtra("com.Dorvofen.Allaithpro.extra.KEY", fromUri);
							updateIntent.putExtra("com.Dorvofen.Allaithpro.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			if ("com.Dorvofen.Allaithpro.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Progress update
				String fromUri = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (calledFromOurFile || cacheMap.hasItem(fromUri)))
				{
					long progressBytes = intent.getLongExtra("com.Dorvofen.Allaithpro.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.Dorvofen.Allaithpro.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.TO_PATH");
					String displayName = "";
					if (toPath != null)
					{
						displayName = toPath;
						// The display name is the text after the last '/', or after the last '\'
						// when there is no '/'. For example, "/a/b/track.mp3" shows "track.mp3". A
						// path ending in a separator gives "".
						int pos = displayName.lastIndexOf('/');
						if (pos < 0)
						{
							pos = displayName.lastIndexOf('\\');
						}
						if (pos >= 0)
						{
							String shortName;
							pos++;
							if (pos < displayName.length())
							{
								shortName = displayName.substring(pos);
							}
							else
							{
								shortName = "";
							}
							displayName = shortName;
						}
					}
					// The long byte counts are cast to int for the progress bar. Sizes over
					// Integer.MAX_VALUE bytes (about 2 GB) wrap. A total of 0 gives a bar with no
					// range.
					Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int)totalBytes, (int)progressBytes, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.Dorvofen.Allaithpro.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Download job cancelled
				String fromUri = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (calledFromOurFile || cacheMap.hasItem(fromUri)))
				{
					cacheMap.setItemStatus(fromUri, CacheItem.DownloadStatus.CANCELLED);
					// Release the foreground slot if our cache matches or if we added it
					if (calledFromOurFile || isPending(fromUri))
					{
						if (pendingUris != null)
						{
							pendingUris.remove(fromUri);
							if (pendingUris.isEmpty())
							{
								pendingUris = null;
							}
						}
						if ((--activeTransferCount) <= 0)
						{
							activeTransferCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.Dorvofen.Allaithpro.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Download job error
				String fromUri = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (calledFromOurFile || cacheMap.hasItem(fromUri)))
				{
					cacheMap.setItemStatus(fromUri, CacheItem.DownloadStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.Dorvofen.Allaithpro.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.Dorvofen.Allaithpro.extra.ERROR_MESSAGE", errorMessage);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						AudioCacheService.this.broadcastError();
					}
					// Release the foreground slot if our cache matches or if we added it
					if (calledFromOurFile || isPending(fromUri))
					{
						if (pendingUris != null)
						{
							pendingUris.remove(fromUri);
							if (pendingUris.isEmpty())
							{
								pendingUris = null;
							}
						}
						if ((--activeTransferCount) <= 0)
						{
							activeTransferCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Receiver for file save operation broadcasts
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Dorvofen.Allaithpro.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				// Save job successful
				String filename = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.FILENAME");
				// Only the completion for the file this service is saving is acted on. A broadcast
				// for any other file name is ignored.
				if (filename != null && filename.equals(savingFileName))
				{
					lastSaveTime = System.currentTimeMillis();
					AudioCacheService.this.broadcastSaved(filename);
					// savingFileName is cleared before the queued load starts, so a later save of
					// the same file name is no longer blocked by startSaving's duplicate check.
					savingFileName = "";
					// Did we queue up another file operation?
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						// Kick off the next one
						startLoading(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.Dorvofen.Allaithpro.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				// Save job cancelled
				String filename = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					savingFileName = "";
					// Did we queue up another file operation?
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						// Kick off the next one
						startLoading(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.Dorvofen.Allaithpro.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				// Save job error
				String filename = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					AudioCacheService.this.broadcastError();
					savingFileName = "";
					// Did we queue up another file operation?
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						// Kick off the next one
						startLoading(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Receiver for file load operation broadcasts
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Dorvofen.Allaithpro.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				// Load job successful
				String filename = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra("com.Dorvofen.Allaithpro.extra.MERGE_AND_DELETE", false))
					{
						// Merge the cache loaded from the other file into our current cache, then delete that file
						if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
						{
							// Merging only happens if the loader has registered the loaded cache
							// under that file name. Otherwise the file is neither merged nor
							// deleted.
							AudioCacheMap otherCache = getRegisteredCache(filename);
							if (otherCache != null)
							{
								// Connect up to our observer notification callbacks
								otherCache.deleteListener = deleteListener;
								otherCache.statusListener = cacheStatusRelay;
								// Get the most up-to-date version of all the cached item data
								if (otherCache != cacheMap && cacheMap != null)
								{
									// The other cache takes the current cache's entries on top
									// of its own, and then becomes the current cache under
									// currentFileName.
									otherCache.mergeFrom(cacheMap);
								}
								cacheMap = otherCache;
								registerCache(currentFileName, cacheMap);
								// Delete the data file of the instance that was just merged in
								File instanceFile = getFileStreamPath(filename);
								String instancePath = instanceFile.getAbsolutePath();
								if (instanceFile.exists())
								{
									new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public void onDeleteResult(boolean success)
										{
										}
									}).execute(instancePath);
								}
								// The merged file is flagged as not found and unregistered, so
								// mergeAndDelete skips it from now on, even if the delete task
								// fails.
								AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
								registerCache(filename, null);
								// Post the observer notification that the merge has completed
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else if (filename.equals(currentFileName))
					{
						// Merge the data from this instance with the current cache object we're using
						switchCurrentCache(filename, true);
						if (filename.equals(queuedFileName))
						{
							queuedFileName = "";
						}
						// Post the observer notification that the merge has completed
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			}
			else if ("com.Dorvofen.Allaithpro.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// Load job cancelled
				String filename = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.FILENAME");
				// Cancellation is honoured only for the load in progress. A stale broadcast for an
				// earlier load is dropped.
				if (filename != null && filename.equals(loadingFileName))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if ("com.Dorvofen.Allaithpro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// Load job error (file not found)
				String filename = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.FILENAME");
				// A missing merge source is recorded regardless of the current load. A null name
				// is ignored by markFileNotFound.
				if (intent.getBooleanExtra("com.Dorvofen.Allaithpro.extra.MERGE_AND_DELETE", false))
				{
					// This notification is coming from an attempt to merge & delete a cache file that no longer exists - we mark the cache file as not existing so further attempts are disabled
					AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFileName))
				{
					// If the file we were trying to load doesn't exist then tell the activity
					AudioCacheService.this.broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.Dorvofen.Allaithpro.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// Load job error (not file not found)
				String filename = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.FILENAME");
				if (!intent.getBooleanExtra("com.Dorvofen.Allaithpro.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFileName))
				{
					AudioCacheService.this.broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Receiver for file update operations
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Dorvofen.Allaithpro.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// Update job successful
				String key = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.PATH");
					// Send the optional autoplay intent
					if (intent.getBooleanExtra("com.Dorvofen.Allaithpro.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.Dorvofen.Allaithpro.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ex)
							{
							}
						}
					}
					// Only a URI this service queued releases a foreground slot. Completions for
					// other caches are still rebroadcast, in the else branch, but leave the count
					// alone.
					if (isPending(key))
					{
						// Broadcast our own notification that the job completed
						if (pendingUris != null)
						{
							pendingUris.remove(key);
							if (pendingUris.isEmpty())
							{
								pendingUris = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(key, path);
						if ((--activeTransferCount) <= 0)
						{
							activeTransferCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						// Broadcast our own notification that the job completed
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.Dorvofen.Allaithpro.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// Update job cancelled
				String key = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.KEY");
				// Cancel and error from the updater touch only pending URIs. Nothing is
				// rebroadcast for them.
				if (key != null && key.length() > 0 && isPending(key))
				{
					if (pendingUris != null)
					{
						pendingUris.remove(key);
						if (pendingUris.isEmpty())
						{
							pendingUris = null;
						}
					}
					if ((--activeTransferCount) <= 0)
					{
						activeTransferCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.Dorvofen.Allaithpro.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				// Update job error
				String key = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key))
				{
					if (pendingUris != null)
					{
						pendingUris.remove(key);
						if (pendingUris.isEmpty())
						{
							pendingUris = null;
						}
					}
					if ((--activeTransferCount) <= 0)
					{
						activeTransferCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/*****************************
	 * Notification handling
	 *****************************/
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private void showForegroundNotification(Notification notification)
	{
		// Count the active transfer and keep the service in the foreground while it runs
		activeTransferCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// Create the background notification builder
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/*****************************
	 * Variables
	 *****************************/
	private String currentFileName = "";
	private String savingFileName;
	private String queuedFileName = "";
	private String loadingFileName;
	private CacheObserver.StatusListener statusListener;
	private Set<String> pendingUris;
	private long lastChangeTime;
	private long lastSaveTime;
	private int activeTransferCount;

	/*****************************
	 * Managed resources
	 *****************************/
	private AudioCacheMap.CacheMapListener deleteListener = new AudioCacheMap.CacheMapListener() {
		@Override
		public final void onFileDeleted(String key, String path, boolean success)
		{
			if (success)
			{
				AudioCacheService.this.broadcastDeleted(key, path);
			}
			else
			{
				AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * The initial cache has no status listener until onCreate attaches cacheStatusRelay.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private CacheObserver.StatusListener cacheStatusRelay = new CacheObserver.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.DownloadStatus status)
		{
			// Every status change stamps lastChangeTime, which makes hasUnsavedChanges true until
			// the next SAVED broadcast sets lastSaveTime.
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			AudioCacheService.this.broadcastStatusChange(key, status);
			if (AudioCacheService.this.statusListener != null)
			{
				AudioCacheService.this.statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Register/deregister cache instances
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	public static void registerCache(String fileName, AudioCacheMap cacheMap)
	{
		// Passing a null cache removes the entry for that file name instead of storing null.
		if (fileName == null || fileName.length() <= 0)
			return;
		if (cacheRegistry == null)
		{
			cacheRegistry = new ConcurrentHashMap<>(); // java.util.concurrent.ConcurrentHashMap is thread-safe
		}
		if (cacheRegistry != null)
		{
			if (cacheMap != null)
			{
				cacheRegistry.put(fileName, cacheMap);
			}
			else
			{
				cacheRegistry.remove(fileName);
			}
		}
	}

	public static AudioCacheMap getRegisteredCache(String fileName)
	{
		if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
		{
			return cacheRegistry.get(fileName);
		}
		return null;
	}

	/**
	 * Mark a cache filename as invalid
	 *
	 * @param fileName file name in question
	 */
	private static void markFileNotFound(Context context, String fileName)
	{
		if (fileName == null || fileName.length() <= 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The flag is keyed by "notfound_" plus the file name. mergeAndDelete reads the
				// same key.
				editor.putBoolean("notfound_" + fileName, true);
				editor.apply();
			}
		}
	}

	/**
	 * Save the cache to persistent memory
	 *
	 * @param fileName File name to save to
	 * @param cache    Instance of the cache
	 */
	private void startSaving(String fileName, AudioCacheMap cache)
	{
		// A save of the same name that is still running is not restarted. A null or empty name or
		// a null cache is ignored.
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// Register the current cache under the specified file name
			registerCache(fileName, cache);
			intent.putExtra("com.Dorvofen.Allaithpro.extra.FILENAME", fileName);
			savingFileName = fileName;
			// Run the save as a foreground service
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Load the cache from persistent memory.
	 *
	 * @param fileName File name to load from
	 */
	final void startLoading(String fileName)
	{
		// A second request for the file that is already loading does nothing.
		if (fileName != null && fileName.length() > 0 && !(fileName.equals(loadingFileName)))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.Dorvofen.Allaithpro.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			// Starting a load also consumes a queued request for the same file.
			if (fileName.equals(queuedFileName))
			{
				queuedFileName = "";
			}
		}
	}

	/**
	 * Switch our current cache to that of another file
	 *
	 * @param fileName File name to switch to
	 * @param register If true, merge the current cache into the other file's cache
	 */
	private void switchCurrentCache(String fileName, boolean register)
	{
		// Peek inside the cache registry to see if that file name is already known (already loaded in memory)
		AudioCacheMap otherCache = getRegisteredCache(fileName);
		if (otherCache == null)
		{
			// This cache hasn't been loaded yet - create a new one
			cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
			// Connect up to our observer notification callbacks
			cacheMap.statusListener = cacheStatusRelay;
			// Register the instance
			registerCache(fileName, cacheMap);
			// Start loading from the persisted cache
			startLoading(fileName);
		}
		else
		{
			// Connect up to our observer notification callbacks
			otherCache.deleteListener = deleteListener;
			otherCache.statusListener = cacheStatusRelay;
			// Get the most up-to-date version of all the cached item data
			if (register && cacheMap != null && otherCache != cacheMap)
			{
				otherCache.mergeFrom(cacheMap);
			}
			// Swap in the other cache
			cacheMap = otherCache;
		}
		// Mark this as the current file
		currentFileName = fileName;
	}

	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaving(currentFileName, cacheMap);
		}
	}

	/**
	 * Remember a URI whose download we are waiting for
	 *
	 * @param uri URI for the item we're adding
	 */
	private void addPendingUri(String uri)
	{
		if (pendingUris == null)
		{
			pendingUris = new ArraySet<>();
		}
		// Add the URI to the set of pending
		pendingUris.add(uri);
	}

	/**
	 * Check if a URI is pending (haven't received completion notification yet)
	 *
	 * @param uri URI to test
	 * @return true if the URI is still pending
	 */
	final boolean isPending(String uri)
	{
		return (pendingUris != null && uri != null && pendingUris.contains(uri));
	}

	private boolean hasUnsavedChanges()
	{
		// Timestamps come from System.currentTimeMillis. Equal times count as saved.
		return (lastChangeTime > lastSaveTime);
	}

	/*****************************
	 * File operations
	 *****************************/

	/**
	 * Save the current cache to persistent memory
	 *
	 * @param fileName File name to save to
	 */
	private void saveCache(String fileName)
	{
		startSaving(fileName, cacheMap);
	}

	/**
	 * Save the current cache under the old file name, then switch to (or load) the cache of the new one
	 *
	 * @param fileName File name to switch to
	 */
	public final void switchToFile(String fileName)
	{
		// A null fileName throws here. An empty name does nothing.
		if (fileName.length() > 0)
		{
			if (cacheMap != null)
			{
				if (fileName.equals(currentFileName))
				{
					// We're already on this file
					return;
				}
				// With no current file, the in-memory cache is merged into the target instead of
				// being saved under a name.
				if (currentFileName == null || currentFileName.length() <= 0)
				{
					// No current file yet, so merge the current cache into the new one
					switchCurrentCache(fileName, true);
					return;
				}
				// Register our current file so that it persists before we switch
				registerCache(currentFileName, cacheMap);
				saveCache(currentFileName);
			}
			// Switch over to (or create) a cache with the specified filename
			switchCurrentCache(fileName, false);
		}
	}

	/*****************************
	 * Notifications
	 ****************************/
	void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.Dorvofen.Allaithpro.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dorvofen.Allaithpro.extra.FROM_URI", fromUri);
		intent.putExtra("com.Dorvofen.Allaithpro.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.Dorvofen.Allaithpro.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dorvofen.Allaithpro.extra.FROM_URI", fromUri);
		intent.putExtra("com.Dorvofen.Allaithpro.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.Dorvofen.Allaithpro.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dorvofen.Allaithpro.extra.FROM_URI", key);
		intent.putExtra("com.Dorvofen.Allaithpro.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.Dorvofen.Allaithpro.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dorvofen.Allaithpro.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.Dorvofen.Allaithpro.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dorvofen.Allaithpro.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastStatusChange(String key, CacheItem.DownloadStatus status)
	{
		Intent intent = new Intent();
		intent.setAction("com.Dorvofen.Allaithpro.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dorvofen.Allaithpro.extra.STATUS", status.name());
		intent.putExtra("com.Dorvofen.Allaithpro.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyCached(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.Dorvofen.Allaithpro.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dorvofen.Allaithpro.extra.FROM_URI", fromUri);
		intent.putExtra("com.Dorvofen.Allaithpro.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.Dorvofen.Allaithpro.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dorvofen.Allaithpro.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.Dorvofen.Allaithpro.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dorvofen.Allaithpro.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.Dorvofen.Allaithpro.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dorvofen.Allaithpro.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.Dorvofen.Allaithpro.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/*****************************
	 * Service lifecycle events
	 ****************************/
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Get a handle to the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Make sure we can put up notifications
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. Earlier versions use the builder's
		// settings alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
		// Instantiate a new empty cache
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
		}
		// Connect up to our observer notification callbacks
		cacheMap.statusListener = cacheStatusRelay;
		// Add a receiver for the asynchronous file download operation broadcasts
		if (downloaderReceiver == null)
		{
			IntentFilter downloadedFilter = new IntentFilter("com.Dorvofen.Allaithpro.FileDownloader.broadcast.DOWNLOADED");
			downloadedFilter.addAction("com.Dorvofen.Allaithpro.FileDownloader.broadcast.DOWNLOADING");
			downloadedFilter.addAction("com.Dorvofen.Allaithpro.FileDownloader.broadcast.PROGRESS");
			downloadedFilter.addAction("com.Dorvofen.Allaithpro.FileDownloader.broadcast.CANCELLED");
			downloadedFilter.addAction("com.Dorvofen.Allaithpro.FileDownloader.broadcast.ERROR");
			downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
			}
		}
		// Add a receiver for the asynchronous file save operation broadcasts
		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.Dorvofen.Allaithpro.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.Dorvofen.Allaithpro.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.Dorvofen.Allaithpro.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// This will help us determine if we receive the completion broadcast asynchronously
				savingFileName = "";
			}
		}
		// Add a receiver for the asynchronous file load operation broadcasts
		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.Dorvofen.Allaithpro.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.Dorvofen.Allaithpro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.Dorvofen.Allaithpro.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.Dorvofen.Allaithpro.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// This will help us determine if we receive the completion broadcast asynchronously
				loadingFileName = "";
			}
		}
		// Add a receiver for the asynchronous auto-update operation broadcasts
		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.Dorvofen.Allaithpro.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.Dorvofen.Allaithpro.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.Dorvofen.Allaithpro.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public void onDestroy()
	{
		// Unhook the broadcast receivers
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Save the cache instance to persistent memory, if changed
		saveIfChanged();
		// Unhook callbacks from the cache instance
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// Clean up any allocated resources
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		// A null intent or a null action throws here. The service is START_NOT_STICKY, so the
		// system does not redeliver a null intent after a restart.
		String action = intent.getAction();
		if (action.equals("com.Dorvofen.Allaithpro.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.FILENAME");
			// If we don't have a filename then use current
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				filename = currentFileName;
			}
			// ONLY_IF_CHANGED skips the save when nothing has changed since the last successful
			// save. Without it, the save always runs.
			if (!intent.getBooleanExtra("com.Dorvofen.Allaithpro.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
			{
				// Kick off the save to memory operation
				saveCache(filename);
			}
		}
		if (action.equals("com.Dorvofen.Allaithpro.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.FILENAME");
			// If we don't have a filename then use current
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				filename = currentFileName;
			}
			// Kick off the load from memory operation
			startLoading(filename);
		}
		if (action.equals("com.Dorvofen.Allaithpro.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.FROM_URI");
			// Send the request off to the downloader service
			startDownload(fromUri, intent.getBooleanExtra("com.Dorvofen.Allaithpro.extra.OVERWRITE", false), intent.getBooleanExtra("com.Dorvofen.Allaithpro.extra.AUTOPLAY", false), intent.getParcelableExtra("com.Dorvofen.Allaithpro.extra.AUTOPLAY_INTENT"));
		}
		if (action.equals("com.Dorvofen.Allaithpro.AudioCache.action.DELETE"))
		{
			deleteCachedItem(intent.getStringExtra("com.Dorvofen.Allaithpro.extra.FROM_URI"));
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Request onRebind when clients bind again
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/*****************************
	 * Interface for cache data access
	 ****************************/
	@Override
	public final String getCacheDirectory()
	{
		if (cacheMap != null)
		{
			return cacheMap.getCacheDirectory();
		}
		else
		{
			return "";
		}
	}

	@Override
	public final boolean hasItem(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.hasItem(key);
		}
		else
		{
			return false;
		}
	}

	@Override
	public final CacheItem getCacheItem(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(key);
		}
		else
		{
			return CacheItem.empty();
		}
	}

	@Override
	public final boolean isItemCached(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.isItemCached(key);
		}
		else
		{
			return false;
		}
	}

	@Override
	public final String getItemPath(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItemPath(key);
		}
		else
		{
			return "";
		}
	}

	@Override
	public final String getItemTempPath(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItemTempPath(key);
		}
		else
		{
			return "";
		}
	}

	@Override
	public final void setItemProgress(String key, int priority)
	{
		if (cacheMap != null)
		{
			cacheMap.setItemProgress(key, priority);
		}
	}

	@Override
	public final void setItemProgressStatus(String key, int priority, CacheItem.DownloadStatus status)
	{
		if (cacheMap != null)
		{
			cacheMap.setItemProgressStatus(key, priority, status);
		}
	}

	@Override
	public final void setItemStatus(String key, CacheItem.DownloadStatus status)
	{
		if (cacheMap != null)
		{
			cacheMap.setItemStatus(key, status);
		}
	}

	@Override
	public final void setItemPinned(String key, boolean pinned)
	{
		if (cacheMap != null)
		{
			cacheMap.setItemPinned(key, pinned);
		}
	}

	/**
	 * Combine a cached item that was loaded from a different instance with the local cache, delete the data file associated with the other instance's local cache
	 */
	public final void mergeAndDelete(String fileName)
	{
		// Call into the AudioCacheLoader service to perform a load operation, followed by a delete operation
		if (fileName.length() <= 0)
			return;
		boolean ignore = false;
		if (fileName.length() > 0)
		{
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// Check if we know this file no longer/never existed
				ignore = prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		// Anything to merge?
		if (!ignore && !fileName.equals(currentFileName))
		{
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.Dorvofen.Allaithpro.extra.FILENAME", fileName);
			// Tell the loader to merge and then delete the file
			loadIntent.putExtra("com.Dorvofen.Allaithpro.extra.MERGE_AND_DELETE", true);
			startService(loadIntent);
		}
	}

	/*****************************
	 * Interface for cache management
	 ****************************/
	@Override
	public final boolean download(String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}

	@Override
	public final void cancelDownload(String fromUri)
	{
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItem.DownloadStatus status = cacheMap.getItemStatus(fromUri);
			// Only queued or downloading items get a cancel request. Other states do nothing.
			if (status == CacheItem.DownloadStatus.QUEUED || status == CacheItem.DownloadStatus.DOWNLOADING)
			{
				Intent cancellationIntent = new Intent("com.Dorvofen.Allaithpro.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancellationIntent.putExtra("com.Dorvofen.Allaithpro.extra.FROM_URI", fromUri);
				cancellationIntent.putExtra("com.Dorvofen.Allaithpro.extra.TIMESTAMP", System.currentTimeMillis());
				cancellationIntent.putExtra("com.Dorvofen.Allaithpro.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancellationIntent);
			}
		}
	}

	@Override
	public final boolean deleteCachedItem(final String key)
	{
		if (cacheMap != null && key != null && key.length() > 0)
		{
			if (cacheMap.isItemCached(key))
			{
				final String path = cacheMap.getItemPath(key);
				if (path != null && path.length() > 0)
				{
					if (new File(path).exists())
					{
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
							@Override
							public void onDeleteResult(boolean success)
							{
								if (success)
								{
									// Remove the item from the cache
									cacheMap.setItemCached(key, false);
									// ...And mark it as ready
									cacheMap.setItemStatus(key, CacheItem.DownloadStatus.READY);
									AudioCacheService.this.broadcastDeleted(key, path);
								}
								else
								{
									AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						deleteTask.execute(path);
					}
					else
					{
						// Remove the item from the cache
						cacheMap.setItemCached(key, false);
						// ...And mark it as ready
						cacheMap.setItemStatus(key, CacheItem.DownloadStatus.READY);
					}
				}
				// The method returns true for any cached item, even when its path is empty and
				// nothing was changed.
				return true;
			}
		}
		return false;
	}

	/**
	 * Start an asynchronous file download operation
	 *
	 * @param fromUri       URI of the remote file
	 * @param overwrite     If true, download even if the file is already cached
	 * @param autoplay      If true, start playing the file as soon as it's downloaded
	 * @param autoplayIntent Intent to fire to autoplay song
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URI that is already pending returns before the foreground slot is counted, so repeated
		// requests for one URI add to activeTransferCount only once.
		if (isPending(fromUri))
		{
			// Already waiting on this one, don't do it again!
			return true;
		}
		if (cacheMap != null)
		{
			if (fromUri != null && fromUri.length() > 0)
			{
				// Downloads when overwrite is set, when the item is not marked cached, or when it
				// is marked cached but its file is gone from disk. Only an item that is marked
				// cached and whose file still exists takes the already-in-cache branch.
				if (overwrite || !cacheMap.isItemCached(fromUri) || !(new File(cacheMap.getItemPath(fromUri)).exists()))
				{
					if (ConnectivityChecker.isAvailable())
					{
						// Mark the item as queued
						cacheMap.setItemStatus(fromUri, CacheItem.DownloadStatus.QUEUED);
						// Create the file download request
						File dir = new File(cacheMap.getCacheDirectory());
						dir.mkdirs();
						// A fresh item path is generated and stored before the intent is built, so
						// TO_PATH on the next line carries the new path.
						String tempPath = cacheMap.generateItemPath(fromUri);
						cacheMap.setItemPath(fromUri, tempPath);
						Intent downloadIntent = new Intent(this, FileDownloader.class);
						downloadIntent.putExtra("com.Dorvofen.Allaithpro.extra.FROM_URI", fromUri);
						downloadIntent.putExtra("com.Dorvofen.Allaithpro.extra.TO_PATH", cacheMap.getItemPath(fromUri));
						downloadIntent.putExtra("com.Dorvofen.Allaithpro.extra.ACCEPT_HEADER", "audio/*");
						// Add properties on which to fire the autoplay broadcast
						downloadIntent.putExtra("com.Dorvofen.Allaithpro.extra.AUTOPLAY", autoplay);
						downloadIntent.putExtra("com.Dorvofen.Allaithpro.extra.AUDIO_CACHE_FILENAME", currentFileName);
						downloadIntent.putExtra("com.Dorvofen.Allaithpro.extra.TIMESTAMP", System.currentTimeMillis());
						// Add the optional autoplay intent
						if (autoplayIntent != null)
						{
							downloadIntent.putExtra("com.Dorvofen.Allaithpro.extra.AUTOPLAY_INTENT", autoplayIntent);
						}
						// Do not let the downloader overwrite existing files
						downloadIntent.putExtra("com.Dorvofen.Allaithpro.extra.OVERWRITE", false);
						ArrayList<String> unacceptableContentTypes = new ArrayList<String>();
						unacceptableContentTypes.add("text/html");
						downloadIntent.putStringArrayListExtra("com.Dorvofen.Allaithpro.extra.UNACCEPTABLE_MIME_TYPES", unacceptableContentTypes);
						startService(downloadIntent);
						// Add a foreground notification while downloading
						Notification notification = getNotificationBuilder().setContentText("").build();
						showForegroundNotification(notification);
						// Queue up the download item
						addPendingUri(fromUri);
						return true;
					}
				}
				else
				{
					// Mark the item as ready
					cacheMap.setItemStatus(fromUri, CacheItem.DownloadStatus.READY);
					// Broadcast the already-in-cache status
					broadcastAlreadyCached(fromUri, cacheMap.getItemPath(fromUri));
					return true;
				}
			}
		}
		return false;
	}
}
