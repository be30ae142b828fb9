/*
 * Broadcast receiver whose onReceive is empty, so any intent delivered to it is ignored.
 */
package com.ixlerel.dev904880.app1151197;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
	public void onReceive(Context context, Intent intent) {
    }
}
