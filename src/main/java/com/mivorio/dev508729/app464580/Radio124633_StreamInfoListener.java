package com.mivorio.dev508729.app464580;

final class Radio124633_StreamInfoListener implements ShoutcastFetchTask.Listener {

    final Radio124633 radio;
    final AudioItem item;

    Radio124633_StreamInfoListener(final Radio124633 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(final ShoutcastInfo result) {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String errMsg, final int code) {
        // Only codes -1 and -3 keep the stream URL, so it is not asked again. Every other error
        // code is ignored here.
        switch (code) {
            case -1:
            case -3:
                this.radio.lastBad7Html = errMsg;
                break;
        }
    }
}
