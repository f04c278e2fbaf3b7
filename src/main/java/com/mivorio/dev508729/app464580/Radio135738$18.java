package com.mivorio.dev508729.app464580;

import android.widget.Toast;

final class Radio135738$18 implements Runnable {
	final Radio135738 this$0;
	
	Radio135738$18(Radio135738 radio) {
		this$0 = radio;
	}

	@Override
	public final void run() {
    	this.this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
