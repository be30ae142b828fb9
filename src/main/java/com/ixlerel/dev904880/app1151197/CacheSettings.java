package com.ixlerel.dev904880.app1151197;

/**
 * The app's cache settings.
 */
public final class CacheSettings {
    private static final boolean CACHE_ENABLED = true;

    private CacheSettings() {
    }

    static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }
}
