/*
 * Passes the outcome of a Shoutcast info fetch for one AudioItem to the activity. A received
 * result opens its track info, and error codes -3 and -1 record the failing string in lastBadPage.
 */
package com.mivorio.dev508729.app464580;

final class ShoutcastInfoListener implements ShoutcastFetchTask.Listener {
    final Radio135737 activity;
    final AudioItem audioItem;
    ShoutcastInfoListener(final Radio135737 Radio135737, final AudioItem audioItem) {
        super();
        activity = Radio135737;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfoReceived(final ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(audioItem, shoutcastInfo);
    }

    @Override
    public final void onError(final String s, final int errorCode) {
        switch (errorCode) {
            case -3: case -1:
                Radio135737 activity = this.activity;
                activity.lastBadPage = s;
            // Every other error code is ignored.
            default:
                break;
        }
    }
}
