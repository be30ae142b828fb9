/*
 * Describes one playlist track and tells by the form of its uri how to reach it. A uri can be an
 * asset inside the app, an absolute file path, or an http or https address that can be cached and
 * shared. TrackType maps the type names of the screens' arrays to the enum, with AUDIO for any
 * unknown name. The parcel form writes seven fields in a fixed order that the parcel constructor
 * reads back.
 */
package com.ixlerel.dev904880.app1151197;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist's folder), a file
 * path or an http address.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track the screens' track-type arrays name.
     */
    enum TrackType {
        AUDIO("audio"),
        LIVE_STREAM("stream"),
        PODCAST("podcast");

        /**
         * Compared ignoring case, so Stream and stream both give LIVE_STREAM.
         */
        final String typeName;

        TrackType(String typeName) {
            this.typeName = typeName;
        }

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * A podcast feed is expanded into its episodes.
         */
        boolean isExpandable() {
            return this == PODCAST;
        }

        static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.typeName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            // Unknown names, and null, fall back to AUDIO.
            return AUDIO;
        }
    }

    String uri;
    String title;
    String description;
    TrackType type = TrackType.AUDIO;
    String artist;
    String album;
    String year;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item of no track.
     */
    static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.AUDIO);
    }

    /**
     * A null on the left gives false; a null on the right is handled by isSameAs.
     */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /**
     * The same track: the same address.
     */
    boolean isSameAs(AudioItem other) {
        // Titles and tags are ignored, so two items with one uri but different titles are the same
        // track. An item with a null uri matches nothing, not even itself.
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * An asset of the app: an address with no scheme and no path root.
     */
    boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://") && !uri.startsWith("/");
    }

    /**
     * A track at an http address, which can be downloaded into the cache.
     */
    boolean isDownloadable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * An address others can open too.
     */
    boolean hasShareableUri() {
        return isDownloadable();
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        // Reads back the name writeToParcel wrote. Every readString here must follow the write
        // order exactly.
        type = TrackType.valueOf(in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the parcel constructor's read order; a new field goes in
        // both places, at the same position.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // name() is called on type, so type must not be null when parcelling.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
