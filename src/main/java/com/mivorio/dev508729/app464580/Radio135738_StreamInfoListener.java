/*
 * Passes stream info for one audio item to the radio's track display. On errors it stores the
 * message on the radio only for codes -1 and -3 and ignores all other codes.
 */
package com.mivorio.dev508729.app464580;

final class Radio135738_StreamInfoListener implements ShoutcastFetchTask.Listener {
	final Radio135738 radio;
	final AudioItem item;
	
	Radio135738_StreamInfoListener(Radio135738 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
		this.radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String message, int code) {
		switch (code) {
		default:
			break;
		case -1:
		case -3:
			this.radio.lastBadHtml = message;
			break;
		}
	}
}
