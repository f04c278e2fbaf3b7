/*
 * Runnable that shows track info built only from the audio item's title and description, blanking
 * artist, album, year and shoutcast fields, then marks track info as showing, shows dialog 2 and
 * logs an analytics event.
 */
package com.mivorio.dev508729.app464580;

    final class Radio194605_TrackInfoFallback implements Runnable {

        Radio194605_TrackInfoFallback(Radio194605 radio, AudioItem audioItem) {
            outer = radio;
            item = audioItem;
        }

    
        @Override
        public final void run() {
			outer.removeDialog(3);
            outer.clearPendingTrackItem();
			outer.releaseTrackInfoTask();
            // Sets the same fields as Radio194605_MetadataListener does for null metadata, but
            // releaseTrackInfoTask runs before the fields are filled rather than after.
            outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.resetTrackInfoScroll();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
			Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

        final Radio194605 outer;
        final AudioItem item;
    }
