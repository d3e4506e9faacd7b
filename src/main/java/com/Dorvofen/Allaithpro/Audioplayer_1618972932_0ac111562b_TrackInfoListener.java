/*
 * Receives loaded track info for one AudioItem and shows it in the activity. It closes the
 * fetching dialog and clears the previous state, then takes the name and url from the item and the
 * artist, album and year from the TrackInfo. It then stops playback and opens the track info
 * dialog.
 */
package com.Dorvofen.Allaithpro;

final class Audioplayer_1618972932_0ac111562b_TrackInfoListener implements TrackInfoListener {
    
    final AudioItem audioItem;
    final Audioplayer_1618972933_733bd1ffd2 activity;
    
    Audioplayer_1618972932_0ac111562b_TrackInfoListener(final Audioplayer_1618972933_733bd1ffd2 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // The fetching dialog is dismissed before the track info dialog opens.
        this.activity.removeDialog(Audioplayer_1618972933_733bd1ffd2.DIALOG_FETCHING);
        Audioplayer_1618972933_733bd1ffd2.clearPreviousState(this.activity);
        this.activity.name = this.audioItem.name;
        // A null TrackInfo still opens the dialog, with artist, album and year empty; lyrics are
        // cleared in either case.
        if(trackInfo != null) {
            this.activity.artist = trackInfo.artist;
            this.activity.album = trackInfo.album;
            this.activity.year = trackInfo.year;
        } else {
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.year = "";
        }
        this.activity.lyrics = "";
        this.activity.url = this.audioItem.url;
        Audioplayer_1618972933_733bd1ffd2.updateDisplay(this.activity);
        // hasTrackInfo is set only after every info field has been filled.
        this.activity.hasTrackInfo = true;
        // Playback stops only after the display has been updated and the flag set.
        Audioplayer_1618972933_733bd1ffd2.stopPlayback(this.activity);
        this.activity.showDialog(Audioplayer_1618972933_733bd1ffd2.DIALOG_TRACK_INFO);
    }
}
