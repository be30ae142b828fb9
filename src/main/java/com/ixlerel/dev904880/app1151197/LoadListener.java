/*
 * Callback for track-info lookups; only onTrackInfoLoaded must be implemented, because onCancelled
 * defaults to doing nothing.
 */
package com.ixlerel.dev904880.app1151197;

/**
 * Told the tags of a track that AssetInfoTask or HttpInfoTask read; empty when they could not be
 * read.
 */
public interface LoadListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);

    /**
     * Told instead when the lookup was cancelled.
     */
    default void onCancelled() {
    }
}
