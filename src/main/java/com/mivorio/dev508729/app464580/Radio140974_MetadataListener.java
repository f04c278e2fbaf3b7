/*
 * Handles the metadata result for one audio item: it closes dialog 3, fills the radio's track-info
 * fields and opens dialog 2. Title and description always come from the item and the Shoutcast
 * field is always cleared. When the metadata is null, the dialog still opens with artist, album
 * and year blank.
 */
package com.mivorio.dev508729.app464580;

final class Radio140974_MetadataListener implements MetadataCallback {
    final Radio140974 radio;
    final AudioItem item;
    Radio140974_MetadataListener(Radio140974 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.hideTrackInfoLoading();
        radio.trackInfoTitle = item.title;

        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // The fields are filled before the view is refreshed and the dialog shown, so both use the
        // new values.
        radio.updateTrackInfoFields();

        radio.showingTrackInfo = true;
        radio.refreshTrackInfoView();

        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
