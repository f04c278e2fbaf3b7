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
        Radio124633.access$2800(this.this$0, this.val$item, result);
    }

    @Override
    public final void onError(final String errMsg, final int code) {
        // Only codes -1 and -3 keep the message. Every other error code is ignored here.
        switch (code) {
            case -1:
            case -3:
                this.this$0.streamErrorMessage = errMsg;
                break;
        }
    }
}
