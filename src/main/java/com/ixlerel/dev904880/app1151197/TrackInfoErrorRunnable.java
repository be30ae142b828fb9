/*
 * Removes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.ixlerel.dev904880.app1151197;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1611694469_b1c41c3d07 owner;
    
    TrackInfoErrorRunnable(final Audioplayer_1611694469_b1c41c3d07 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
