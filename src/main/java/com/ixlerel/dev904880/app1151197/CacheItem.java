/*
 * Mutable record of one cache entry whose package-visible fields are set directly by callers. A
 * new item starts with state NONE, an empty fileName, keep false and progress 0.
 */
package com.ixlerel.dev904880.app1151197;

/**
 * One entry of the audio cache: the track's uri, the name of its file in the cache directory, and
 * where its download and playback stand.
 */
public class CacheItem {

    enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING }

    String uri;
    String fileName = "";
    CacheState state = CacheState.NONE;
    /**
     * Set while the downloaded file is to be kept in the cache.
     */
    boolean keep;
    int progress;

    CacheItem(String uri) {
        this.uri = uri;
    }

    static CacheItem empty() {
        return new CacheItem("");
    }
}
