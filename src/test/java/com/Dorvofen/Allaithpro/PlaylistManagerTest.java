/*
 * Tests the playlist manager services and AudioService through Phone: each test builds intents
 * from a manager's action prefix, delivers them as Android would, and checks the status stored in
 * shared preferences, the loaded playlist and the order of local broadcasts Phone recorded. setUp
 * registers the five broadcast names under all three prefixes, since Phone records only registered
 * actions, and clears the loaded playlist in the manager and in AudioService so none carries over
 * between tests. playedAfterTheFirstSampleTrack shows AudioService got an expanded playlist by
 * seeing which URL plays after the first track ends.
 */
package com.Dorvofen.Allaithpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Full actions are prefix plus "action." or "broadcast." plus a name, as intent and setUp
	 * build them; each manager class uses its own prefix.
	 */
	private static final String PREFIX = "com.Dorvofen.Allaithpro.Audioplayer_1618972933_733bd1ffd2.PlaylistManager.";
	private static final String OTHER_PREFIX_30 = "com.Dorvofen.Allaithpro.Audioplayer_1618972930_b81b204d00.PlaylistManager.";
	private static final String OTHER_PREFIX_32 = "com.Dorvofen.Allaithpro.Audioplayer_1618972932_0ac111562b.PlaylistManager.";
	private static final List<String> SAMPLE_TITLES = List.of("Morning", "River", "Evening");
	/**
	 * The second sample track's URL, as listed in the playlist_files resource.
	 */
	private static final String RIVER = "https://example.com/audio/river.mp3";

	private Phone phone;

	@Before
	public void setUp() throws Exception
	{
		List<String> actions = new ArrayList<>();
		for (String prefix : List.of(PREFIX, OTHER_PREFIX_30, OTHER_PREFIX_32))
		{
			for (String broadcast : List.of("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"))
			{
				actions.add(prefix + "broadcast." + broadcast);
			}
		}
		phone = new Phone(actions.toArray(new String[0]));
		Audioplayer_1618972933_733bd1ffd2_PlaylistManager.setLoadedPlaylist(null);
		AudioService.onPlaylistLoaded(null);
	}

	private Intent intent(String prefix, Class<?> manager, String action, String fileName)
	{
		// fileName may be null, as for CANCEL; naming the manager class makes the intent explicit,
		// so Phone finds the service from its component.
		return new Intent(prefix + "action." + action, null, phone.app, manager).putExtra(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.EXTRA_FILENAME, fileName);
	}

	private Intent expandAndSave(String prefix, Class<?> manager, String fileName)
	{
		// Four resource array ids for file URLs, titles, descriptions and track types, plus a flag
		// to save the result under fileName after expanding.
		return intent(prefix, manager, "EXPAND", fileName)
				.putExtra(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	private static Playlist header()
	{
		// The artist and lastModified set here are checked after expanding, saving and loading, to
		// show header fields survive each step.
		Playlist header = new Playlist("sample", "Sample");
		header.artist = "Various";
		header.lastModified = 1234L;
		return header;
	}

	private static List<String> titles(Playlist playlist)
	{
		List<String> titles = new ArrayList<>();
		for (AudioItem track : playlist.tracks)
		{
			titles.add(track.name);
		}
		return titles;
	}

	/** Plays the first sample track through AudioService and ends it: gives what plays next, if anything */
	private DataSource playedAfterTheFirstSampleTrack() throws Exception
	{
		// Registers a 1000 ms duration for every sample URL so whichever track follows can be
		// prepared, plays the first URL and fires its completion listener; idle lets AudioService
		// react, and a second player means it moved on, giving null if it did not.
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		String[] urls = phone.app.getResources().getStringArray(R.array.playlist_files);
		for (String url : urls)
		{
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		phone.deliver(new Intent(AudioService.ACTION_PLAY, null, phone.app, AudioService.class).putExtra(AudioService.EXTRA_URL, urls[0]));
		players.get(0).invokeCompletionListener();
		phone.idle();
		return players.size() > 1 ? players.get(1).getDataSource() : null;
	}

	private PlaylistStatus status()
	{
		return Audioplayer_1618972933_733bd1ffd2_PlaylistManager.readStatus(phone.app);
	}

	private void expandSampleInto(String fileName) throws Exception
	{
		// The header becomes the loaded playlist first, so the expansion has a header to build on;
		// its artist is expected in the result.
		Audioplayer_1618972933_733bd1ffd2_PlaylistManager.setLoadedPlaylist(header());
		phone.deliver(expandAndSave(PREFIX, Audioplayer_1618972933_733bd1ffd2_PlaylistManager.class, fileName));
	}

	/**
	 * maxAgeMillisecs decides between FRESH and STALE, as
	 * loadReportsAFreshStaleMissingOrUnnamedFile shows.
	 */
	private void load(String fileName, long maxAgeMillisecs) throws Exception
	{
		phone.deliver(intent(PREFIX, Audioplayer_1618972933_733bd1ffd2_PlaylistManager.class, "LOAD", fileName)
				.putExtra(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs));
	}

	@Test
	public void expandBuildsThePlaylistFromTheResourcesAndSavesIt() throws Exception
	{
		expandSampleInto("sample");
		// Expand then save, in that order, and nothing else.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), phone.actions());
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = Audioplayer_1618972933_733bd1ffd2_PlaylistManager.getLoadedPlaylist();
		assertEquals(SAMPLE_TITLES, titles(expanded));
		assertEquals(RIVER, expanded.tracks.get(1).url);
		assertEquals("Various", expanded.artist);
		assertTrue(phone.app.getFileStreamPath("sample").exists());
		// After the first sample track ends the second one, RIVER, plays, so the expanded playlist
		// reached AudioService.
		assertEquals(DataSource.toDataSource(RIVER), playedAfterTheFirstSampleTrack());
	}

	@Test
	public void loadReportsAFreshStaleMissingOrUnnamedFile() throws Exception
	{
		expandSampleInto("sample");
		// Clearing the playlist makes each load read the file, and clearing the broadcasts leaves
		// only those of the loads for the checks below.
		Audioplayer_1618972933_733bd1ffd2_PlaylistManager.setLoadedPlaylist(null);
		phone.broadcasts.clear();

		// A max age of 0 reads as FRESH however old the file is, while 1 ms after the 5 ms sleep
		// gives STALE, so 0 does not act as a zero limit.
		load("sample", 0);
		assertEquals(PlaylistStatus.FRESH, status());
		// The PLAYLIST_LOADED broadcast carries the loaded playlist's id; header() and the file
		// name both use "sample" here.
		assertEquals("sample", phone.broadcasts.get(0).getStringExtra(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.EXTRA_PLAYLIST_ID));
		assertEquals(SAMPLE_TITLES, titles(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.getLoadedPlaylist()));

		Thread.sleep(5);
		load("sample", 1);
		assertEquals(PlaylistStatus.STALE, status());
		load("absent", 0);
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		// A stale file and a missing one both broadcast PLAYLIST_NOT_LOADED, while an empty name
		// gives ERROR_LOADING with an ERROR broadcast.
		load("", 0);
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), phone.actions());
	}

	@Test
	public void saveWritesTheCurrentPlaylistAndRefusesWhatIsMissing() throws Exception
	{
		Audioplayer_1618972933_733bd1ffd2_PlaylistManager.setLoadedPlaylist(header());
		phone.deliver(intent(PREFIX, Audioplayer_1618972933_733bd1ffd2_PlaylistManager.class, "SAVE", "saved"));
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(phone.app.getFileStreamPath("saved").exists());

		// An empty file name and a missing current playlist each end in ERROR_SAVING with an ERROR
		// broadcast, and the second writes no file.
		phone.deliver(intent(PREFIX, Audioplayer_1618972933_733bd1ffd2_PlaylistManager.class, "SAVE", ""));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		Audioplayer_1618972933_733bd1ffd2_PlaylistManager.setLoadedPlaylist(null);
		phone.deliver(intent(PREFIX, Audioplayer_1618972933_733bd1ffd2_PlaylistManager.class, "SAVE", "other"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertFalse(phone.app.getFileStreamPath("other").exists());
		assertEquals(List.of("PLAYLIST_SAVED", "ERROR", "ERROR"), phone.actions());
	}

	@Test
	public void cancelStopsALoadOrAnExpansion() throws Exception
	{
		expandSampleInto("sample");
		Intent cancel = intent(PREFIX, Audioplayer_1618972933_733bd1ffd2_PlaylistManager.class, "CANCEL", null);

		Audioplayer_1618972933_733bd1ffd2_PlaylistManager loading = Robolectric.buildService(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.class).create().get();
		// The cancel reaches onStartCommand before onHandleIntent, the order Phone.run keeps, so
		// the load that follows sees it.
		loading.onStartCommand(cancel, 0, 1);
		loading.onHandleIntent(intent(PREFIX, Audioplayer_1618972933_733bd1ffd2_PlaylistManager.class, "LOAD", "sample"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

		// This subclass cancels once expansion starts reading resource arrays, so the cancel lands
		// mid-expansion and the status ends CANCELLED_EXPANDING.
		CancelledWhileExpanding expanding = Robolectric.buildService(CancelledWhileExpanding.class).create().get();
		expanding.onHandleIntent(expandAndSave(PREFIX, Audioplayer_1618972933_733bd1ffd2_PlaylistManager.class, "sample"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}

	/** A manager that gets a CANCEL while its expansion reads the track lists */
	public static class CancelledWhileExpanding extends Audioplayer_1618972933_733bd1ffd2_PlaylistManager {
		/**
		 * Wraps the real resources with the same assets, metrics and configuration, so lookups
		 * other than getStringArray behave as before.
		 */
		@Override
		public Resources getResources()
		{
			final Resources resources = super.getResources();
			return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
				@Override
				public String[] getStringArray(int id)
				{
					// Each array read first sends a CANCEL to this same service, as a second start
					// would arrive during onHandleIntent, then returns the real array.
					onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
					return resources.getStringArray(id);
				}
			};
		}
	}

	@Test
	public void statusQueriesReadTheStoredStatus()
	{
		// With no stored status the read gives UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status());
		// The raw STATUS value EXPANDING counts as expanding, loading and saving at once, while
		// LOADING counts only as loading.
		phone.app.getSharedPreferences(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
		assertTrue(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.isExpanding(phone.app));
		assertTrue(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.isLoading(phone.app));
		assertTrue(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.isSaving(phone.app));
		phone.app.getSharedPreferences(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
		assertTrue(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.isLoading(phone.app));
		assertFalse(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.isSaving(phone.app));
		assertFalse(Audioplayer_1618972933_733bd1ffd2_PlaylistManager.isExpanding(phone.app));
	}

	@Test
	public void theFirstManagerExpandsSavesAndLoadsThePlaylist() throws Exception
	{
		// The older managers take the same expand intent under their own prefix, but receive the
		// header through setCurrentPlaylist and build their load intent with createLoadIntent.
		Audioplayer_1618972930_b81b204d00_PlaylistManager.setCurrentPlaylist(header());
		phone.deliver(expandAndSave(OTHER_PREFIX_30, Audioplayer_1618972930_b81b204d00_PlaylistManager.class, "first"));
		assertEquals(DataSource.toDataSource(RIVER), playedAfterTheFirstSampleTrack());
		Audioplayer_1618972930_b81b204d00_PlaylistManager.setCurrentPlaylist(null);
		phone.deliver(Audioplayer_1618972930_b81b204d00_PlaylistManager.createLoadIntent(phone.app, "first"));
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), phone.actions());
		Playlist loaded = Audioplayer_1618972930_b81b204d00_PlaylistManager.getCurrentPlaylist();
		assertEquals(SAMPLE_TITLES, titles(loaded));
		assertEquals("Various", loaded.artist);
		// lastModified 1234 from header() survives the save and load.
		assertEquals(1234L, loaded.lastModified);
	}

	@Test
	public void theSecondManagerExpandsSavesAndLoadsThePlaylist() throws Exception
	{
		Audioplayer_1618972932_0ac111562b_PlaylistManager.setCurrentPlaylist(header());
		phone.deliver(expandAndSave(OTHER_PREFIX_32, Audioplayer_1618972932_0ac111562b_PlaylistManager.class, "second"));
		assertEquals(DataSource.toDataSource(RIVER), playedAfterTheFirstSampleTrack());
		Audioplayer_1618972932_0ac111562b_PlaylistManager.setCurrentPlaylist(null);
		phone.deliver(Audioplayer_1618972932_0ac111562b_PlaylistManager.createLoadIntent(phone.app, "second"));
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), phone.actions());
		Playlist loaded = Audioplayer_1618972932_0ac111562b_PlaylistManager.getCurrentPlaylist();
		assertEquals(SAMPLE_TITLES, titles(loaded));
		// The title "Sample" from header() survives the save and load.
		assertEquals("Sample", loaded.title);
		assertEquals("Various", loaded.artist);
	}
}
