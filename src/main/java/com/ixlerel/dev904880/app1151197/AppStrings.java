/*
 * Resolves the app's display name: the manifest label's resource id when labelRes is not 0, else
 * R.string.app_name, read through the given context.
 */
package com.ixlerel.dev904880.app1151197;

import android.content.Context;

/**
 * The app's name, as the screens put it in what they share.
 */
public final class AppStrings {

    private AppStrings() {
    }

    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes != 0 ? context.getApplicationInfo().labelRes : R.string.app_name;
    }

    static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }
}
