package com.Dorvofen.Allaithpro;

final class Audioplayer_1618972932_0ac111562b$18 implements Runnable {
    
    final AudioItem val_audioItem;
    final Audioplayer_1618972932_0ac111562b activity;
    
    Audioplayer_1618972932_0ac111562b$18(final Audioplayer_1618972932_0ac111562b activity, final AudioItem audioItem) {
        this.activity = activity;
        this.val_audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        // Fallback that shows dialog 2 with only the item's title and file name, the other fields
        // empty.
        this.activity.removeDialog(3);
        Audioplayer_1618972932_0ac111562b.access$5300(this.activity);
        Audioplayer_1618972932_0ac111562b.access$5500(this.activity);
        this.activity.infoTitle = this.val_audioItem.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoFileName = this.val_audioItem.fileName;
        Audioplayer_1618972932_0ac111562b.access$5100(this.activity);
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
