/*
 * When track info cannot be fetched for Radio135738, dialog 3 is removed and a long toast is
 * shown; the fields stay as they are.
 */
package com.mivorio.dev508729.app464580;

import android.widget.Toast;

final class Radio135738_TrackInfoError implements Runnable {
	final Radio135738 radio;
	
	Radio135738_TrackInfoError(Radio135738 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
    	this.radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
