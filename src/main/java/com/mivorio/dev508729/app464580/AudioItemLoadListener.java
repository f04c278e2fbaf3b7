/*
 * Passes a Shoutcast fetch result for one item to the radio: info is shown with that item, and
 * HTML from status -1 or -3 errors is stored.
 */
package com.mivorio.dev508729.app464580;

final class AudioItemLoadListener implements ShoutcastFetchTask.Listener {
	final Radio135735 radio;
	final AudioItem item;
	
	AudioItemLoadListener(Radio135735 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfoReceived(ShoutcastInfo item) {
		radio.showTrackInfo(this.item, item);
	}

	@Override
	public final void onError(String html, int status) {
		switch (status) {
		case -3:
		case -1:
			radio.lastBadTrackInfoHtml = html;
			break;
		default:
			break;
		}
	}
}
