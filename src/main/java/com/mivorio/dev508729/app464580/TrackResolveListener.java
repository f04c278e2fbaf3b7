/*
 * Shoutcast fetch listener that passes received info for its audio item on to the radio's track
 * info display.
 */
package com.mivorio.dev508729.app464580;

final class TrackResolveListener implements ShoutcastFetchTask.Listener {
    final Radio135733 radio;
    final AudioItem item;

    TrackResolveListener(final Radio135733 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }
    @Override
    public final void onInfoReceived(final ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(final String theHTML, final int nCommand) {
        // Only codes -3 and -1 store the returned HTML on the radio; any other code leaves
        // lastBadHtml unchanged.
        switch (nCommand) {
            case -3:
            case -1:
                // Remember the HTML that could not be handled
                radio.lastBadHtml = theHTML;
                break;

            default:
                break;
        }
    }
}
