/*
 * Runnable that dismisses the fetching dialog, resets the activity, stops playback, fills the
 * activity's info fields from the AudioItem and opens the track info dialog.
 */
package com.Dorvofen.Allaithpro;

final class Audioplayer_1618972932_0ac111562b_ShowBlankTrackInfo implements Runnable {
    
    final AudioItem audioItem;
    final Audioplayer_1618972933_733bd1ffd2 activity;
    
    Audioplayer_1618972932_0ac111562b_ShowBlankTrackInfo(final Audioplayer_1618972933_733bd1ffd2 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        // Fallback that shows the track info dialog with only the item's title and file name, the
        // other fields empty.
        this.activity.removeDialog(Audioplayer_1618972933_733bd1ffd2.DIALOG_FETCHING);
        Audioplayer_1618972933_733bd1ffd2.clearPreviousState(this.activity);
        // Playback is stopped before the fields are set, unlike the loaded-info path, which stops
        // it after updating the display.
        Audioplayer_1618972933_733bd1ffd2.stopPlayback(this.activity);
        this.activity.name = this.audioItem.name;
        this.activity.artist = "";
        this.activity.album = "";
        this.activity.year = "";
        this.activity.lyrics = "";
        this.activity.url = this.audioItem.url;
        Audioplayer_1618972933_733bd1ffd2.updateDisplay(this.activity);
        // Set after updateDisplay, so the flag is already true when showDialog is called.
        this.activity.hasTrackInfo = true;
        this.activity.showDialog(Audioplayer_1618972933_733bd1ffd2.DIALOG_TRACK_INFO);
    }
}
