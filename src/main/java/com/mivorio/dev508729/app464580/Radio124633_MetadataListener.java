/*
 * Fills a Radio124633 activity's track-info fields once metadata for one audio item arrives, then
 * removes dialog 3 and shows dialog 2. The metadata supplies only artist, album and year.
 */
package com.mivorio.dev508729.app464580;

final class Radio124633_MetadataListener implements MetadataCallback {

    final Radio124633 radio;
    final AudioItem item;

    Radio124633_MetadataListener(final Radio124633 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        // The title and description always come from the item, not from the received metadata.
        this.radio.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The Shoutcast text is cleared on this path whether or not metadata came back.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoView();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
