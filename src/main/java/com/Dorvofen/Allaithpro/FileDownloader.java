/*
 * Each request is checked against cancelTimes before, during and after the copy. The existing
 * target is deleted only after the whole file has arrived in the temp file. Every broadcast's
 * action is BROADCAST_PREFIX plus a step name: CANCELLED, DOWNLOADING, PROGRESS, DOWNLOADED or
 * ERROR.
 */
package com.Dorvofen.Allaithpro;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI a time to the path AudioCacheService gives it, writing to a temporary file that
 * is renamed when complete, and broadcasts each step locally. CANCEL is caught in onStartCommand
 * so that it reaches the download that is running or still queued.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.Dorvofen.Allaithpro.FileDownloader.action.CANCEL";
	static final String BROADCAST_PREFIX = "com.Dorvofen.Allaithpro.FileDownloader.broadcast.";
	static final String EXTRA_FROM_URI = "com.Dorvofen.Allaithpro.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.Dorvofen.Allaithpro.extra.TO_PATH";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Dorvofen.Allaithpro.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_TIMESTAMP = "com.Dorvofen.Allaithpro.extra.TIMESTAMP";
	static final String EXTRA_AUTOPLAY = "com.Dorvofen.Allaithpro.extra.AUTOPLAY";
	static final String EXTRA_AUTOPLAY_INTENT = "com.Dorvofen.Allaithpro.extra.AUTOPLAY_INTENT";
	static final String EXTRA_ERROR_MESSAGE = "com.Dorvofen.Allaithpro.extra.ERROR_MESSAGE";

	/**
	 * PROGRESS broadcasts are at least this far apart. Because lastProgressTime starts at 0, the
	 * first chunk always sends one.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/**
	 * The time of the latest cancel request of each URI: a download requested before it is
	 * cancelled
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancels are recorded here, as they arrive, because onHandleIntent handles one intent at
		// a time and would reach a queued cancel only after the download it targets. A cancel
		// without TIMESTAMP uses the current time.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			if (fromUri != null)
			{
				// A newer cancel for the same URI replaces the older time.
				cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
			}
		}
		// The cancel is still queued through super, and onHandleIntent drops it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		// Example: with a cancel recorded at 1200 for this URI, a request with TIMESTAMP 1000 is
		// cancelled here, and one with TIMESTAMP 1300 goes ahead.
		if (isCancelled(intent))
		{
			broadcast("CANCELLED", intent);
			return;
		}
		File target = new File(toPath);
		// An existing target counts as downloaded, with no network request, unless OVERWRITE is
		// set.
		if (target.exists() && !intent.getBooleanExtra("com.Dorvofen.Allaithpro.extra.OVERWRITE", false))
		{
			broadcastDownloaded(intent);
			return;
		}
		File tempFile = new File(AudioCacheMap.tempPath(toPath));
		try
		{
			URLConnection connection = new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.Dorvofen.Allaithpro.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				// The header has to be set before getResponseCode below connects.
				connection.setRequestProperty("Accept", accept);
			}
			if (connection instanceof HttpURLConnection)
			{
				HttpURLConnection http = (HttpURLConnection) connection;
				if (http.getResponseCode() >= 400)
				{
					broadcastError(intent, "HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + fromUri);
					http.disconnect();
					return;
				}
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.Dorvofen.Allaithpro.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any ';' is compared, trimmed and lower-cased; the list's
			// entries are compared as given. Example: "Text/HTML; charset=utf-8" becomes
			// "text/html" and matches an entry "text/html".
			if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT)))
			{
				broadcastError(intent, "Unacceptable content type " + contentType + ": " + fromUri);
				return;
			}
			broadcast("DOWNLOADING", intent);
			// Is -1 when the server sends no length, and is passed on in TOTAL_BYTES as is.
			long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			long lastProgressTime = 0;
			byte[] buffer = new byte[16384];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile))
			{
				int count;
				while ((count = in.read(buffer)) > 0)
				{
					// Checked after every read, so a cancel stops the copy within one chunk,
					// before that chunk is written.
					if (isCancelled(intent))
					{
						break;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					long now = System.currentTimeMillis();
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS)
					{
						lastProgressTime = now;
						send(broadcastIntent("PROGRESS", intent).putExtra("com.Dorvofen.Allaithpro.extra.PROGRESS_BYTES", progressBytes).putExtra("com.Dorvofen.Allaithpro.extra.TOTAL_BYTES", totalBytes));
					}
				}
			}
			// Catches both a break from the loop and a cancel that arrived after the last chunk.
			// Only the partial temp file is removed, and the target is left as it was.
			if (isCancelled(intent))
			{
				tempFile.delete();
				broadcast("CANCELLED", intent);
				return;
			}
			// Deleting first clears the way for the rename when OVERWRITE brought the file down
			// again.
			target.delete();
			if (!tempFile.renameTo(target))
			{
				throw new IOException("Unable to rename " + tempFile + " to " + target);
			}
			broadcastDownloaded(intent);
		}
		catch (IOException ex)
		{
			// Every I/O failure, including a failed rename, removes the temp file before ERROR is
			// broadcast.
			tempFile.delete();
			broadcastError(intent, ex.toString());
		}
	}

	private boolean isCancelled(Intent intent)
	{
		Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_FROM_URI));
		// A request without TIMESTAMP counts as time 0, so any recorded cancel of its URI cancels
		// it.
		return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
	}

	private void broadcastDownloaded(Intent request)
	{
		// Passes on AUTOPLAY (false when absent) and AUTOPLAY_INTENT (null when absent), so a
		// receiver can act on the finished download.
		send(broadcastIntent("DOWNLOADED", request).putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false)).putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)));
	}

	private void broadcastError(Intent request, String message)
	{
		send(broadcastIntent("ERROR", request).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(String what, Intent request)
	{
		send(broadcastIntent(what, request));
	}

	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private Intent broadcastIntent(String what, Intent request)
	{
		Intent intent = new Intent(BROADCAST_PREFIX + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		// Echoing these three extras lets each receiver tie the broadcast to its request and its
		// cache file without keeping state of its own.
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return intent;
	}
}
