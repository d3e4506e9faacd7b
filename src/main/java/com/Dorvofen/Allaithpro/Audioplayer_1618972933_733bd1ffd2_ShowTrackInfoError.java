package com.Dorvofen.Allaithpro;

import android.widget.Toast;

/**
 * Failure path: it only closes the fetching dialog and shows a toast, and leaves the activity's
 * track fields unchanged.
 */
final class Audioplayer_1618972933_733bd1ffd2_ShowTrackInfoError implements Runnable {
    final Audioplayer_1618972933_733bd1ffd2 activity;

    Audioplayer_1618972933_733bd1ffd2_ShowTrackInfoError(Audioplayer_1618972933_733bd1ffd2 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removing the dialog, rather than dismissing it, drops it, so the next showDialog builds
        // it anew.
        this.activity.removeDialog(Audioplayer_1618972933_733bd1ffd2.DIALOG_FETCHING);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
