/*
 * Bridges one AudioLoader run back to the player. A successful result is passed to
 * showTrackInfoDialog with the item given at construction. An error can store the failing URL in
 * the player's lastBadHtml.
 */
package com.ixlerel.dev904880.app1151197;

/**
 * Passes the stream info response for one item back to the player.
 */
final class Audioplayer_1611694006_ebbb282a5f_TrackAudioLoadListener implements AudioLoader.AudioLoadListener
{
   final Audioplayer_1611694006_ebbb282a5f player;
   final AudioItem item;

   Audioplayer_1611694006_ebbb282a5f_TrackAudioLoadListener
   (Audioplayer_1611694006_ebbb282a5f player, 
    AudioItem item)
   {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onAudioLoaded(AudioLoadResult result)
   {
      // The item stored at construction tells the player which track this result belongs to.
      player.showTrackInfoDialog(item, result);
   }

   @Override
   public final void onError(String url, int errorCode)
   {
      // Only these two codes keep the address; other codes leave lastBadHtml as it was.
      if ((errorCode == AudioLoader.ERROR_GARBLED_PAGE)
      ||  (errorCode == AudioLoader.ERROR_UNREACHABLE))
      {
         player.lastBadHtml = url;
      }
   }
}
