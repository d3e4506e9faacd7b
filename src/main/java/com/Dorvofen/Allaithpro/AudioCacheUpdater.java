/*
 * Acts only on SET_DOWNLOADED; any other action returns before the service enters the foreground.
 * The file to update is named by FileDownloader's AUDIO_CACHE_FILENAME extra. It uses the map
 * registered under that name, or reads the file when none is registered, then updates the KEY item
 * and writes the whole map back to the same file.
 */
package com.Dorvofen.Allaithpro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a download that finished for another cache file as downloaded in that file's cache, and
 * saves that file. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = "com.Dorvofen.Allaithpro.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String EXTRA_KEY = "com.Dorvofen.Allaithpro.extra.KEY";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
		{
			return;
		}
		AudioCacheSaver.enterForeground(this);
		String fileName = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		Intent broadcast;
		try
		{
			AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
			if (cache == null)
			{
				// A map read here is never registered, so it lives only for this one write. A
				// missing file throws FileNotFoundException, an IOException, so the request ends
				// in the ERROR broadcast.
				cache = AudioCacheLoader.readCache(this, fileName);
			}
			cache.setItemPath(key, intent.getStringExtra("com.Dorvofen.Allaithpro.extra.PATH"));
			cache.setItemCached(key, true);
			// On a registered map, a changed status also reaches that map's statusListener, if one
			// is set.
			cache.setItemStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
			AudioCacheSaver.writeCache(this, fileName, cache);
			// SAVED copies every extra of the request, so the receiver gets the key, path and file
			// name back. ERROR carries only the key.
			broadcast = new Intent("com.Dorvofen.Allaithpro.AudioCacheUpdater.broadcast.SAVED").putExtras(intent);
		}
		catch (IOException ex)
		{
			broadcast = new Intent("com.Dorvofen.Allaithpro.AudioCacheUpdater.broadcast.ERROR").putExtra(EXTRA_KEY, key);
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
