/*
 * Fills a Radio135738 activity's track-info fields from one audio item and its received metadata,
 * then removes dialog 3 and shows dialog 2. loadTrackInfoText runs once all fields are set.
 */
package com.mivorio.dev508729.app464580;

final class Radio135738_MetadataListener implements MetadataCallback {
	final Radio135738 radio;
	final AudioItem item;
	
	Radio135738_MetadataListener(Radio135738 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.radio.removeDialog(3);
		this.radio.resetTrackInfo(); 
		this.radio.trackInfoTitle = this.item.title;
		// With null metadata, artist, album and year become empty strings. The Shoutcast text is
		// cleared in either case.
		if (metadata != null) {
			this.radio.trackInfoArtist = metadata.artist;
			this.radio.trackInfoAlbum = metadata.album;
			this.radio.trackInfoYear = metadata.year;
		} 
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.loadTrackInfoText();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
    	Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
