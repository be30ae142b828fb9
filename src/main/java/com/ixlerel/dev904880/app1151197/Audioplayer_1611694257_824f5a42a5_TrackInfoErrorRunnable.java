/*
 * Reports a failed track-info lookup by removing the owner's progress dialog and showing the
 * unable_to_get_track_info message.
 */
package com.ixlerel.dev904880.app1151197;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audioplayer_1611694257_824f5a42a5_TrackInfoErrorRunnable implements Runnable {
    Audioplayer_1611694257_824f5a42a5_TrackInfoErrorRunnable(Audioplayer_1611694257_824f5a42a5 owner) {
        this.owner = owner;
    }
    
   	@Override
   	public final void run() {
        owner.removeDialog(Audioplayer_1611694257_824f5a42a5.DIALOG_PROGRESS_ID);
        // The owner is passed as the Context the toast needs.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   	}
   	
   	final Audioplayer_1611694257_824f5a42a5 owner;
}
