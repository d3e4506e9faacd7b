package com.Dorvofen.Allaithpro;

import android.widget.Toast;

/**
 * Must run on the UI thread, since it removes a dialog and shows a toast.
 */
final class Audioplayer_1618972932_0ac111562b_ShowTrackInfoError implements Runnable {
    
    final Audioplayer_1618972933_733bd1ffd2 activity;
    
    Audioplayer_1618972932_0ac111562b_ShowTrackInfoError(final Audioplayer_1618972933_733bd1ffd2 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Dismisses the fetching dialog and shows a toast; no info dialog is opened.
        this.activity.removeDialog(Audioplayer_1618972933_733bd1ffd2.DIALOG_FETCHING);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
