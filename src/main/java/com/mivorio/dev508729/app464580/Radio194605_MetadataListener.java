/*
 * Callback bound to one Radio194605 and one audio item that, when metadata arrives, fills the
 * outer object's track-info fields, marks track info as showing, swaps dialog 3 for dialog 2 and
 * logs an analytics event.
 */
package com.mivorio.dev508729.app464580;

    final class Radio194605_MetadataListener implements MetadataCallback {
        Radio194605_MetadataListener(Radio194605 radio, AudioItem audioItem) {
            outer = radio;
            item = audioItem;
        }
    
    
    	@Override
		public final void onMetadata(TrackMetadata metadata) {
            outer.removeDialog(3);
            outer.clearPendingTrackItem();
            // Title and description always come from the audio item; only artist, album and year
            // come from the metadata, blanked when it is null, and the shoutcast field is always
            // cleared.
            outer.trackInfoTitle = item.title;
            if (metadata != null) {
                outer.trackInfoArtist = metadata.artist;
                outer.trackInfoAlbum = metadata.album;
                outer.trackInfoYear = metadata.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.resetTrackInfoScroll();
            outer.showingTrackInfo = true;
            outer.releaseTrackInfoTask();
            outer.showDialog(2);
            Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
		}
    
        final Radio194605 outer;
        final AudioItem item;
    }
