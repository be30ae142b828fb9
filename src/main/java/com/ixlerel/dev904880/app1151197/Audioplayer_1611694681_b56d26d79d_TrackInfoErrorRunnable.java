/*
 * Runnable for a failed track-info lookup: it closes the outer activity's progress dialog and
 * tells the user by toast that no track info could be had.
 */
package com.ixlerel.dev904880.app1151197;

import android.widget.Toast;

final class Audioplayer_1611694681_b56d26d79d_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1611694681_b56d26d79d outer;

    Audioplayer_1611694681_b56d26d79d_TrackInfoErrorRunnable(Audioplayer_1611694681_b56d26d79d outer) {
      this.outer = outer;
    }
    
    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast. No track info fields are set.
        outer.removeDialog(Audioplayer_1611694681_b56d26d79d.DIALOG_PROGRESS_ID);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
