package com.mivorio.dev508729.app464580;

    /**
     * Passes Shoutcast results for the captured item back to the outer instance.
     */
    final class Radio194605_StreamInfoListener implements ShoutcastFetchTask.Listener {
        Radio194605_StreamInfoListener(Radio194605 radio, AudioItem audioItem) {
            outer = radio;
            item = audioItem;
        }
    
    	@Override
		public final void onInfoReceived(ShoutcastInfo shouatcastInfo) {
    		outer.showTrackInfo(item, shouatcastInfo);
		}
    
    	@Override
		public final void onError(String html, int exceptionCode) {
			// Only codes -1 and -3 keep the stream URL; every other code is ignored.
			switch(exceptionCode) {
			case -1:
			case -3:
				// keep the URL whose status page could not be had
				outer.lastBad7Html = html;
				break;
			}
		}

        final Radio194605 outer;
        final AudioItem item;
    }
