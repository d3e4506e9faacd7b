/*
 * Runs each request on the IntentService worker thread. It enters the foreground before any work,
 * then looks up the map registered under the FILENAME extra and writes it. It then broadcasts
 * SAVED or ERROR with the file name, and only after that leaves the foreground.
 */
package com.Dorvofen.Allaithpro;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME to the app's private file of that name. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_FILENAME = "com.Dorvofen.Allaithpro.extra.FILENAME";
	private static final int FOREGROUND_NOTIFICATION_ID = 2;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Puts a service that was started as a foreground service in the foreground
	 */
	static void enterForeground(Service service)
	{
		service.startForeground(FOREGROUND_NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache").setContentTitle(service.getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_sys_download_done).build());
	}

	/**
	 * AudioCacheUpdater shares this method. MODE_PRIVATE replaces the file's previous content, and
	 * the stream is closed even when write throws.
	 */
	static void writeCache(Service service, String fileName, AudioCacheMap cache) throws IOException
	{
		try (OutputStream out = service.openFileOutput(fileName, MODE_PRIVATE))
		{
			cache.write(out);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		enterForeground(this);
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
		// ERROR remains the result in two cases: when nothing is registered under the name, and
		// when writing throws.
		String result = "ERROR";
		if (cache != null)
		{
			try
			{
				writeCache(this, fileName, cache);
				result = "SAVED";
			}
			catch (IOException ex)
			{
			}
		}
		Intent broadcast = new Intent("com.Dorvofen.Allaithpro.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		// Passing true also removes the notification that enterForeground posted. This runs
		// whatever the outcome.
		stopForeground(true);
	}
}
