/*
 * Robolectric tests for AudioCacheService, driven by intents delivered through the test Phone
 * helper. They cover downloading a local file URI into the cache and refusing cached, empty or
 * offline requests. They also cover cancelling, deleting, saving and reloading cache files,
 * merging another saved cache, and sending a finished download to the cache file that asked for
 * it. The rest cover evicting unpinned items when the cache is full and passing downloader errors
 * on. Each test starts from a service switched to the cache file "cache" with earlier broadcasts
 * cleared, and checks recorded broadcasts, notifications, item paths and the saved file.
 */
package com.Dorvofen.Allaithpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Action and broadcast names are PREFIX plus a kind and a name, for example PREFIX +
	 * "action.DOWNLOAD".
	 */
	private static final String PREFIX = "com.Dorvofen.Allaithpro.AudioCache.";
	private static final String FROM_URI = "com.Dorvofen.Allaithpro.extra.FROM_URI";

	private Phone phone;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception
	{
		// The Phone is given the broadcast actions to record, and tests read them back through
		// phone.broadcasts and phone.actions().
		phone = new Phone(PREFIX + "broadcast.STATUS_CHANGE", PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.ALREADY_IN_CACHE",
				PREFIX + "broadcast.DELETED", PREFIX + "broadcast.SAVED", PREFIX + "broadcast.LOADED", PREFIX + "broadcast.ERROR");
		cache = phone.service(AudioCacheService.class);
		// Switching to "cache" and running pending work means each test begins with that file
		// loaded. Clearing the broadcasts drops those sent during setup.
		cache.switchToFile("cache");
		phone.run();
		phone.broadcasts.clear();
	}

	/**
	 * Writes a file of size zero-valued bytes into the app's files directory and returns its file:
	 * URI, which the tests use as a download source.
	 */
	private String sourceFile(String name, int size) throws Exception
	{
		File file = new File(phone.app.getFilesDir(), name);
		try (OutputStream out = new FileOutputStream(file))
		{
			out.write(new byte[size]);
		}
		return file.toURI().toString();
	}

	/**
	 * FROM_URI carries the source. send only delivers the intent, while download also runs the
	 * queued work so the transfer completes.
	 */
	private void send(String action, String uri) throws Exception
	{
		phone.deliver(new Intent(PREFIX + "action." + action, null, phone.app, AudioCacheService.class).putExtra(FROM_URI, uri));
	}

	private void download(String uri) throws Exception
	{
		send("DOWNLOAD", uri);
		phone.run();
	}

	private int notifications()
	{
		return shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	/**
	 * Collects, in broadcast order, the STATUS extra of each STATUS_CHANGE broadcast whose FILE
	 * extra is this URI.
	 */
	private List<String> statusesOf(String uri)
	{
		List<String> statuses = new ArrayList<>();
		for (Intent intent : phone.broadcasts)
		{
			if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra("com.Dorvofen.Allaithpro.extra.FILE")))
			{
				statuses.add(intent.getStringExtra("com.Dorvofen.Allaithpro.extra.STATUS"));
			}
		}
		return statuses;
	}

	/**
	 * Reads a cache file with a fresh map, so assertions see what was written to disk rather than
	 * the service's memory.
	 */
	private AudioCacheMap savedCache(String fileName) throws Exception
	{
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.read(phone.app.openFileInput(fileName));
		return saved;
	}

	@Test
	public void downloadCachesTheFileSavesTheCacheAndAutoplays() throws Exception
	{
		String uri = sourceFile("song.mp3", 40000);
		PendingIntent autoplay = PendingIntent.getBroadcast(phone.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		phone.deliver(new Intent(PREFIX + "action.DOWNLOAD", null, phone.app, AudioCacheService.class).putExtra(FROM_URI, uri)
				.putExtra("com.Dorvofen.Allaithpro.extra.AUTOPLAY", true).putExtra("com.Dorvofen.Allaithpro.extra.AUTOPLAY_INTENT", autoplay));
		// One notification shows while the download is pending, and the count is back to 0 once it
		// has finished.
		assertEquals(1, notifications());
		phone.run();

		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(uri));
		assertTrue(cache.isItemCached(uri));
		File file = new File(cache.getItemPath(uri));
		assertTrue(file.getName().endsWith(".mp3"));
		assertEquals(40000, file.length());
		assertEquals(0, notifications());
		assertTrue(phone.actions().contains("SAVED"));
		assertTrue(savedCache("cache").isItemCached(uri));
		// The autoplay PendingIntent fires as a broadcast once the file is cached.
		assertEquals("test.AUTOPLAY", shadowOf(phone.app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void aCachedOrRefusedDownloadStartsNothingAndLeavesNoNotification() throws Exception
	{
		String uri = sourceFile("song.mp3", 100);
		download(uri);
		phone.broadcasts.clear();

		// Three refusals in turn: the URI is already cached, the URI is empty, and there is no
		// active network. None of them starts a service or leaves a notification.
		send("DOWNLOAD", uri);
		assertTrue(phone.actions().contains("ALREADY_IN_CACHE"));
		send("DOWNLOAD", "");
		ConnectivityManager connectivity = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		send("DOWNLOAD", sourceFile("other.mp3", 100));
		assertNull(shadowOf(phone.app).getNextStartedService());
		assertEquals(0, notifications());
	}

	@Test
	public void cancelDownloadStopsAQueuedDownload() throws Exception
	{
		String uri = sourceFile("song.mp3", 100);
		send("DOWNLOAD", uri);
		// Cancelling before phone.run() catches the download while it is still queued, so no file
		// is written.
		cache.cancelDownload(uri);
		phone.run();
		assertEquals(CacheItem.DownloadStatus.CANCELLED, cache.getCacheItem(uri).status);
		assertFalse(new File(cache.getItemPath(uri)).exists());
		assertEquals(0, notifications());
	}

	@Test
	public void deleteRemovesTheFileEvenWithoutNetwork() throws Exception
	{
		String uri = sourceFile("song.mp3", 100);
		download(uri);
		File file = new File(cache.getItemPath(uri));
		ConnectivityManager connectivity = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// The network is turned off first, to show that deleting works without one.
		send("DELETE", uri);
		phone.run();
		assertFalse(file.exists());
		assertFalse(cache.isItemCached(uri));
		// After a delete the item stays in the map with READY status; it is not removed.
		assertEquals(CacheItem.DownloadStatus.READY, cache.getCacheItem(uri).status);
		assertTrue(phone.actions().contains("DELETED"));
	}

	@Test
	public void savedCacheComesBackOnSwitchingAndLoading() throws Exception
	{
		String uri = sourceFile("song.mp3", 100);
		download(uri);
		phone.deliver(new Intent(PREFIX + "action.SAVE_CACHE", null, phone.app, AudioCacheService.class));
		phone.run();
		assertTrue(phone.actions().contains("SAVED"));

		cache.switchToFile("other");
		phone.run();
		assertFalse(cache.hasItem(uri));
		cache.switchToFile("cache");
		phone.run();
		assertTrue(cache.isItemCached(uri));

		// Resets the static registration of "cache" so a second service instance loads it anew.
		// The item and its path must come back unchanged.
		AudioCacheService.registerCache("cache", null);
		AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		restarted.switchToFile("cache");
		phone.run();
		assertTrue(restarted.isItemCached(uri));
		assertEquals(cache.getItemPath(uri), restarted.getItemPath(uri));
	}

	@Test
	public void mergeAndDeleteTakesInTheOtherFilesItemsAndDeletesIt() throws Exception
	{
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setItemPath("http://host/old.mp3", "/music/old.mp3");
		other.setItemCached("http://host/old.mp3", true);
		// The other cache file is written by a plain AudioCacheMap, so the service must read that
		// map's format.
		try (OutputStream out = phone.app.openFileOutput("old", Context.MODE_PRIVATE))
		{
			other.write(out);
		}
		cache.mergeAndDelete("old");
		phone.run();
		assertTrue(cache.isItemCached("http://host/old.mp3"));
		assertEquals("/music/old.mp3", cache.getItemPath("http://host/old.mp3"));
		assertFalse(phone.app.getFileStreamPath("old").exists());
		assertTrue(phone.actions().contains("LOADED"));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsMarkedDownloadedInThatFile() throws Exception
	{
		String uri = sourceFile("song.mp3", 100);
		send("DOWNLOAD", uri);
		// The downloader intent is captured first and delivered only after the service has moved
		// to "other". Its completion therefore belongs to a file that is no longer loaded.
		Intent downloaderIntent = shadowOf(phone.app).getNextStartedService();
		cache.switchToFile("other");
		phone.run();
		phone.deliver(downloaderIntent);
		phone.run();
		// The result lands in the saved "cache" file, not in the current map.
		assertFalse(cache.hasItem(uri));
		assertTrue(savedCache("cache").isItemCached(uri));
		assertEquals(CacheItem.DownloadStatus.DOWNLOADED, savedCache("cache").getItemStatus(uri));
		assertTrue(phone.actions().contains("DOWNLOADED"));
		assertEquals(0, notifications());
	}

	@Test
	public void aFullCacheDropsTheLeastRecentlyUsedUnpinnedItem() throws Exception
	{
		String pinned = sourceFile("pinned.mp3", 100);
		String unpinned = sourceFile("unpinned.mp3", 100);
		download(pinned);
		download(unpinned);
		cache.setItemPinned(pinned, true);
		File unpinnedFile = new File(cache.getItemPath(unpinned));
		// The two downloads plus READY items numbered 2 up to defaultCacheSize make one more than
		// the default size. One item must therefore go: the unpinned download leaves and the
		// pinned one stays.
		for (int i = 2; i <= AudioCacheService.defaultCacheSize(); i++)
		{
			cache.setItemStatus("http://host/" + i, CacheItem.DownloadStatus.READY);
		}
		phone.run();
		assertTrue(cache.isItemCached(pinned));
		assertFalse(cache.hasItem(unpinned));
		assertFalse(unpinnedFile.exists());
		assertTrue(phone.actions().contains("DELETED"));
	}

	@Test
	public void aDownloaderErrorReachesTheAppWithItsMessage() throws Exception
	{
		// The downloader reports this file as text/html and rejects it. The ERROR broadcast's
		// message names that type and the item ends in ERROR.
		String uri = sourceFile("page.html", 100);
		download(uri);
		Intent error = phone.broadcasts.get(phone.actions().indexOf("ERROR"));
		assertTrue(error.getStringExtra("com.Dorvofen.Allaithpro.extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.DownloadStatus.ERROR, cache.getCacheItem(uri).status);
		assertEquals(0, notifications());
	}
}
