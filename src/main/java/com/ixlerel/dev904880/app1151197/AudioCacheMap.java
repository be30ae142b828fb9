/*
 * Holds the cache index in an access-ordered LinkedHashMap guarded by the map's own lock. Each get
 * or put moves an entry to the recent end, and trim drops entries from the eldest end. The setters
 * create missing entries on demand; setState then notifies the status listener and trims, with the
 * lock released. load and save convert between the map and a JSON object holding an entries array
 * of uri, fileName, state, keep and progress, and merge folds one map into another. File deletion
 * and callbacks happen after the lock is released.
 */
package com.ixlerel.dev904880.app1151197;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: one CacheItem for each track uri, kept as a JSON file in the app's files
 * directory. Past its size the least recently used entries are dropped and their files deleted.
 */
public class AudioCacheMap {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Where the cached files lie; AudioCacheService sets it when it is created.
     */
    static volatile String cacheDirectory = "";

    interface EntryDeleteCallback {
        void onEntryDeleted(String fileName, String filePath, boolean result);
    }

    /**
     * Told of each state change; volatile because it is set and read from several threads.
     */
    volatile CacheCallbacks.ItemReadyListener statusListener;
    volatile EntryDeleteCallback deleteCallback;
    /**
     * Largest number of entries kept; trim removes the least recently used entries above it.
     */
    private final int maxSize;
    private final Map<String, CacheItem> items;

    AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    AudioCacheMap(int maxSize, EntryDeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
        // The true argument makes iteration follow access order, so the first entry is the one
        // read or written longest ago. getItem, hasFile and the setters all refresh an entry this
        // way.
        this.items = new LinkedHashMap<>(16, 0.75f, true);
    }

    String getDirectory() {
        return cacheDirectory;
    }

    synchronized boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        final CacheItem item = uri != null ? items.get(uri) : null;
        // A missing uri yields CacheItem.empty() instead of null, so callers can read its fields
        // directly.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean hasFile(String uri) {
        final CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.fileName != null && item.fileName.length() > 0;
    }

    synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * The file's path in the cache directory; a name that is a whole path is returned as it is.
     */
    synchronized String getFilePath(String uri) {
        final String fileName = getFileName(uri);
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        // Example: with directory /d/cache, the name x.mp3 becomes /d/cache/x.mp3, while
        // /sdcard/x.mp3 is returned unchanged.
        return new File(fileName).isAbsolute() ? fileName : new File(getDirectory(), fileName).getPath();
    }

    /**
     * A file name for the uri's download, unique in this map: a hash of the uri, then the uri's
     * last path segment.
     */
    synchronized String createFileName(String uri) {
        String last = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x prints the uri's hashCode as at least eight hex digits, and a negative hash prints
        // its two's-complement bits. This gives names such as 1f2e3d4c_a_b.mp3.
        final String base = String.format("%08x_%s", uri.hashCode(), last);
        String name = base;
        // If a name is already used by another uri, the loop tries 1_base, 2_base and so on until
        // it finds a free one. The uri's own entry never blocks its name, so asking again for the
        // same uri gives the same result.
        for (int n = 1; isFileNameTaken(uri, name); n++) {
            name = n + "_" + base;
        }
        return name;
    }

    /**
     * The caller holds the lock; each try walks every entry, so the cost grows with the map's
     * size.
     */
    private boolean isFileNameTaken(String uri, String name) {
        for (CacheItem item : items.values()) {
            if (!item.uri.equals(uri) && name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    void setState(String uri, CacheItem.CacheState state) {
        // Only the state write is locked. The listener call and trim below run with the lock
        // released, so the listener runs without holding the map's lock.
        synchronized (this) {
            entry(uri).state = state;
        }
        // Copied to a local so a clear on another thread between the check and the call cannot
        // make the call land on null.
        final CacheCallbacks.ItemReadyListener listener = statusListener;
        if (listener != null) {
            listener.onItemReady(uri, state);
        }
        // entry may have just added an item, so the map can now be one over its size.
        trim();
    }

    /**
     * Unlike setState, this setter and the two below do not trim, so an entry they create stays
     * until the next trim.
     */
    synchronized void setFileName(String uri, String fileName) {
        entry(uri).fileName = fileName;
    }

    synchronized void setDownloaded(String uri, boolean keep) {
        entry(uri).keep = keep;
    }

    synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /**
     * Progress is stored first, so a listener told of the new state already sees the new progress.
     */
    void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
        setProgress(uri, progress);
        setState(uri, state);
    }

    /**
     * Adds the other map's entries that this one lacks, or that this one holds without a kept
     * download while the other keeps one.
     */
    void merge(AudioCacheMap other) {
        final List<CacheItem> others;
        // The other map's values are copied under its lock first, and this map is locked only
        // afterwards, so the two locks are never held together.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                final CacheItem mine = items.get(item.uri);
                // Example: ours has keep false and theirs has keep true, so theirs is copied in.
                // If both are false, ours stays.
                if (mine == null || item.keep && !mine.keep) {
                    // Stored as a copy so the two maps never share a mutable CacheItem.
                    items.put(item.uri, copy(item));
                }
            }
        }
        trim();
    }

    /**
     * The caller must hold the lock. A missing uri gets a new CacheItem(uri) that is stored at
     * once.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Drops the least recently used entries past the size, deleting their files.
     */
    private void trim() {
        // Works in two passes. Under the lock, the eldest entries are removed and their paths
        // collected; the files are deleted after the lock is released. Example: maxSize 3 with 5
        // entries drops the two least recently used.
        final List<CacheItem> dropped = new ArrayList<>();
        final List<String> paths = new ArrayList<>();
        synchronized (this) {
            while (items.size() > maxSize) {
                final CacheItem eldest = items.values().iterator().next();
                // The path is read before remove because getFilePath looks the entry up by uri.
                paths.add(getFilePath(eldest.uri));
                items.remove(eldest.uri);
                dropped.add(eldest);
            }
        }
        for (int i = 0; i < dropped.size(); i++) {
            final String path = paths.get(i);
            // Entries with no file name, or whose file no longer exists, are dropped without a
            // delete or a callback.
            if (path.length() > 0 && new File(path).exists()) {
                final boolean result = new File(path).delete();
                final EntryDeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onEntryDeleted(dropped.get(i).uri, path, result);
                }
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        final CacheItem copy = new CacheItem(item.uri);
        copy.fileName = item.fileName;
        copy.state = item.state;
        copy.keep = item.keep;
        copy.progress = item.progress;
        return copy;
    }

    /**
     * Reads the entries of an index file into this map. Throws FileNotFoundException when there is
     * no such file; stops early once the control is cancelled.
     */
    void load(Context context, String fileName, CancelFlag control) throws IOException {
        final String text;
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // reports as its own event.
        try (InputStream in = context.openFileInput(fileName)) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            text = bytes.toString(StandardCharsets.UTF_8.name());
        }
        try {
            // uri and state are required in each entry. fileName, keep and progress fall back to
            // an empty string, false and 0.
            final JSONArray entries = new JSONObject(text).getJSONArray("entries");
            // Cancellation is checked before each entry, so a cancelled load holds only the
            // entries read so far.
            for (int i = 0; i < entries.length() && !control.isCancelled(); i++) {
                final JSONObject entry = entries.getJSONObject(i);
                final CacheItem item = new CacheItem(entry.getString("uri"));
                item.fileName = entry.optString("fileName", "");
                // valueOf throws IllegalArgumentException for an unknown state name. It is caught
                // below together with the JSON errors and rethrown as IOException.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.keep = entry.optBoolean("keep");
                item.progress = entry.optInt("progress");
                // Each put takes the lock on its own, so other threads can use the map between
                // entries.
                synchronized (this) {
                    items.put(item.uri, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache index " + fileName, e);
        }
        // An index longer than maxSize keeps its last-read entries; the files of the earlier
        // entries are deleted.
        trim();
    }

    /**
     * Writes this map to an index file; nothing is written once the control is cancelled.
     */
    void save(Context context, String fileName, CancelFlag control) throws IOException {
        final JSONArray entries = new JSONArray();
        try {
            // The JSON is built under the lock as a snapshot, but the file is written after the
            // lock is released, so map updates do not wait on the disk.
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    entries.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("fileName", item.fileName)
                            .put("state", item.state.name())
                            .put("keep", item.keep)
                            .put("progress", item.progress));
                }
            }
            final byte[] bytes = new JSONObject().put("entries", entries).toString().getBytes(StandardCharsets.UTF_8);
            // A cancel that arrives before this check leaves the old file untouched; a cancel
            // after it no longer stops the write.
            if (control.isCancelled()) {
                return;
            }
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(bytes);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
