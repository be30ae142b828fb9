/*
 * Builds the track info purely from one item, with no lookup result. run closes the
 * getting-track-info dialog, resets the player's track info fields, then sets only the title and
 * description. It marks the info as showing and opens the info dialog in that order.
 */
package com.ixlerel.dev904880.app1151197;

/**
 * Shows the track info dialog using only the item's own title and description.
 */
final class Audioplayer_1611694006_ebbb282a5f_ShowTrackInfoRunnable implements Runnable
{
   final Audioplayer_1611694006_ebbb282a5f player;
   final AudioItem item;

   Audioplayer_1611694006_ebbb282a5f_ShowTrackInfoRunnable
   (Audioplayer_1611694006_ebbb282a5f player,
    AudioItem item)
   {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void run()
   {
      // Removing the progress dialog comes first, so it is gone before the info dialog is shown
      // below.
      player.removeDialog(Audioplayer_1611694006_ebbb282a5f.DLG_GETTING_TRACK_INFO);
      player.clearTrackInfo();
      // Hides the lookup's progress; the dialog is filled from the fields below when it is shown.
      player.hideTrackInfoProgress();
      player.trackInfoTitle = item.title;
      // These fields are always blanked here; only title and description come from the item.
      player.trackInfoArtist = "";
      player.trackInfoAlbum = "";
      player.trackInfoYear = "";
      player.trackInfoShoutcast = "";
      player.trackInfoDescription = item.description;
      player.refreshTrackInfoViews();
      // Set before showDialog, so the info dialog is already marked as showing when it is opened.
      player.showingTrackInfo = true;
      player.showDialog(Audioplayer_1611694006_ebbb282a5f.DLG_TRACK_INFO);
   }
}
