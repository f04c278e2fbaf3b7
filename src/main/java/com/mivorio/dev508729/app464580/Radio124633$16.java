package com.mivorio.dev508729.app464580;

final class Radio124633$16 implements MetadataCallback {

    final Radio124633 this$0;
    final AudioItem val$item;

    Radio124633$16(final Radio124633 radio, final AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        Radio124633.access$4600(this.this$0);
        // The title and URL always come from the item, not from the received metadata.
        this.this$0.trackTitle = this.val$item.title;
        if (metadata != null) {
            this.this$0.trackArtist = metadata.artist;
            this.this$0.trackAlbum = metadata.album;
            this.this$0.trackGenre = metadata.genre;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackUrl = this.val$item.uri;
        Radio124633.access$4300(this.this$0);
        this.this$0.trackInfoAvailable = true;
        Radio124633.access$4900(this.this$0);
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
