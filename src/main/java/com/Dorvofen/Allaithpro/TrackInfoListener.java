package com.Dorvofen.Allaithpro;

/**
 * Told the track info read from a fetched file.
 */
public interface TrackInfoListener {
	/**
	 * trackInfo may be null; the activity's listener then blanks album, artist and year.
	 */
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
