package com.mivorio.dev508729.app464580;

final class Radio124633$15 implements ShoutcastFetchTask.Listener {

    final Radio124633 this$0;
    final AudioItem val$item;

    Radio124633$15(final Radio124633 radio, final AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onInfoReceived(final ShoutcastInfo result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(final String errMsg, final int code) {
        // Only codes -1 and -3 keep the stream URL, so it is not asked again. Every other error
        // code is ignored here.
        switch (code) {
            case -1:
            case -3:
                this.this$0.lastBad7Html = errMsg;
                break;
        }
    }
}
