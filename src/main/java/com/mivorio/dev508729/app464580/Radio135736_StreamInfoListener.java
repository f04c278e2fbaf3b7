/*
 * Passes Shoutcast info for one audio item back to Radio135736. On an error, it keeps the given
 * URL in lastBad7Html.
 */
package com.mivorio.dev508729.app464580;

final class Radio135736_StreamInfoListener implements ShoutcastFetchTask.Listener {
	final Radio135736 radio;
	final AudioItem audioItem;
	Radio135736_StreamInfoListener(Radio135736 thisRadio, AudioItem audioItem) {
		this.radio = thisRadio;
		this.audioItem = audioItem;
	}
    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(audioItem, shoutcastInfo);
    }
    @Override
    public final void onError(String ytUrl, int error) {
    	// Only codes -3 and -1 store the URL; any other code leaves lastBad7Html as it was.
    	switch (error) {
    		case -3:
    		case -1: {
    			radio.lastBad7Html = ytUrl;
    			break;
    		}
    		default:
    			break;
    	}
    }
}
