/*
 * Runs each request on the IntentService worker thread and always ends with one local broadcast,
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR. That broadcast carries the file name and
 * the request's MERGE_AND_DELETE flag (false when absent), so the receiver can match the reply to
 * its request and learn what to do with the loaded cache.
 */
package com.Dorvofen.Allaithpro;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new AudioCacheMap and registers it under that
 * name with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
	static final String EXTRA_MERGE_AND_DELETE = "com.Dorvofen.Allaithpro.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/**
	 * AudioCacheUpdater also calls this. The new map gets no delete listener. A missing file
	 * throws FileNotFoundException from openFileInput, before anything is read.
	 */
	static AudioCacheMap readCache(Service service, String fileName) throws IOException
	{
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (InputStream in = service.openFileInput(fileName))
		{
			cache.read(in);
		}
		return cache;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result;
		try
		{
			// registerCache runs only after the whole file has been read. A truncated or malformed
			// file throws from read first, so nothing is registered for it.
			AudioCacheService.registerCache(fileName, readCache(this, fileName));
			result = "LOADED";
		}
		catch (FileNotFoundException ex)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException ex)
		{
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.Dorvofen.Allaithpro.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
