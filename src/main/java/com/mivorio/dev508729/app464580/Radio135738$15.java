package com.mivorio.dev508729.app464580;

final class Radio135738$15 implements ShoutcastFetchTask.Listener {
	final Radio135738 this$0;
	final AudioItem val$a;
	
	Radio135738$15(Radio135738 radio, AudioItem item) {
		this$0 = radio;
		val$a = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
		this.this$0.showTrackInfo(this.val$a, info);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -1 and -3 keep the message in lastBadHtml. All other codes are dropped.
		switch (code) {
		default:
			break;
		case -1:
		case -3:
			this.this$0.lastBadHtml = message;
			break;
		}
	}
}
