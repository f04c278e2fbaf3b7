/*
 * Handles a failed track-info fetch for Radio156568 by removing dialog 3 and showing a long toast.
 * It does not touch the track-info fields or showingTrackInfo.
 */
package com.mivorio.dev508729.app464580;

import android.widget.Toast;

final class Radio156568_TrackInfoError
implements Runnable
{
   Radio156568_TrackInfoError(Radio156568 radio)
   {
      this.radio = radio;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      // Closes dialog 3; duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Radio156568 radio;
}
