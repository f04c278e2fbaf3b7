/*
 * Runnable that closes the progress dialog and shows a long toast saying track info could not be
 * obtained, with no dialog shown.
 */
package com.mivorio.dev508729.app464580;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio135733 radio;

    TrackInfoErrorTask(final Radio135733 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dismiss the progress dialog
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
