/*
 * Shows the activity's track-info dialog using only the AudioItem's title and description. It
 * empties artist, album, year and Shoutcast, and logs the event with an asset file descriptor
 * error label.
 */
package com.mivorio.dev508729.app464580;

final class TrackInfoFallbackRunnable implements Runnable {
    private final Radio135737 activity;
    private final AudioItem audioItem;

    TrackInfoFallbackRunnable(final Radio135737 Radio135737, final AudioItem audioItem) {
        super();
        activity = Radio135737;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Requests are stopped before the fields are written, but updateTrackInfo still runs only
        // after all of them are set.
        activity.stopTrackInfoRequests();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.updateTrackInfo();
        // showingTrackInfo is set before showDialog(2) is called.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
