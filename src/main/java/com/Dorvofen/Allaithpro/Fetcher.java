/*
 * start runs fetch on a new thread named Fetcher and calls onFetchComplete on that same thread, so
 * listener code runs off the UI thread. When fetch fails, it calls onFetchError first and then
 * returns null, so the listener receives the error and then a FetchResult whose path is null. A
 * complete copy yields the target's absolute path.
 */
package com.Dorvofen.Allaithpro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a URL to a file on its own thread. An I/O failure is reported as error -1, an HTTP error
 * status as -3; the outcome is always reported last.
 */
public class Fetcher {
	public interface FetchListener {
		void onFetchComplete(FetchResult result);

		void onFetchError(String message, int code);
	}

	private final String url;
	private final File target;
	private final FetchListener listener;

	public Fetcher(String url, File target, FetchListener listener)
	{
		this.url = url;
		this.target = target;
		this.listener = listener;
	}

	public void start()
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				listener.onFetchComplete(new FetchResult(fetch()));
			}
		}, "Fetcher").start();
	}

	private String fetch()
	{
		try
		{
			URLConnection connection = new URL(url).openConnection();
			// Only HTTP connections are checked. getResponseCode connects, so a connection failure
			// becomes an IOException and is reported through the -1 branch.
			if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400)
			{
				HttpURLConnection http = (HttpURLConnection) connection;
				listener.onFetchError("HTTP " + http.getResponseCode() + " " + http.getResponseMessage(), -3);
				http.disconnect();
				return null;
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target))
			{
				byte[] buffer = new byte[16384];
				int count;
				// Copies 16 KiB at a time until read signals the end of the stream. The target is
				// overwritten from its start.
				while ((count = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, count);
				}
			}
			return target.getAbsolutePath();
		}
		catch (IOException ex)
		{
			listener.onFetchError(ex.toString(), -1);
			return null;
		}
	}
}
