/*
 * A plain holder that AudioLoader fills field by field. A new instance starts with zero counts and
 * an empty title, and the shared empty instance stands for any failed lookup.
 */
package com.ixlerel.dev904880.app1151197;

/**
 * What a live stream's status page (Shoutcast's 7.html) says: whether the stream is on air, its
 * listeners, bitrate and the song playing.
 */
public class AudioLoadResult {

    private static final AudioLoadResult EMPTY = new AudioLoadResult();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Starts as an empty string rather than null.
     */
    String songTitle = "";

    /**
     * The one result of a lookup that found nothing; callers compare with it by identity.
     */
    static AudioLoadResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
