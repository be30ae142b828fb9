/*
 * Holds only the player. run closes the progress dialog first, so it is already gone when the long
 * unable-to-get-track-info toast appears.
 */
package com.ixlerel.dev904880.app1151197;

import android.widget.Toast;

/**
 * Runs when track info cannot be fetched: it closes dialog 3 and shows a toast.
 */
final class Audioplayer_1611694006_ebbb282a5f_TrackInfoErrorRunnable implements Runnable
{
   /**
    * The player is both the dialog owner and the Context passed to Toast.makeText.
    */
   final Audioplayer_1611694006_ebbb282a5f player;

   Audioplayer_1611694006_ebbb282a5f_TrackInfoErrorRunnable(Audioplayer_1611694006_ebbb282a5f player)
   {
      this.player = player;
   }

   @Override
   public final void run()
   {
      player.removeDialog(Audioplayer_1611694006_ebbb282a5f.DLG_GETTING_TRACK_INFO);
      // Dialog 2 is not shown on this path.
      Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
