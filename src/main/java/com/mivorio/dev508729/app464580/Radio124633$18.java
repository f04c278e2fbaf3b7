package com.mivorio.dev508729.app464580;

import android.widget.Toast;

final class Radio124633$18 implements Runnable {

    final Radio124633 this$0;

    Radio124633$18(final Radio124633 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
