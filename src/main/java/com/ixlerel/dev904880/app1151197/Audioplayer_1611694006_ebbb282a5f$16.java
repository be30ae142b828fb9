package com.ixlerel.dev904880.app1151197;

/**
 * Passes the stream info response for one item back to the player.
 */
final class Audioplayer_1611694006_ebbb282a5f$16 implements AudioLoader.AudioLoadListener
{
   final Audioplayer_1611694006_ebbb282a5f player;
   final AudioItem item;

   Audioplayer_1611694006_ebbb282a5f$16
   (Audioplayer_1611694006_ebbb282a5f player, 
    AudioItem item)
   {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onAudioLoaded(AudioLoadResult result)
   {
      player.showTrackInfoDialog(item, result);
   }

   @Override
   public final void onError(String html, int statusCode)
   {
      // Only codes -3 and -1 keep the returned page; other codes leave lastBadHtml as it was.
      if ((statusCode == -3)
      ||  (statusCode == -1))
      {
         player.lastBadHtml = html;
      }
   }
}
