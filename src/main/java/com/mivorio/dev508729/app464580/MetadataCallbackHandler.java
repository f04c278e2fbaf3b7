/*
 * Receives track metadata and fills the radio's track info from it. Title and description come
 * from the bound item, and artist, album and year come from the metadata. The views are then
 * refreshed, player state is updated, dialog 3 is replaced by dialog 2 and the event is logged.
 */
package com.mivorio.dev508729.app464580;

final class MetadataCallbackHandler implements MetadataCallback {

    MetadataCallbackHandler(Radio140973 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final Radio140973 radio;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // Null metadata still leads to the dialog, with artist, album and year set to empty
        // strings instead of failing.
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.updatePlayerState();
        this.radio.showDialog(2);
        Analytics.logEvent( "Radio", "Show Track Info", "MediaMetadata");
    }
}
