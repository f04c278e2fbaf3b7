package com.mivorio.dev508729.app464580;

final class Radio124633$17 implements Runnable {

    final Radio124633 this$0;
    final AudioItem val$item;

    Radio124633$17(final Radio124633 radio, final AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio124633.access$4600(this.this$0);
        Radio124633.access$4900(this.this$0);
        // This is the fallback when the metadata could not be read. Only the title and URL are
        // known, and the other fields are blanked.
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackUrl = this.val$item.uri;
        Radio124633.access$4300(this.this$0);
        this.this$0.trackInfoAvailable = true;
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
