/*
 * Holds an ordered list of AudioItem tracks with metadata, play mode, repeat mode and current
 * index, and moves through them with next and previous. PlaylistExpander collects tracks from
 * resource string arrays, fetching and parsing an RSS feed for each expandable track; build then
 * copies them into a Playlist. PlaylistFile turns a Playlist into JSON, writes it to or reads it
 * from app-private storage with a timestamp, and rebuilds a Playlist with toPlaylist. Both helpers
 * keep a volatile state that another thread can change to end a running loop early.
 */
package com.ixlerel.dev904880.app1151197;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks with the modes and position of its playback. Built by a PlaylistExpander,
 * stored by a PlaylistFile.
 */
public class Playlist {

    enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum PlaylistSource { AUTOMATIC }

    /**
     * What moves playback on: the listener, or the end of a track.
     */
    enum PlaybackTrigger { MANUAL, AUTOMATIC }

    /**
     * Identifies the source. isSameAs compares it, and build falls back to ownerClassName when no
     * id was given.
     */
    String id;
    String title;
    String description;
    String imageUrl;
    String author;
    String link;
    /**
     * The asset folder of the playlist's asset tracks.
     */
    String folder;
    String ownerClassName;
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * An index into items, not a place in the shuffle order; next and previous find its place
     * through placeInOrder.
     */
    int currentIndex;
    /**
     * Copied by build, and stored in and restored from the JSON file.
     */
    int currentPosition;
    /**
     * The playback state of the service that plays this playlist, as the screen last saw it.
     */
    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * No method adds or removes items, which keeps shuffleOrder, sized from this list, a
     * permutation of the same indexes.
     */
    private final List<AudioItem> items;
    /**
     * The order of play in SHUFFLE mode: a permutation of the track indexes, drawn anew for each
     * playlist, however it was made.
     */
    private final int[] shuffleOrder;

    /**
     * Draws the first shuffle order at once, so SHUFFLE mode works without a call to shuffle.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
        this.shuffleOrder = new int[items.size()];
        shuffle();
    }

    int size() {
        return items.size();
    }

    /**
     * An out-of-range index gives null, not an exception.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * True when the resource arrays of a screen hold a track that is expanded, such as a podcast
     * feed.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        final String[] types = context.getResources().getStringArray(trackTypesResId);
        final String[] files = context.getResources().getStringArray(filesResId);
        // Stops at the shorter array; an expandable type with an empty file entry does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the other playlist comes from the same source, whatever its state.
     */
    boolean isSameAs(Playlist other) {
        // A null id never matches, not even against the same playlist.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True only for this very playlist.
     */
    boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Compares the index sequences of both play orders, so two sequential playlists of equal size
     * match, while shuffled ones match only with the same permutation.
     */
    boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order(), other.order());
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    String getTrackUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins. Tracks with a null uri are skipped, and a null argument
            // returns -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Not range-checked. An out-of-range index makes getCurrentItem return null and makes next
        // start from the first place in the order.
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Draws a new order of play for SHUFFLE mode.
     */
    void shuffle() {
        // Builds 0 to n-1 and lets Collections.shuffle permute it; for three tracks the result
        // might be 2, 0, 1. A later call replaces the order in place, so currentIndex keeps
        // pointing at the same track.
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * In SEQUENTIAL mode a fresh identity array is built on each call, e.g. 0, 1, 2 for three
     * tracks. In SHUFFLE mode the stored array itself is returned.
     */
    private int[] order() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            return shuffleOrder;
        }
        final int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * Returns -1 when currentIndex is not in the order. next then lands on the first place, and
     * previous lands on the first place or, with ALL_TRACKS, the last.
     */
    private int placeInOrder(int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track after the current one in the order of play and returns its index, or -1
     * past the last track when repeat is OFF. At the end of a track, ONE_TRACK stays on it;
     * ALL_TRACKS wraps to the first.
     */
    int next(PlaybackTrigger trigger) {
        if (items.isEmpty()) {
            return -1;
        }
        // With ONE_TRACK only an automatic advance repeats; a manual next still moves on.
        if (trigger == PlaybackTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        final int[] order = order();
        // Example in SHUFFLE with order 2, 0, 1 and currentIndex 1: place is 2 + 1 = 3, past the
        // end. With OFF, or ONE_TRACK on a manual trigger, this returns -1 and leaves currentIndex
        // at 1; ALL_TRACKS wraps to place 0 and index 2.
        int place = placeInOrder(order) + 1;
        if (place >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            place = 0;
        }
        currentIndex = order[place];
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in the order of play; the first stays first
     * unless ALL_TRACKS wraps to the last.
     */
    int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        final int[] order = order();
        // Example, sequential with three tracks and currentIndex 0: place becomes -1, so OFF and
        // ONE_TRACK stay on 0, while ALL_TRACKS goes to 2.
        int place = placeInOrder(order) - 1;
        if (place < 0) {
            place = repeatMode == RepeatMode.ALL_TRACKS ? order.length - 1 : 0;
        }
        currentIndex = order[place];
        return currentIndex;
    }

    /**
     * Builds a playlist from the four resource arrays of a screen. A track of an expandable type
     * (a podcast feed) is replaced by the feed's episodes, fetched when addTracks runs.
     */
    static class PlaylistExpander {

        /**
         * PENDING until the first addTracks, RUNNING while adding, FAILED after a feed error,
         * CANCELLED by cancel, and FINISHED once build succeeds.
         */
        private enum ExpanderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        String id;
        String title;
        String description;
        String imageUrl;
        String author;
        String link;
        String filePath;
        String ownerClassName;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        int currentIndex;
        int currentPosition;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel from another thread is seen by the loops in addTracks and addFeed,
         * which stop once state leaves RUNNING.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * An expander for a screen, which names the playlist through ownerClassName and filePath.
         */
        PlaylistExpander(Context context) {
            this(null, null);
        }

        /**
         * Adds the tracks of a screen's four resource arrays.
         */
        PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a PENDING expander starts. A second call keeps adding while RUNNING, but after
            // FAILED, CANCELLED or FINISHED no tracks are added.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length && state == ExpanderState.RUNNING; i++) {
                // Missing entries in the shorter arrays become null; the files array alone sets
                // the track count.
                final AudioItem.TrackType type = AudioItem.TrackType.fromName(i < trackTypes.length ? trackTypes[i] : null);
                final String trackTitle = i < titles.length ? titles[i] : null;
                final String trackDescription = i < descriptions.length ? descriptions[i] : null;
                if (type.isExpandable()) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // A failing feed ends the loop, so later tracks are skipped and build
                        // returns null.
                        state = ExpanderState.FAILED;
                    }
                } else {
                    items.add(new AudioItem(files[i], trackTitle, trackDescription, type));
                }
            }
            return this;
        }

        /**
         * Adds one track for each item of an RSS feed that has an enclosure.
         */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                String text = null;
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == ExpanderState.RUNNING; event = parser.next()) {
                    final String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Text is reset at each start tag, so an empty element such as an empty
                        // title sets null rather than the text of the element before it.
                        text = null;
                        if ("item".equals(name)) {
                            episode = new AudioItem(null, null, null, AudioItem.TrackType.AUDIO);
                        } else if ("enclosure".equals(name) && episode != null) {
                            // The enclosure's url attribute becomes the episode's uri; without one
                            // the uri stays null.
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        // Surrounding whitespace is trimmed, so a title written with leading
                        // spaces and a trailing newline is stored without them.
                        text = parser.getText().trim();
                    } else if (event == XmlPullParser.END_TAG && episode != null) {
                        if ("item".equals(name)) {
                            // Items with no enclosure url are dropped.
                            if (episode.uri != null) {
                                items.add(episode);
                            }
                            episode = null;
                        } else if ("title".equals(name)) {
                            episode.title = text;
                        } else if ("description".equals(name)) {
                            episode.description = text;
                        } else if ("author".equals(name)) {
                            episode.artist = text;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Returns null when the expansion failed or was cancelled.
         */
        Playlist build() {
            // Checked first, so a failed or cancelled expansion never yields a partial playlist.
            if (state == ExpanderState.FAILED || state == ExpanderState.CANCELLED) {
                return null;
            }
            state = ExpanderState.FINISHED;
            // The Playlist gets its own copy of the items, and with it a freshly drawn shuffle
            // order.
            final Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id != null ? id : ownerClassName;
            playlist.title = title;
            playlist.folder = filePath;
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.source = source;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.currentIndex = currentIndex;
            playlist.currentPosition = currentPosition;
            return playlist;
        }

        /**
         * Takes effect at the next loop check in addTracks or addFeed. A network call already
         * waiting continues until it returns or its 15-second timeout ends.
         */
        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        boolean isFinished() {
            return state == ExpanderState.FINISHED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * A playlist as a JSON file in the app's files directory, with the time it was written.
     */
    static class PlaylistFile {

        /**
         * read and write set READING or WRITING, then DONE on success or FAILED on a JSON error.
         */
        enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        volatile FileState state = FileState.IDLE;
        /**
         * Milliseconds since the epoch of the last write; 0 until write or a successful read sets
         * it.
         */
        long timestamp;
        /**
         * Null until filled by the Playlist constructor or by read; write and toPlaylist need it
         * set.
         */
        private JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            try {
                // org.json drops a key whose value is null, so a null title leaves no title key,
                // and toPlaylist's optString gives null back.
                json = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author)
                        .put("link", playlist.link)
                        .put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("source", playlist.source.name())
                        .put("playlistMode", playlist.playlistMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("currentPosition", playlist.currentPosition);
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type.name())
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year));
                }
                json.put("tracks", tracks);
            } catch (JSONException e) {
                // The JSONException is wrapped as an unchecked IllegalArgumentException, since the
                // constructor declares no checked exception.
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        void read(Context context, String filename) throws IOException {
            state = FileState.READING;
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // The loop also stops if another thread moves state off READING; the method then
                // returns without touching json or timestamp.
                for (int n; (n = in.read(buffer)) > 0 && state == FileState.READING; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state != FileState.READING) {
                    return;
                }
                json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // A file with no timestamp key raises a JSONException and so ends as FAILED.
                timestamp = json.getLong("timestamp");
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        void write(Context context, String filename) throws IOException {
            state = FileState.WRITING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The timestamp is taken at write time and stored inside json, so a later read
                // returns the same value.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // The whole JSON text is written in one call as UTF-8, the charset read decodes it
                // with.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
        }

        Playlist toPlaylist(Context context) throws IOException {
            try {
                final JSONArray tracks = json.getJSONArray("tracks");
                final List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    // An unknown type name makes valueOf throw IllegalArgumentException, which is
                    // rethrown as IOException, like a JSON error.
                    final AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                // A rebuilt playlist gets a new shuffle order; only the modes and the current
                // index and position come from the file.
                final Playlist playlist = new Playlist(items);
                playlist.id = json.optString("id", null);
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                playlist.author = json.optString("author", null);
                playlist.link = json.optString("link", null);
                playlist.folder = json.optString("folder", null);
                playlist.ownerClassName = json.optString("ownerClassName", null);
                playlist.source = PlaylistSource.valueOf(json.getString("source"));
                playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // currentIndex and currentPosition are required; a file missing either is
                // unreadable.
                playlist.currentIndex = json.getInt("currentIndex");
                playlist.currentPosition = json.getInt("currentPosition");
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Unreadable playlist", e);
            }
        }

        boolean isReading() {
            return state == FileState.READING;
        }

        boolean isWriting() {
            return state == FileState.WRITING;
        }

        boolean isFailed() {
            return state == FileState.FAILED;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }
}
