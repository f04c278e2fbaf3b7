/*
 * Fills the radio's track-info fields and shows dialog 2 after dismissing dialog 3. Title and
 * description always come from the item; artist, album and year come from the metadata.
 */
package com.mivorio.dev508729.app464580;

final class MetadataTrackInfoListener implements MetadataCallback {
	final Radio135735 radio;
	final AudioItem item;
	
	MetadataTrackInfoListener(Radio135735 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
	public final void onMetadata(TrackMetadata metadata) {
    	radio.removeDialog(3);

    	radio.prepareTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null metadata result still shows the dialog, with empty strings in place of the
        // missing fields.
        if (metadata != null) {
        	radio.trackInfoArtist = metadata.artist;
        	radio.trackInfoAlbum = metadata.album;
        	radio.trackInfoYear = metadata.year;
        } else {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";        	
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoView();
        radio.showDialog(2);
    	Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");    	
	}
 
}
