/*
 * Passes a ShoutcastFetchTask's result to the radio: info that arrives is shown for the bound
 * item. For error codes -3 and -1, the text that comes back is stored on the radio, and other
 * codes are ignored.
 */
package com.mivorio.dev508729.app464580;

final class BadHtmlListener implements ShoutcastFetchTask.Listener {

    BadHtmlListener(Radio140973 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final Radio140973 radio;
    final AudioItem item;

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String badHtmlInfo, int retVal) {
        switch (retVal) {
            case -3:
            case -1:
                this.radio.lastBadTrackInfoHtml = badHtmlInfo;
                break;
            default:
                break;
        }
    }
}
