package com.ixlerel.dev904880.app1151197;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; 1 is the value of Toast.LENGTH_LONG.
 */
final class Audioplayer_1611694257_824f5a42a5$19 implements Runnable {
    Audioplayer_1611694257_824f5a42a5$19(Audioplayer_1611694257_824f5a42a5 this$0) {
        this.owner = this$0;
    }
    
   	@Override
   	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
   	}
   	
   	final Audioplayer_1611694257_824f5a42a5 owner;
}
