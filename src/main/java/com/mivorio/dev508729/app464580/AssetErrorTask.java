/*
 * Runnable that swaps the progress dialog for the track info dialog, filled only from the audio
 * item's title and description, and logs the event under an asset file descriptor error label.
 */
package com.mivorio.dev508729.app464580;

final class AssetErrorTask implements Runnable {
    final Radio135733 radio;
    final AudioItem item;

    AssetErrorTask(final Radio135733 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dismiss the progress dialog
        radio.removeDialog(3);

        radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();

        radio.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast fields are set to empty strings because on this path
        // only the item's own text is available.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoView();

        radio.showingTrackInfo = true;
        // Show the track info dialog
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
