/*
 * Shows Radio135738 track info with only the audio item's title and description when its metadata
 * could not be read, and blanks artist, album, year and the Shoutcast text.
 */
package com.mivorio.dev508729.app464580;

final class Radio135738_TrackInfoFallback implements Runnable {
	final Radio135738 radio;
	final AudioItem item;
	
	Radio135738_TrackInfoFallback(Radio135738 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.resetTrackInfo(); 
		this.radio.prepareTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// loadTrackInfoText comes after all fields are assigned, and dialog 2 is shown last.
		this.radio.loadTrackInfoText();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
    	Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
