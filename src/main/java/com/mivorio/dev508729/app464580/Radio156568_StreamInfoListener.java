package com.mivorio.dev508729.app464580;

final class Radio156568_StreamInfoListener
implements ShoutcastFetchTask.Listener
{
   Radio156568_StreamInfoListener(Radio156568 radio, AudioItem audioItem)
   {
      this.radio = radio;
      this.audioItem = audioItem;
   }

   @Override
   public final void onInfoReceived(ShoutcastInfo info)
   {
      radio.showTrackInfo(audioItem, info);
   }

   @Override
   public final void onError(String html, int code)
   {
      // Only codes -3 and -1 keep the stream URL on the activity, so it is not asked again; all
      // other codes are ignored.
      switch (code)
      {
         case -3:
         case -1:
            radio.lastBadHtml = html;
            break;
      }
   }

   final Radio156568 radio;
   final AudioItem audioItem;
}
