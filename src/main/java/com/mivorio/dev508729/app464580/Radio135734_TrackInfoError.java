/*
 * Runs when track info cannot be fetched for Radio135734. It removes dialog 3 and shows a long
 * toast, and leaves the fields and showingTrackInfo untouched.
 */
package com.mivorio.dev508729.app464580;

import android.widget.Toast;

final class Radio135734_TrackInfoError implements Runnable {
    private final /* synthetic */ Radio135734 activity;

    Radio135734_TrackInfoError(Radio135734 radio135734) {
        this.activity = radio135734;
    }

    @Override
	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
