/*
 * Callback that turns a track-info load result into the activity's displayed state after closing
 * the fetching dialog; name and URL always come from the audio item given at construction, not
 * from the result.
 */
package com.Dorvofen.Allaithpro;

/**
 * Fills the activity's track fields from the loaded info, then stops playback and shows the track
 * info dialog.
 */
final class Audioplayer_1618972933_733bd1ffd2_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1618972933_733bd1ffd2 activity;
    final AudioItem audioItem;

    Audioplayer_1618972933_733bd1ffd2_TrackInfoListener(Audioplayer_1618972933_733bd1ffd2 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.activity.removeDialog(Audioplayer_1618972933_733bd1ffd2.DIALOG_FETCHING);
        Audioplayer_1618972933_733bd1ffd2.clearPreviousState(this.activity);
        this.activity.name = this.audioItem.name;
        // A null result still opens the dialog, with album, artist and year set to empty strings.
        if (trackInfo != null) {
            this.activity.album = trackInfo.album;
            this.activity.artist = trackInfo.artist;
            this.activity.year = trackInfo.year;
        } else {
            this.activity.album = "";
            this.activity.artist = "";
            this.activity.year = "";
        }
        // Lyrics are always cleared; the result never supplies them here.
        this.activity.lyrics = "";
        this.activity.url = this.audioItem.url;
        Audioplayer_1618972933_733bd1ffd2.updateDisplay(this.activity);
        this.activity.hasTrackInfo = true;
        // Playback stops only after the display is updated and hasTrackInfo is set.
        Audioplayer_1618972933_733bd1ffd2.stopPlayback(this.activity);
        this.activity.showDialog(Audioplayer_1618972933_733bd1ffd2.DIALOG_TRACK_INFO);
    }
}
