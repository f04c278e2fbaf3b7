/*
 * Shows the track-info dialog with only the item's title and description when no metadata is
 * available, and blanks artist, album, year and Shoutcast. The result matches the null-metadata
 * case of the metadata listener, except for the analytics label.
 */
package com.mivorio.dev508729.app464580;

final class Radio140974_TrackInfoFallback implements Runnable {
    final Radio140974 radio;
    final AudioItem item;
    Radio140974_TrackInfoFallback(Radio140974 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideTrackInfoLoading();
        // Here the view is refreshed before the fields are assigned, the reverse of the order in
        // the metadata listener.
        radio.refreshTrackInfoView();

        radio.trackInfoTitle = item.title;

        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoFields();

        radio.showingTrackInfo = true;

        radio.showDialog(2);
        // The event label marks this fallback path apart from the "MediaMetadata" path.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
