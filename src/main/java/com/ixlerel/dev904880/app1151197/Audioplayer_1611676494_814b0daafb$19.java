package com.ixlerel.dev904880.app1151197;

import android.widget.Toast;

final class Audioplayer_1611676494_814b0daafb$19
    implements Runnable
{

    Audioplayer_1611676494_814b0daafb$19(Audioplayer_1611676494_814b0daafb player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1611676494_814b0daafb player;
}
