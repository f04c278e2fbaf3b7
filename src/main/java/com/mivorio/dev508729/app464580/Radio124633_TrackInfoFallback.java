package com.mivorio.dev508729.app464580;

final class Radio124633_TrackInfoFallback implements Runnable {

    final Radio124633 radio;
    final AudioItem item;

    Radio124633_TrackInfoFallback(final Radio124633 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.prepareTrackInfoDialog();
        // This is the fallback when the metadata could not be read. Only the title and description
        // are known, and the other fields are blanked.
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoView();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
