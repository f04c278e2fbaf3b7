/*
 * Receives track metadata, fills the activity's track-info fields from the audio item and the
 * metadata, then shows the track-info dialog and logs the event.
 */
package com.mivorio.dev508729.app464580;

final class Radio156568_MetadataListener
implements MetadataCallback
{
   Radio156568_MetadataListener(Radio156568 radio, AudioItem audioItem)
   {
      this.radio = radio;
      this.audioItem = audioItem;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata)
   {
      radio.removeDialog(3);
      radio.clearPendingTrackItem();
      radio.trackInfoTitle = audioItem.title;
      // Null metadata blanks artist, album and year, so values from an earlier track are not
      // shown.
      if (metadata != null)
      {
         radio.trackInfoArtist = metadata.artist;
         radio.trackInfoAlbum = metadata.album;
         radio.trackInfoYear = metadata.year;
      }
      else
      {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      // The Shoutcast field is always cleared on this path, which fills the fields from media
      // metadata.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = audioItem.description;
      radio.resetTrackInfoScroll();
      radio.showingTrackInfo = true;
      radio.releaseTrackInfoTask();
      radio.showDialog(2);
      Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
   }

   final Radio156568 radio;
   final AudioItem audioItem;
}
