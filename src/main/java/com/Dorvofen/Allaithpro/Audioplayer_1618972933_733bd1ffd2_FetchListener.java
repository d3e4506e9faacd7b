/*
 * Passes fetch callbacks to the activity, pairing each result with the audio item captured at
 * construction.
 */
package com.Dorvofen.Allaithpro;

final class Audioplayer_1618972933_733bd1ffd2_FetchListener implements Fetcher.FetchListener {
    final Audioplayer_1618972933_733bd1ffd2 activity;
    final AudioItem audioItem;

    Audioplayer_1618972933_733bd1ffd2_FetchListener(Audioplayer_1618972933_733bd1ffd2 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onFetchComplete(FetchResult fetchResult) {
        Audioplayer_1618972933_733bd1ffd2.handleFetchComplete(this.activity, this.audioItem, fetchResult);
    }

    @Override
    public final void onFetchError(final String message, final int code) {
        // Only codes -3 and -1 record a message; any other error code is ignored, leaving
        // errorMessage unchanged.
        if (code == -3 || code == -1) {
            this.activity.errorMessage = message;
        }
    }
}
