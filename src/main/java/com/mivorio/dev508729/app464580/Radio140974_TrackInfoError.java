/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained, using the
 * radio activity as the context. Toast.show needs a thread with a Looper, such as the main thread.
 */
package com.mivorio.dev508729.app464580;

import android.widget.Toast;

final class Radio140974_TrackInfoError implements Runnable {
    final Radio140974 radio;
    Radio140974_TrackInfoError(Radio140974 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(
                        radio,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG)
                .show();
    }
}
