/*
 * Fills the activity's track-info fields with only the item's title and description and shows the
 * track-info dialog, using the same steps as the metadata callback.
 */
package com.mivorio.dev508729.app464580;

final class Radio156568_TrackInfoFallback
implements Runnable
{
   Radio156568_TrackInfoFallback(Radio156568 radio, AudioItem audioItem)
   {
      this.radio = radio;
      this.audioItem = audioItem;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      radio.clearPendingTrackItem();
      // Here the task is released before the fields are set; the metadata callback releases it
      // only after it sets them.
      radio.releaseTrackInfoTask();
      radio.trackInfoTitle = audioItem.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = audioItem.description;
      radio.resetTrackInfoScroll();
      radio.showingTrackInfo = true;
      radio.showDialog(2);
      Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }

   final Radio156568 radio;
   final AudioItem audioItem;
}
