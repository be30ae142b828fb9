/*
 * Holds a track's tags, read once from a MediaMetadataRetriever whose data source the caller has
 * already set; every field defaults to the empty string.
 */
package com.ixlerel.dev904880.app1151197;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track: its title, artist, album and year.
 */
public class TrackInfo {
    String title = "";
    /**
     * from never fills description, so it stays empty unless something else sets it.
     */
    String description = "";
    String artist = "";
    String album = "";
    String year = "";

    /**
     * Reads the tags from a retriever whose data source is set; a missing tag stays empty.
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        // The retriever is neither released nor changed here; its owner stays responsible for
        // release.
        final TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        // extractMetadata returns null for a missing tag, and this turns it into "" so that
        // callers never see null.
        return value != null ? value : "";
    }
}
