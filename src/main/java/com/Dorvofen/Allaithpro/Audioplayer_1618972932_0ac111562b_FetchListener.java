/*
 * Bridges a Fetcher.FetchListener callback to the activity it was built with: a completed fetch
 * goes, with the stored AudioItem, to the activity's static handleFetchComplete, and an error only
 * records its warning.
 */
package com.Dorvofen.Allaithpro;

final class Audioplayer_1618972932_0ac111562b_FetchListener implements Fetcher.FetchListener {
    
    final AudioItem audioItem;
    final Audioplayer_1618972933_733bd1ffd2 activity;
    
    Audioplayer_1618972932_0ac111562b_FetchListener(final Audioplayer_1618972933_733bd1ffd2 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onFetchComplete(final FetchResult result) {
        Audioplayer_1618972933_733bd1ffd2.handleFetchComplete(this.activity, this.audioItem, result);
    }
    
    @Override
    public final void onFetchError(final String warning, final int resultCode) {
        // Only codes -3 and -1 store the warning; other codes are dropped.
        if(resultCode == -3 || resultCode == -1) {
            this.activity.errorMessage = warning;
        }
    }
}
