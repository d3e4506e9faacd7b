/*
 * Its per-key methods match AudioCacheMap's item getters and setters by name and types.
 * StatusListener has the shape AudioCacheMap calls when setItemStatus changes an item's status.
 * download, cancelDownload and deleteCachedItem take the item's URI.
 */
package com.Dorvofen.Allaithpro;

/**
 * What a bound client may ask of the audio cache (AudioCacheService).
 */
public interface CacheObserver {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.DownloadStatus status);
	}

	String getCacheDirectory();

	boolean hasItem(String key);

	CacheItem getCacheItem(String key);

	boolean isItemCached(String key);

	String getItemPath(String key);

	String getItemTempPath(String key);

	void setItemProgress(String key, int priority);

	void setItemProgressStatus(String key, int priority, CacheItem.DownloadStatus status);

	void setItemStatus(String key, CacheItem.DownloadStatus status);

	void setItemPinned(String key, boolean pinned);

	boolean download(String fromUri);

	void cancelDownload(String fromUri);

	boolean deleteCachedItem(String key);
}
