/*
 * Reads the listener's chosen player type from the app's private shared preferences, with STREAM
 * used when nothing has been stored.
 */
package com.ixlerel.dev904880.app1151197;

import android.content.Context;

/**
 * The listener's playback preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        final String name = context.getSharedPreferences("com.ixlerel.dev904880.app1151197.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf needs the stored text to be exactly the name of a PlayerType constant, as
        // written by name().
        return PlayerType.valueOf(name);
    }
}
