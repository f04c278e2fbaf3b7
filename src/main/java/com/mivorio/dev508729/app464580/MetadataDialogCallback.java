/*
 * Fills the activity's track-info fields from a media metadata result, then closes dialog 3 and
 * opens dialog 2. The title and description always come from the AudioItem given at construction.
 * Artist, album and year come from the metadata when it is present.
 */
package com.mivorio.dev508729.app464580;

final class MetadataDialogCallback implements MetadataCallback {
    private final Radio135737 activity;
    private final AudioItem audioItem;

    MetadataDialogCallback(final Radio135737 Radio135737, final AudioItem audioItem) {
        super();
        activity = Radio135737;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // updateTrackInfo runs only after every field is written, so it sees this result's values.
        // The flag is set and requests are stopped before the dialog opens.
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.stopTrackInfoRequests();
        activity.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
