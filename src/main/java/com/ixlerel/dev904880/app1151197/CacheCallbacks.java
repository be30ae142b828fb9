/*
 * Holds the callback interface through which cache entries report their state changes to a
 * listener.
 */
package com.ixlerel.dev904880.app1151197;

/**
 * Callbacks of the audio cache.
 */
public interface CacheCallbacks {

    /**
     * Told of each state change of a cache entry, with the entry's key.
     */
    interface ItemReadyListener {
        void onItemReady(String fileName, CacheItem.CacheState state);
    }
}
