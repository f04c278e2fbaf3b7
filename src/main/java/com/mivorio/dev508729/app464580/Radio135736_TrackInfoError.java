/*
 * On a failed track-info fetch, removes dialog 3 from Radio135736 and shows a long toast; no field
 * changes.
 */
package com.mivorio.dev508729.app464580;

import android.widget.Toast;

final class Radio135736_TrackInfoError implements Runnable {
	final Radio135736 radio;
	Radio135736_TrackInfoError(Radio135736 thisRadio) {
		this.radio = thisRadio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
