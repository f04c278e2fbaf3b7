/*
 * Dismisses dialog 3 on the radio and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev508729.app464580;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Radio135735 radio;
	
	 UnableToGetTrackInfoRunnable(Radio135735 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
