/*
 * Shows Radio135736 track info from the audio item alone when its metadata could not be read. The
 * title and description are copied, every other field becomes an empty string, and dialog 2
 * replaces dialog 3.
 */
package com.mivorio.dev508729.app464580;

final class Radio135736_TrackInfoFallback implements Runnable {
	final Radio135736 radio;
	final AudioItem audioItem;
	Radio135736_TrackInfoFallback(Radio135736 thisRadio, AudioItem audioItem) {
		this.radio = thisRadio;
		this.audioItem = audioItem;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio135736.resetTrackInfo(radio);
		Radio135736.prepareTrackInfo(radio);
		radio.trackInfoTitle = audioItem.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = audioItem.description;
		// refreshTrackInfo runs only after every field has been set.
		Radio135736.refreshTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		// The label separates this path from the MediaMetadata one in analytics.
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
