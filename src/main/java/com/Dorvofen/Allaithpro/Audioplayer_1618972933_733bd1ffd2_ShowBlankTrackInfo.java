/*
 * Runnable that shows the track info dialog for an item with no fetched details: only name and URL
 * come from the item, and album, artist, year and lyrics are blanked.
 */
package com.Dorvofen.Allaithpro;

final class Audioplayer_1618972933_733bd1ffd2_ShowBlankTrackInfo implements Runnable {
    final Audioplayer_1618972933_733bd1ffd2 activity;
    final AudioItem audioItem;

    Audioplayer_1618972933_733bd1ffd2_ShowBlankTrackInfo(Audioplayer_1618972933_733bd1ffd2 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audioplayer_1618972933_733bd1ffd2.DIALOG_FETCHING);
        Audioplayer_1618972933_733bd1ffd2.clearPreviousState(this.activity);
        // Unlike the track-info listener, playback is stopped before the fields are set and the
        // display is refreshed.
        Audioplayer_1618972933_733bd1ffd2.stopPlayback(this.activity);
        this.activity.name = this.audioItem.name;
        this.activity.album = "";
        this.activity.artist = "";
        this.activity.year = "";
        this.activity.lyrics = "";
        this.activity.url = this.audioItem.url;
        Audioplayer_1618972933_733bd1ffd2.updateDisplay(this.activity);
        // Set only after the display has been refreshed.
        this.activity.hasTrackInfo = true;
        this.activity.showDialog(Audioplayer_1618972933_733bd1ffd2.DIALOG_TRACK_INFO);
    }
}
