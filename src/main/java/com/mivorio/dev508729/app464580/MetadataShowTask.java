/*
 * Metadata callback that closes the progress dialog and shows the track info dialog. The title and
 * description come from the audio item, and artist, album and year come from the metadata result
 * when there is one. The event is logged with a MediaMetadata label.
 */
package com.mivorio.dev508729.app464580;

final class MetadataShowTask implements MetadataCallback {
    final Radio135733 radio;
    final AudioItem item;

    MetadataShowTask(final Radio135733 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // Dismiss the progress dialog
        radio.removeDialog(3);

        radio.resetTrackInfo();

        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog; the three metadata fields become empty strings
        // rather than null.
        if (trackMetadata != null) {
            radio.trackInfoArtist = trackMetadata.artist;
            radio.trackInfoAlbum = trackMetadata.album;
            radio.trackInfoYear = trackMetadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;


        radio.updateTrackInfoView();

        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        // Show the track info dialog
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
