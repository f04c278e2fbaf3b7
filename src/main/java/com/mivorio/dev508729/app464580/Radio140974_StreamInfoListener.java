/*
 * Passes stream info fetched for one audio item on to Radio140974.showTrackInfo. On error it keeps
 * the response HTML only for status codes -3 and -1 and ignores every other code; no dialog is
 * closed and no message is shown here.
 */
package com.mivorio.dev508729.app464580;

final class Radio140974_StreamInfoListener implements ShoutcastFetchTask.Listener {
    final Radio140974 radio;
    final AudioItem item;
    Radio140974_StreamInfoListener(Radio140974 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int status) {
        switch (status) {
            case -3:
            case -1:
                // keep the response that could not be used
                radio.lastBadTrackInfoHtml = html;
                break;
            default:
                break;
        }
    }
}
