/*
 * Robolectric tests for AudioCacheMap: eviction when the map goes over capacity, merging one map
 * into another, and writing a map to a stream and reading it back.
 */
package com.Dorvofen.Allaithpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	@Test
	public void aFullMapDropsTheLeastRecentlyUsedItemThatIsNotPinnedOrDownloading() throws Exception
	{
		Phone phone = new Phone();
		final List<String> deleted = new ArrayList<>();
		// Capacity 3 with four keys added forces one eviction. The listener records each deleted
		// key together with its success flag.
		AudioCacheMap map = new AudioCacheMap(3, new AudioCacheMap.CacheMapListener() {
			@Override
			public void onFileDeleted(String key, String path, boolean success)
			{
				deleted.add(key + " " + success);
			}
		});
		File file = new File(phone.app.getFilesDir(), "c.mp3");
		assertTrue(file.createNewFile());
		// By the assertions below, a (downloading) and b (queued) survive. c, the cached item with
		// a real file, is dropped and its file deleted, while d, the newest, stays.
		map.setItemStatus("a", CacheItem.DownloadStatus.DOWNLOADING);
		map.setItemStatus("b", CacheItem.DownloadStatus.QUEUED);
		map.setItemPath("c", file.getPath());
		map.setItemCached("c", true);
		map.setItemPath("d", "");
		// The checks come after phone.idle(), which lets any work the map posted run first.
		phone.idle();

		assertTrue(map.hasItem("a"));
		assertTrue(map.hasItem("b"));
		assertFalse(map.hasItem("c"));
		assertTrue(map.hasItem("d"));
		assertFalse(file.exists());
		assertEquals(List.of("c true"), deleted);
	}

	@Test
	public void mergePutsTheOtherMapsItemsOverThisOnes()
	{
		// At capacity 10 these few items cause no eviction, so no listener is given.
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setItemPath("shared", "/mine");
		map.setItemPath("own", "/own");
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setItemPath("shared", "/theirs");
		other.setItemCached("shared", true);
		// Keys found in both maps take the other map's path and cached flag, and keys found only
		// in this map keep their values.
		map.mergeFrom(other);
		assertEquals("/theirs", map.getItemPath("shared"));
		assertTrue(map.isItemCached("shared"));
		assertEquals("/own", map.getItemPath("own"));
	}

	@Test
	public void aWrittenMapReadsBackItsItems() throws Exception
	{
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setItemPath("http://host/a.mp3", "/music/a.mp3");
		map.setItemCached("http://host/a.mp3", true);
		map.setItemPinned("http://host/a.mp3", true);
		// b has only progress and status set, so the round trip must also keep an uncached item
		// with those two fields.
		map.setItemProgressStatus("http://host/b.mp3", 42, CacheItem.DownloadStatus.CANCELLED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		map.write(out);

		AudioCacheMap read = new AudioCacheMap(10, null);
		read.read(new ByteArrayInputStream(out.toByteArray()));
		CacheItem a = read.getItem("http://host/a.mp3");
		assertEquals("/music/a.mp3", a.path);
		assertTrue(a.cached);
		assertTrue(a.pinned);
		CacheItem b = read.getItem("http://host/b.mp3");
		assertEquals(42, b.progress);
		assertEquals(CacheItem.DownloadStatus.CANCELLED, b.status);
		assertFalse(b.cached);
	}
}
