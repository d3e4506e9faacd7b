package com.Dorvofen.Allaithpro;

final class Audioplayer_1618972932_0ac111562b$17 implements TrackInfoListener {
    
    final AudioItem val_audioItem;
    final Audioplayer_1618972932_0ac111562b activity;
    
    Audioplayer_1618972932_0ac111562b$17(final Audioplayer_1618972932_0ac111562b activity, final AudioItem audioItem) {
        this.activity = activity;
        this.val_audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 opens with the track details.
        this.activity.removeDialog(3);
        Audioplayer_1618972932_0ac111562b.access$5300(this.activity);
        this.activity.infoTitle = this.val_audioItem.title;
        // With no track info the artist, album and year are set to empty strings rather than left
        // from the last track.
        if(trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoFileName = this.val_audioItem.fileName;
        Audioplayer_1618972932_0ac111562b.access$5100(this.activity);
        // infoReady is set only after every info field has been filled.
        this.activity.infoReady = true;
        Audioplayer_1618972932_0ac111562b.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
