/*
 * Ends a failed track-info request by removing dialog 3 and showing a long toast. No track-info
 * field is changed.
 */
package com.mivorio.dev508729.app464580;

import android.widget.Toast;

final class Radio124633_TrackInfoError implements Runnable {

    final Radio124633 radio;

    Radio124633_TrackInfoError(final Radio124633 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
