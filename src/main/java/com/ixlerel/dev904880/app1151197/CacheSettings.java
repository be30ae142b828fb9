/*
 * Static switches for caching. Both are compile-time constants set to true, so both getters always
 * return true.
 */
package com.ixlerel.dev904880.app1151197;

/**
 * The app's cache settings.
 */
public final class CacheSettings {
    private static final boolean CACHE_ENABLED = true;
    /**
     * Whether queued downloads start by themselves when a screen reconciles its playlist with the
     * cache.
     */
    private static final boolean AUTO_DOWNLOAD_ENABLED = true;

    /**
     * Private, so the class is used only through its static methods.
     */
    private CacheSettings() {
    }

    static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}
