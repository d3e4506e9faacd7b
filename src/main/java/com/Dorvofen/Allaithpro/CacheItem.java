package com.Dorvofen.Allaithpro;

/**
 * One entry of an AudioCacheMap: where the downloaded file of a URI lives and how its download
 * stands.
 */
public class CacheItem {
	public enum DownloadStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public boolean cached;
	/**
	 * Pinned items are kept when a full AudioCacheMap drops its least recently used items.
	 */
	public boolean pinned;
	public int progress;
	public DownloadStatus status = DownloadStatus.READY;

	/**
	 * An item that is in no cache: no path, not cached, READY
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
