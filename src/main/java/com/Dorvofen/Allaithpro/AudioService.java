/*
 * Keeps at most one MediaPlayer at a time. Each PLAY releases the current player, prepares a new
 * one asynchronously and starts it in onPrepared. The playlist sits in a static volatile field:
 * the two static callbacks may set it from any thread, and onCompletion reads it once. The service
 * is only started, never bound, and START_NOT_STICKY keeps the system from recreating it with a
 * null intent.
 */
package com.Dorvofen.Allaithpro;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * The app's player. PLAY plays a track's URL, or FILE_PATH instead when the track is cached; STOP
 * stops. When a track ends, the next track of the playlist the playlist managers told about
 * plays, if the one that ended is in it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	static final String ACTION_PLAY = "com.Dorvofen.Allaithpro.AudioService.action.PLAY";
	static final String ACTION_STOP = "com.Dorvofen.Allaithpro.AudioService.action.STOP";
	static final String EXTRA_URL = "com.Dorvofen.Allaithpro.extra.URL";
	static final String EXTRA_FILE_PATH = "com.Dorvofen.Allaithpro.extra.FILE_PATH";

	private static volatile Playlist playlist;

	private MediaPlayer player;
	private String currentUrl;

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_PLAY.equals(intent.getAction()))
		{
			play(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_FILE_PATH));
		}
		else if (intent != null && ACTION_STOP.equals(intent.getAction()))
		{
			stop();
		}
		return START_NOT_STICKY;
	}

	private void play(String url, String filePath)
	{
		// Releasing first stops any track still playing, so two players never sound together.
		stop();
		currentUrl = url;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		try
		{
			// A cached file path takes precedence over the URL. currentUrl still holds the URL so
			// that onCompletion can find the track in the playlist.
			player.setDataSource(filePath != null ? filePath : url);
			player.prepareAsync();
		}
		catch (IOException ex)
		{
			Log.w("AudioService", "Unable to play " + url, ex);
			stop();
		}
	}

	private void stop()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		mediaPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		stop();
		Playlist current = playlist;
		if (current != null)
		{
			List<AudioItem> tracks = current.tracks;
			// The bound i + 1 < size means a next track always exists, and the last track is never
			// matched, so playback ends after it. Example: with tracks A, B, C and C ending, i
			// runs only over 0 and 1, no match is found, and nothing plays. A URL listed twice
			// advances from its first match.
			for (int i = 0; i + 1 < tracks.size(); i++)
			{
				if (tracks.get(i).url.equals(currentUrl))
				{
					// The next track is played from its URL with no file path, even when it is
					// cached.
					play(tracks.get(i + 1).url, null);
					return;
				}
			}
		}
	}

	@Override
	public void onDestroy()
	{
		stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null refuses binding, so PLAY and STOP reach the service only through
		// startService.
		return null;
	}
}
