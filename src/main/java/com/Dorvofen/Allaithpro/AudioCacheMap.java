package com.Dorvofen.Allaithpro;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's items, keyed by the item's URI, in least recently used order. Holding more
 * than size items drops the least recently used one that is neither pinned nor queued or
 * downloading, and deletes its file. The saver, loader and updater services read and write it
 * from their worker threads, so every access is synchronized.
 */
public class AudioCacheMap {
	public interface CacheMapListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Set once at process start by AudioApplication
	 */
	private static String cacheDirectory = "";

	static void setCacheDirectory(String directory)
	{
		cacheDirectory = directory;
	}

	private final int size;
	/**
	 * Access order: get and put move an entry to the end, so iteration starts at the least
	 * recently used. getItem counts as a use; hasItem does not.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
	public CacheMapListener deleteListener;
	public CacheObserver.StatusListener statusListener;

	public AudioCacheMap(int size, CacheMapListener deleteListener)
	{
		this.size = size;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A missing key gives CacheItem.empty() rather than null, and nothing is added to the map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isItemCached(String key)
	{
		return getItem(key).cached;
	}

	public synchronized String getItemPath(String key)
	{
		return getItem(key).path;
	}

	/**
	 * Where FileDownloader writes the item's file before the download completes
	 */
	public synchronized String getItemTempPath(String key)
	{
		return tempPath(getItemPath(key));
	}

	static String tempPath(String path)
	{
		return path + ".part";
	}

	public synchronized CacheItem.DownloadStatus getItemStatus(String key)
	{
		return getItem(key).status;
	}

	public synchronized void setItemStatus(String key, CacheItem.DownloadStatus status)
	{
		// Creates the item when absent, which can evict others. The listener hears only real
		// changes.
		CacheItem item = obtainItem(key);
		if (item.status != status)
		{
			item.status = status;
			if (statusListener != null)
			{
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	public synchronized void setItemProgress(String key, int progress)
	{
		obtainItem(key).progress = progress;
	}

	public synchronized void setItemProgressStatus(String key, int progress, CacheItem.DownloadStatus status)
	{
		setItemProgress(key, progress);
		setItemStatus(key, status);
	}

	public synchronized void setItemCached(String key, boolean cached)
	{
		obtainItem(key).cached = cached;
	}

	public synchronized void setItemPinned(String key, boolean pinned)
	{
		obtainItem(key).pinned = pinned;
	}

	public synchronized void setItemPath(String key, String path)
	{
		obtainItem(key).path = path;
	}

	/**
	 * A new unique file path in the cache directory, with the extension of the URI's file name
	 */
	public String generateItemPath(String uri)
	{
		// For a name like song.mp3 the extension is ".mp3"; a name with no dot, or no last
		// segment, gives no extension. The UUID keeps paths from colliding.
		String name = Uri.parse(uri).getLastPathSegment();
		int dot = (name != null ? name.lastIndexOf('.') : -1);
		String extension = (dot >= 0 ? name.substring(dot) : "");
		return new File(cacheDirectory, UUID.randomUUID() + extension).getAbsolutePath();
	}

	public String getCacheDirectory()
	{
		return cacheDirectory;
	}

	/**
	 * Puts the other map's entries over this one's
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		// The other map's entries are copied under its lock, then put under this one's. The two
		// locks are never held together, so two maps merging into each other cannot deadlock.
		ArrayList<Map.Entry<String, CacheItem>> entries;
		synchronized (other)
		{
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : entries)
			{
				// The same CacheItem objects end up in both maps; they are not copied.
				items.put(entry.getKey(), entry.getValue());
			}
			dropExcessItems(null);
		}
	}

	public synchronized void write(OutputStream stream) throws IOException
	{
		DataOutputStream out = new DataOutputStream(stream);
		// File layout: the item count, then per item key, path, cached, pinned, progress and
		// status name. read must follow this exact order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeBoolean(item.cached);
			out.writeBoolean(item.pinned);
			out.writeInt(item.progress);
			// Stored by enum name, so renaming a DownloadStatus constant makes older files fail to
			// read.
			out.writeUTF(item.status.name());
		}
		out.flush();
	}

	public synchronized void read(InputStream stream) throws IOException
	{
		DataInputStream in = new DataInputStream(stream);
		// A count of zero or less reads no items. A key already present is replaced.
		for (int count = in.readInt(); count > 0; count--)
		{
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			item.path = in.readUTF();
			item.cached = in.readBoolean();
			item.pinned = in.readBoolean();
			item.progress = in.readInt();
			try
			{
				item.status = CacheItem.DownloadStatus.valueOf(in.readUTF());
			}
			catch (IllegalArgumentException ex)
			{
				throw new IOException("Unknown download status", ex);
			}
			items.put(key, item);
		}
		// A file holding more items than size is trimmed as it loads.
		dropExcessItems(null);
	}

	private CacheItem obtainItem(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
			// The new item is never the one dropped, even if it is unpinned and idle.
			dropExcessItems(key);
		}
		return item;
	}

	/**
	 * Drops least recently used items, other than the one just added, until no more than size
	 * remain or none can go
	 */
	private void dropExcessItems(String addedKey)
	{
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		// The loop also ends when the entries run out, so the map can stay over size when the rest
		// are pinned, queued or downloading.
		while (items.size() > size && iterator.hasNext())
		{
			Map.Entry<String, CacheItem> entry = iterator.next();
			final String key = entry.getKey();
			final CacheItem item = entry.getValue();
			if (key.equals(addedKey) || item.pinned || item.status == CacheItem.DownloadStatus.QUEUED || item.status == CacheItem.DownloadStatus.DOWNLOADING)
			{
				continue;
			}
			// The entry leaves the map at once; its file is deleted later, on FileDeleteTask's own
			// schedule.
			iterator.remove();
			if (item.cached && new File(item.path).exists())
			{
				new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
					@Override
					public void onDeleteResult(boolean success)
					{
						// The field is read when the result arrives, so a listener set after the
						// drop is still told.
						CacheMapListener listener = deleteListener;
						if (listener != null)
						{
							listener.onFileDeleted(key, item.path, success);
						}
					}
				}).execute(item.path);
			}
		}
	}
}
