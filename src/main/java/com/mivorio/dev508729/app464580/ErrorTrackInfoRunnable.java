/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and Shoutcast fields blanked. It dismisses dialog 3 first and logs an error-labelled
 * analytics event.
 */
package com.mivorio.dev508729.app464580;

final class ErrorTrackInfoRunnable implements Runnable {
	
	final Radio135735 radio;
	final AudioItem item;
	
	ErrorTrackInfoRunnable(Radio135735 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
        radio.prepareTrackInfo();
        radio.updateTrackInfoView();
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.refreshTrackInfo();
    	radio.showingTrackInfo = true;
        radio.showDialog(2);
    	Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
