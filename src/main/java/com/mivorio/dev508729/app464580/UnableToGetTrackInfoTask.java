/*
 * Runnable that removes dialog 3 and shows a long toast that track info could not be got.
 */
package com.mivorio.dev508729.app464580;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {

    UnableToGetTrackInfoTask(Radio140973 radio) {
        this.radio = radio;
    }

    final Radio140973 radio;

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
