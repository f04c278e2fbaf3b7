/*
 * Runnable that removes dialog 3 from the outer Radio194605 and shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev508729.app464580;

import android.widget.Toast;

    final class Radio194605_TrackInfoError implements Runnable {

        Radio194605_TrackInfoError(Radio194605 radio) {
            outer = radio;
        }
    
        @Override
        public final void run() {
            outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Radio194605 outer;
    }
