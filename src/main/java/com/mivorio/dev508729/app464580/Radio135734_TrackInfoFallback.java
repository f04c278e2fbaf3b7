/*
 * Shows track info for one audio item on Radio135734 when its metadata could not be read, using
 * only the item's title and description. Dialog 3 is removed and dialog 2 is shown.
 */
package com.mivorio.dev508729.app464580;

final class Radio135734_TrackInfoFallback implements Runnable {
    private final /* synthetic */ Radio135734 activity;
    private final /* synthetic */ AudioItem audioItem;

    Radio135734_TrackInfoFallback(Radio135734 radio135734, AudioItem audioItem) {
        this.activity = radio135734;
        this.audioItem = audioItem;
    }

    @Override
	public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = audioItem.title;
        // Artist, album, year and the Shoutcast text are set to empty strings, so no earlier
        // track's values stay in dialog 2.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.updateTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
