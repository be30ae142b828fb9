package com.ixlerel.dev904880.app1151197;

/**
 * Shows the track info dialog using only the item's own title and description.
 */
final class Audioplayer_1611694006_ebbb282a5f$18 implements Runnable
{
   final Audioplayer_1611694006_ebbb282a5f player;
   final AudioItem item;

   Audioplayer_1611694006_ebbb282a5f$18
   (Audioplayer_1611694006_ebbb282a5f player,
    AudioItem item)
   {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void run()
   {
      player.removeDialog(3);
      player.resetTrackInfo();
      // Hides the lookup's progress; the dialog is filled from the fields below when it is shown.
      player.updateTrackInfoDisplay();
      player.trackInfoTitle = item.title;
      // These fields are always blanked here; only title and description come from the item.
      player.trackInfoArtist = "";
      player.trackInfoAlbum = "";
      player.trackInfoYear = "";
      player.trackInfoShoutcast = "";
      player.trackInfoDescription = item.description;
      player.refreshTrackInfoViews();
      player.showingTrackInfo = true;
      player.showDialog(2);
   }
}
