/*
 * Runs when a track info lookup fails: it closes the player's progress dialog and shows a long
 * toast saying the track info is unavailable, and the info dialog stays closed.
 */
package com.ixlerel.dev904880.app1151197;

import android.widget.Toast;

final class Audioplayer_1611676494_814b0daafb_TrackInfoErrorRunnable
    implements Runnable
{

    Audioplayer_1611676494_814b0daafb_TrackInfoErrorRunnable(Audioplayer_1611676494_814b0daafb player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first.
        player.removeDialog(Audioplayer_1611676494_814b0daafb.DIALOG_PROGRESS_ID);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * The player is used both as the owner of the dialog and as the Context for the toast.
     */
    final Audioplayer_1611676494_814b0daafb player;
}
