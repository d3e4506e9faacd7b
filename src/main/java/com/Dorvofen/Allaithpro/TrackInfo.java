/*
 * Reads a media file's artist, album and year through MediaMetadataRetriever and returns them as
 * an immutable value, with absent fields given as empty strings.
 */
package com.Dorvofen.Allaithpro;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's artist, album and year, as its file carries them.
 */
public class TrackInfo {
	public final String artist;
	public final String album;
	public final String year;

	private TrackInfo(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * @return the file's track info, or null when it has none
	 */
	static TrackInfo read(String path)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(path);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// Returns null only when all three keys are absent. If any one is present a TrackInfo
			// is made; for example, a year alone gives an artist and an album of "".
			if (artist == null && album == null && year == null)
			{
				return null;
			}
			return new TrackInfo(artist != null ? artist : "", album != null ? album : "", year != null ? year : "");
		}
		catch (RuntimeException ex)
		{
			// setDataSource throws IllegalArgumentException for a path it cannot use, and this
			// catch turns that into null.
			return null;
		}
		finally
		{
			try
			{
				// Released in finally so the retriever is freed on every path. The IOException
				// that release declares is ignored.
				retriever.release();
			}
			catch (IOException ex)
			{
			}
		}
	}
}
