package com.mivorio.dev508729.app464580;

final class Radio135738$17 implements Runnable {
	final Radio135738 this$0;
	final AudioItem val$a;
	
	Radio135738$17(Radio135738 radio, AudioItem item) {
		this$0 = radio;
		val$a = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo(); 
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.loadTrackInfoText();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
    	Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
