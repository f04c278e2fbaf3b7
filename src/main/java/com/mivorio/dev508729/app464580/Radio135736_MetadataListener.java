/*
 * Fills a Radio135736 activity's track-info fields when metadata for one audio item arrives, then
 * shows dialog 2 in place of dialog 3. The activity's static helpers resetTrackInfo,
 * refreshTrackInfo and prepareTrackInfo each take the activity as their argument.
 */
package com.mivorio.dev508729.app464580;

final class Radio135736_MetadataListener implements MetadataCallback {
	final Radio135736 radio;
	final AudioItem audioItem;
	Radio135736_MetadataListener(Radio135736 thisRadio, AudioItem audioItem) {
		this.radio = thisRadio;
		this.audioItem = audioItem;
	}
	@Override
	public final void onMetadata(TrackMetadata ti) {
		radio.removeDialog(3);
		Radio135736.resetTrackInfo(radio);
		radio.trackInfoTitle = audioItem.title;
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else {
	    	radio.trackInfoArtist = "";
	    	radio.trackInfoAlbum = "";
	    	radio.trackInfoYear = "";
		}
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = audioItem.description;
		Radio135736.refreshTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio135736.prepareTrackInfo(radio);
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
