/*
 * Runnable that fills the radio's track info from the item alone. Title and description come from
 * the item, and artist, album, year and shoutcast are set empty. It then refreshes the views,
 * marks track info as showing, swaps dialog 3 for dialog 2 and logs the event.
 */
package com.mivorio.dev508729.app464580;

final class FallbackTrackInfoTask implements Runnable {

    FallbackTrackInfoTask(Radio140973 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final Radio140973 radio;
    final AudioItem item;

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.updatePlayerState();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.logEvent( "Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
