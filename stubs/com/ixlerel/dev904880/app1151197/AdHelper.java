package com.ixlerel.dev904880.app1151197;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the screens call it where ads would load and show; it shows none.
 */
public final class AdHelper {

    private AdHelper() {
    }

    static void loadBanner(Activity activity, LinearLayout layout) {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void showAd(Activity activity, LinearLayout layout) {
    }

    static void reload() {
    }

    static void reset() {
    }

    static void resume() {
    }
}
