package com.mivorio.dev508729.app464580;

/** Receives stream info for the selected audio item and remembers
 * URLs that could not be used.
 */
final class Radio135734_StreamInfoListener implements ShoutcastFetchTask.Listener {

    private final /* synthetic */ Radio135734 activity;
    private final /* synthetic */ AudioItem audioItem;

    Radio135734_StreamInfoListener(Radio135734 radio135734, AudioItem audioItem) {
        this.activity = radio135734;
        this.audioItem = audioItem;
    }

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
		// Forwards the info together with the item this fetch was started for.
		this.activity.showTrackInfo(this.audioItem, shoutcastInfo);
	}

	@Override
	public final void onError(String invalidUrl, int errorCode) {
		// Only these two codes record the URL. Every other code is ignored.
		switch(errorCode) {
		case -3:
		case -1:
			// Remember the URL that failed
			activity.lastBadUrl = invalidUrl;
			break;
		default:
			break;
		}
	}
}
