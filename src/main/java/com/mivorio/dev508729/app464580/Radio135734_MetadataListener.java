/*
 * Shows track info for one audio item on a Radio135734 activity after its metadata arrives, and
 * shows dialog 2 in place of dialog 3. The title and description come from the stored item in both
 * branches. Artist, album and year come from the metadata, or are blanked when it is null.
 */
package com.mivorio.dev508729.app464580;

final class Radio135734_MetadataListener implements MetadataCallback {
    private final /* synthetic */ Radio135734 activity;
    private final /* synthetic */ AudioItem audioItem;

    Radio135734_MetadataListener(Radio135734 radio135734, AudioItem audioItem) {
        this.activity = radio135734;
        this.audioItem = audioItem;
    }

    @Override
	public final void onMetadata(TrackMetadata trackMetadata) {
        // Dialog 3 is taken down first, and resetTrackInfo runs before any of the item's values
        // are written.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = audioItem.title;
        if (trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        }
        else {
            // no metadata available for this track
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared so no stream text from an earlier item remains.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.updateTrackInfoView();
        activity.showingTrackInfo = true;
        // prepareTrackInfoDialog runs after the view update and the showingTrackInfo flag, and
        // dialog 2 is shown last.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

}
