/*
 * Run when track info cannot be obtained: closes dialog 3 on the activity and shows a long toast
 * with the unable_to_get_track_info string.
 */
package com.mivorio.dev508729.app464580;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio135737 activity;

    TrackInfoErrorRunnable(final Radio135737 Radio135737) {
        super();
        activity = Radio135737;
    }

    @Override
    public final void run() {
        TrackInfoErrorRunnable.this.activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
