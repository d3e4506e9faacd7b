/*
 * Checks AudioService's playlist playback against Robolectric's ShadowMediaPlayer. A PLAY intent
 * starts the given URL, the end of a track moves on to the playlist's next track in a new player,
 * and STOP ends the current player.
 */
package com.Dorvofen.Allaithpro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	@Test
	public void playsStopsAndGoesOnWithTheNextTrackOfThePlaylist() throws Exception
	{
		Phone phone = new Phone();
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The create listener collects the shadow of each MediaPlayer in creation order, so
		// players.get(1) is the player for the second track.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Playlist playlist = new Playlist("p", "P");
		for (String name : List.of("one", "two"))
		{
			String url = "http://host/" + name + ".mp3";
			playlist.tracks.add(new AudioItem(name, url, "", "audio/mpeg"));
			// ShadowMediaPlayer needs media info registered for a data source before it can play
			// it; each track here gets a duration of 1000 ms.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		// The playlist is handed to the service statically before any intent arrives, so the
		// service can find the track after "one".
		AudioService.onPlaylistLoaded(playlist);

		phone.deliver(new Intent(AudioService.ACTION_PLAY, null, phone.app, AudioService.class).putExtra(AudioService.EXTRA_URL, "http://host/one.mp3"));
		assertEquals(DataSource.toDataSource("http://host/one.mp3"), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		// Completion is simulated, and phone.idle() lets the service react before the checks.
		players.get(0).invokeCompletionListener();
		phone.idle();
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertEquals(DataSource.toDataSource("http://host/two.mp3"), players.get(1).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

		phone.deliver(new Intent(AudioService.ACTION_STOP, null, phone.app, AudioService.class));
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
	}
}
