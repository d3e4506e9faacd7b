/*
 * Tests the player screen under Robolectric, with Phone running the services it starts: each test
 * builds the activity, acts on the track list through its click listeners, then checks MediaPlayer
 * shadows, the cache service, dialogs and toasts. setUp binds AudioCacheService before any screen
 * exists, so the screen's bind gets its binder and the test can query the same cache.
 * startWithLocalTracks saves a playlist of a local file and a URL that an in-process HTTP server
 * answers 404, so playback, downloads and track info run without the network.
 */
package com.Dorvofen.Allaithpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	/**
	 * Indexes of entries in the long-press menu, passed to clickOnItem; they match only while the
	 * screen builds its menu in this order.
	 */
	private static final int DOWNLOAD = 0;
	private static final int CANCEL_DOWNLOAD = 1;
	private static final int DELETE_DOWNLOAD = 2;
	private static final int TRACK_INFO = 3;

	/**
	 * Shadow of each MediaPlayer made during a test, in order of creation, so players.get(1) is
	 * the player of the second tap.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private Phone phone;
	private AudioCacheService cache;
	private HttpServer server;
	private Audioplayer_1618972933_733bd1ffd2 screen;
	private ListView list;
	private String songUrl;

	@Before
	public void setUp() throws Exception
	{
		phone = new Phone();
		// Bound before the screen starts, so the screen's bind is answered with this cache's
		// binder; tests then ask this same instance what was downloaded.
		cache = phone.bindCacheService();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void tearDown()
	{
		if (server != null)
		{
			server.stop(0);
		}
	}

	private void start() throws Exception
	{
		// setup brings the activity to resumed, and run then carries out every service it started,
		// and what those start, so the list is filled before it is read.
		screen = Robolectric.buildActivity(Audioplayer_1618972933_733bd1ffd2.class).setup().get();
		phone.run();
		list = (ListView) shadowOf(screen).getContentView();
	}

	/** Starts on a saved playlist of a local song and a track that a local server answers 404 */
	private void startWithLocalTracks() throws Exception
	{
		File song = new File(phone.app.getFilesDir(), "song.mp3");
		try (FileOutputStream out = new FileOutputStream(song))
		{
			// The content is 2048 zero bytes; tests that play it register its duration with
			// ShadowMediaPlayer.addMediaInfo first.
			out.write(new byte[2048]);
		}
		songUrl = song.toURI().toString();
		// Port 0 lets the system pick a free port, read back when the second URL is built; every
		// path gets a 404 with no body.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		Playlist playlist = new Playlist("local", "Local");
		playlist.tracks.add(new AudioItem("Song", songUrl, "", "audio/mpeg"));
		playlist.tracks.add(new AudioItem("Missing", "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp3", "", "audio/mpeg"));
		// Written under the screen's own file name before start, so the screen loads these two
		// tracks rather than the sample playlist.
		new Playlist.PlaylistLoader(playlist).writeFile(phone.app, Audioplayer_1618972933_733bd1ffd2.PLAYLIST_FILE_NAME);
		start();
	}

	private List<String> titles()
	{
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			titles.add((String) list.getAdapter().getItem(i));
		}
		return titles;
	}

	/** Long-presses a track and picks an entry of the menu it shows */
	private void longPress(int position, int action)
	{
		// Calls the listener directly with no view and the position as id; the newest dialog is
		// then the menu this press opened.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(action);
	}

	private void tap(int position) throws Exception
	{
		list.performItemClick(null, position, position);
		// run delivers what the tap started, which the player checks after a tap depend on.
		phone.run();
	}

	/** Asks for track info and waits until it shows (Robolectric's removeDialog leaves dialog 3 up) */
	private void showTrackInfo(int position) throws Exception
	{
		longPress(position, TRACK_INFO);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Polls up to 500 rounds of 10 ms, about 5 seconds, idling the main looper each round; it
		// stops once another dialog replaces the progress one or any toast has shown, as for a
		// track that cannot be fetched.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == progress && ShadowToast.shownToastCount() == 0; i++)
		{
			Thread.sleep(10);
			phone.idle();
		}
	}

	private String trackInfoShown()
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void firstStartListsTheSamplePlaylistAndTheNextStartLoadsItFromItsFile() throws Exception
	{
		start();
		System.out.println("Player screen lists: " + titles());
		assertEquals(List.of("Morning", "River", "Evening"), titles());
		assertTrue(screen.getFileStreamPath(Audioplayer_1618972933_733bd1ffd2.PLAYLIST_FILE_NAME).exists());

		// Clearing the loaded playlist makes the second start read the file the first start saved,
		// which the FRESH status confirms.
		Audioplayer_1618972933_733bd1ffd2_PlaylistManager.setLoadedPlaylist(null);
		start();
		assertEquals(List.of("Morning", "River", "Evening"), titles());
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1618972933_733bd1ffd2_PlaylistManager.readStatus(screen));
	}

	@Test
	public void tappingATrackPlaysItAndADownloadedTrackPlaysFromItsFile() throws Exception
	{
		startWithLocalTracks();
		assertEquals(List.of("Song", "Missing"), titles());
		// A 1000 ms duration for the song's URL lets the shadow player prepare and start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(songUrl), new ShadowMediaPlayer.MediaInfo(1000, 0));
		tap(0);
		assertEquals(DataSource.toDataSource(songUrl), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		longPress(0, DOWNLOAD);
		phone.run();
		assertTrue(cache.isItemCached(songUrl));
		String path = cache.getItemPath(songUrl);
		// The second tap must play from the cached file's path, not the original URL, and makes a
		// second player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		tap(0);
		assertEquals(DataSource.toDataSource(path), players.get(1).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
	}

	@Test
	public void longPressDownloadsCancelsAndDeletesADownload() throws Exception
	{
		startWithLocalTracks();
		longPress(0, DOWNLOAD);
		// Delivers just the started download, leaving the cancel and anything the download started
		// to run, which hands any CANCEL to its service first.
		phone.deliver(shadowOf(phone.app).getNextStartedService());
		longPress(0, CANCEL_DOWNLOAD);
		phone.run();
		assertEquals(CacheItem.DownloadStatus.CANCELLED, cache.getCacheItem(songUrl).status);
		assertFalse(cache.isItemCached(songUrl));

		longPress(0, DOWNLOAD);
		phone.run();
		File file = new File(cache.getItemPath(songUrl));
		assertTrue(file.exists());
		longPress(0, DELETE_DOWNLOAD);
		phone.run();
		assertFalse(file.exists());
		assertFalse(cache.isItemCached(songUrl));
	}

	@Test
	public void aFailedDownloadShowsItsErrorInAToast() throws Exception
	{
		startWithLocalTracks();
		longPress(1, DOWNLOAD);
		phone.run();
		// Passing the toast text as the message shows it if the check fails; the 404 comes from
		// the local server.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
	}

	@Test
	public void trackInfoShowsWhatTheFileCarries() throws Exception
	{
		startWithLocalTracks();
		// Metadata is keyed by this path in the cache dir, so the tags show only if the screen
		// fetches the track to that file before reading them.
		String fetched = new File(screen.getCacheDir(), "track_info").getAbsolutePath();
		ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
		ShadowMediaMetadataRetriever.addMetadata(fetched, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		showTrackInfo(0);
		assertEquals(screen.getString(R.string.track_info_text, "Song", "The Band", "First Album", "1999", songUrl), trackInfoShown());
	}

	@Test
	public void trackInfoOfAFileWithoutTagsShowsTitleAndUrl() throws Exception
	{
		startWithLocalTracks();
		showTrackInfo(0);
		// With no metadata registered for the fetched file, artist, album and year come out as
		// empty strings.
		assertEquals(screen.getString(R.string.track_info_text, "Song", "", "", "", songUrl), trackInfoShown());
	}

	@Test
	public void trackInfoOfAMissingTrackSaysItCannotBeGot() throws Exception
	{
		startWithLocalTracks();
		showTrackInfo(1);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// The progress dialog is still the newest, so no info dialog was shown for the 404 track.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}
}
