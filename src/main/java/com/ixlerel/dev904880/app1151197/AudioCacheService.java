/*
 * Keeps the current map of downloaded audio entries, keyed by source URI, inside an Android
 * service. It drives the services that download files and that save, load or update cache files,
 * starting them with intents and hearing their results as local broadcasts. Public methods and
 * onStartCommand start work; four inner receivers, registered in onCreate and unregistered in
 * onDestroy, turn results into state changes on cacheMap and into AudioCache broadcasts for the
 * rest of the app. Each enqueue of a URI not yet pending raises foregroundCount under a foreground
 * notification, and matching end events lower it; at zero the map is saved if changed and the
 * notification removed. Maps are also kept in a static registry by cache file name, so a map can
 * outlive one service instance.
 */
package com.ixlerel.dev904880.app1151197;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either bind, getting a ServiceBinder built around this instance, or start it with one of
 * the AudioCache actions handled in onStartCommand. LocalBroadcastManager delivers registered
 * receivers' broadcasts on the main thread, so the inner receivers run there.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheCallbacks {

    /**
     * Package-visible and set in onCreate; every send and every receiver registration in this
     * class goes through it, so none of the broadcast helpers may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Time of the last change to the current map, in System.currentTimeMillis milliseconds;
     * written by the item status listener and after a load or merge completes.
     */
    private long lastChangeTime;
    /**
     * Time the last save was confirmed by a matching SAVED result. Example: a change stamped at
     * 5000 and a save at 4000 make isSaveNeeded true; a SAVED arriving at 6000 makes it false
     * until the next change.
     */
    private long lastSaveTime;
    /**
     * Cache file the current map belongs to and is saved to. Empty means none has been chosen yet,
     * which makes the first setCurrentFile merge the entries gathered so far into the new file's
     * map; downloads carry this name so results can be matched to it.
     */
    private String currentFileName = "";
    /**
     * Name of the load in flight, or empty. loadCache skips a second request for the same name,
     * and the loader's CANCELLED, FILE_NOT_FOUND and ERROR results are acted on only for this
     * name. Null until onCreate registers the loader receiver.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight, or empty; saveFile skips a second save of the same name while
     * one runs, and saver results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Cache file to load once the running save ends; the saver receiver loads and clears it after
     * SAVED, CANCELLED or ERROR, and loadCache clears it when it starts that same load.
     */
    private String pendingFileName = "";
    /**
     * Count of outstanding foreground claims, clamped at zero. Example: two enqueues give 2; the
     * first DOWNLOADED gives 1 and keeps the notification; the second gives 0, saves if changed
     * and stops foreground.
     */
    private int foregroundCount;

    /**
     * URIs whose download was started or reported DOWNLOADING and has not ended. Null instead of
     * empty: the set is made on first add and dropped when the last key is removed, which is why
     * isPending checks for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Given to every map this service creates or adopts, so a map that removes an entry's file
     * reports here: success becomes a DELETED broadcast, failure an ERROR broadcast whose message
     * is built from the file path.
     */
    private AudioCacheMap.EntryDeleteCallback mapDeleteCallback = new AudioCacheMap.EntryDeleteCallback() {
        @Override
        public void onEntryDeleted(String fileName, String filePath, boolean result) {
            if (result) {
                broadcastDeleted(fileName, filePath);
                return;
            }
            String errorMessage = getString(R.string.unable_to_delete_file, filePath);
            broadcastErrorMessage(fileName, errorMessage);
        }
    };
    /**
     * Current map, first built at field initialization. setCurrentFile and the loader receiver may
     * replace it with a registered map, and onDestroy sets it to null, which every accessor below
     * checks.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteCallback);


    /**
     * Each bind returns a fresh ServiceBinder wrapping this service; the intent passed in is not
     * used.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the cache directory path, the notification channel and the four result receivers.
     * Each receiver is created and registered only when its field is null, so one instance
     * registers each at most once.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The static cacheDirectory is set to an audio folder under the app cache directory before
        // any map is used; the folder itself is only created later, by mkdirs in enqueueDownload.
        AudioCacheMap.cacheDirectory = new File(getCacheDir(), "audio").getPath();
        // Kept for PROGRESS updates, which repost the download notification under the id used by
        // startForeground.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same id as getNotificationBuilder passes to NotificationCompat.Builder, so the
            // download notification lands in this quiet channel: low importance, hidden on the
            // lock screen, no badge, lights or vibration.
            String channelId = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map; this only replaces it when it is null or the
        // shared EMPTY instance, keeping any other map already in place.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteCallback);
        }
        // With this listener attached, every item status change the map reports stamps
        // lastChangeTime and goes out as a STATUS_CHANGE broadcast.
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            // The filter lists the five downloader actions that FileDownloaderReceiver handles.
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev904880.app1151197.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev904880.app1151197.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev904880.app1151197.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev904880.app1151197.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev904880.app1151197.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev904880.app1151197.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev904880.app1151197.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev904880.app1151197.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Cleared here so the first saveFile call is compared against an empty name rather
                // than null.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev904880.app1151197.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev904880.app1151197.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev904880.app1151197.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev904880.app1151197.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev904880.app1151197.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev904880.app1151197.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev904880.app1151197.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Each call raises foregroundCount and reposts the notification under one fixed id, so
     * repeated calls update a single foreground notification instead of adding new ones.
     */
    private void startDownloadForeground(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Takes back one startDownloadForeground for an enqueue that starts no download, as a download
     * end does.
     */
    private void endDownloadForeground() {
        --foregroundCount;
        // Reaching zero, or below it when more ends than starts arrive, resets the count, saves
        // the current map if it changed and removes the foreground notification; the receivers
        // repeat these same steps inline in their end handlers.
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Saves to currentFileName only when isSaveNeeded; with no current file chosen, saveFile's
     * empty-name guard turns this into a no-op.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            saveFile(currentFileName, cacheMap);
        }
    }

    /**
     * Saves without the change check; used when switching files and for SAVE_CACHE without
     * ONLY_IF_CHANGED.
     */
    private void saveCache(String fileName) {
        saveFile(fileName, cacheMap);
    }

    /**
     * Needs a non-empty name and a map, and skips a name that is already saving. The map is put in
     * the static registry under the name before the saver starts, because the intent carries only
     * the name. startForegroundService obliges the started service to call startForeground on API
     * 26 and later.
     */
    private void saveFile(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, cacheMap);
            intent.putExtra("com.ixlerel.dev904880.app1151197.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Skips empty names and a name already loading; records the name before starting
     * AudioCacheLoader with a plain startService, and drops pendingFileName if this is the load it
     * was waiting for. Results come back to AudioCacheLoaderReceiver, which clears
     * loadingFileName.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlerel.dev904880.app1151197.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Process-wide registry of maps by cache file name; being static it survives across service
     * instances. Created lazily as a ConcurrentHashMap, which rejects null keys and values, hence
     * the guards in registerMap.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;

    /**
     * A null map removes the entry for that name instead of storing it; a null or empty name is
     * ignored. Registering a second map under a name replaces the first.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (sCacheMaps == null) {
                sCacheMaps = new ConcurrentHashMap<>();
            }
            if (sCacheMaps != null) {
                if (map != null) {
                    sCacheMaps.put(fileName, map);
                } else {
                    sCacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Null for an empty name, before the first registration, or when no map is stored under the
     * name.
     */
    public static AudioCacheMap getMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (sCacheMaps != null) {
                return sCacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Sets a persistent flag under "notfound_" plus the file name in the private AudioCacheService
     * preferences; mergeFile reads the same key and skips flagged files. apply updates the
     * in-memory preferences at once and writes to disk in the background. Nothing in this class
     * clears a flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final String PREFS_NAME = "AudioCacheService";
            String stickyKey = "notfound_";
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = stickyKey + fileName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Asks the loader to read fileName, merge it into the current map and delete it; the result
     * comes back as LOADED or FILE_NOT_FOUND with MERGE_AND_DELETE set. Skipped when the file is
     * flagged as not found or is the current file. Example: with current file "b", mergeFile("a")
     * starts the loader; a later FILE_NOT_FOUND flags "a", so the next mergeFile("a") does
     * nothing.
     */
    public final void mergeFile(String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            final String PREFS_NAME = "AudioCacheService";
            String stickyKey = "notfound_";
            if (fileName.length() > 0) {
                SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    String key = stickyKey + fileName;
                    notFound = prefs.getBoolean(key, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                // Merge cached entries into the current cache map, and delete the file.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev904880.app1151197.extra.FILENAME", fileName);
                intent.putExtra("com.ixlerel.dev904880.app1151197.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes fileName the current cache file. With no registered map, a new map is created,
     * registered and loaded asynchronously, and changes go to that map until LOADED arrives.
     * With a registered map, its callbacks are pointed at this service. If mergeNew is set, the
     * current entries are merged into the new or registered map.
     */
    private void switchCacheFile(String fileName, boolean mergeNew) {
        // A map already registered for the name is reused; otherwise a fresh map stands in until
        // the loader reports back.
        AudioCacheMap map = getMap(fileName);
        if (map == null) {
            // Keeps the outgoing map so its entries can be carried into the new one when mergeNew
            // is set.
            AudioCacheMap collected = cacheMap;
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteCallback);
            cacheMap.statusListener = cacheStatusListener;
            if (mergeNew && collected != null) {
                cacheMap.merge(collected);
            }
            // Registered before the load starts, so when LOADED arrives for this name the second
            // switchCacheFile call finds this same map and keeps it as cacheMap.
            registerMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            map.deleteCallback = mapDeleteCallback;
            map.statusListener = cacheStatusListener;
            // Skips the merge when the registered map already is the current map, as happens on
            // that LOADED call, so a map is never merged into itself.
            if (mergeNew && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set last, once cacheMap holds the new file's map, so saves from now on go to the new
        // file.
        currentFileName = fileName;
    }

    /**
     * Example: with no current file, setCurrentFile("a") merges the entries gathered so far into
     * a's map; a later setCurrentFile("b") registers and saves a's map, then switches to b without
     * merging. The same name returns at once, and with no map (after onDestroy) it switches
     * without merging.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                    switchCacheFile(fileName, false);
                } else {
                    switchCacheFile(fileName, true);
                }
            } else {
                switchCacheFile(fileName, false);
            }
        }
    }

    /**
     * True when the map changed after the last confirmed save; both times start at zero, so
     * nothing counts as changed before the first change.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use; the set holds each URI once, so a repeated add has no effect.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or when no download is pending at all.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null
                && key != null
                && pendingDownloads.contains(key);
    }

    /**
     * Same as enqueueDownload with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * One builder shared by enqueueDownload, which clears the content text, and the PROGRESS
     * handler, which sets the file name and progress; values set on it stay for later builds.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Built lazily on the "audio_cache" channel created in onCreate: ongoing, alerting once,
     * without a timestamp, with the system download icon.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts a download of fromUri into the current cache map. A URI that is already pending
     * returns true at once, with no new notification or download. The foreground notification is
     * started, and foregroundCount raised, before the map, URI and settings checks below; a call
     * that starts no download lowers it again. Returns false when the map is null, the URI is null
     * or empty, or caching is disabled.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Pending is checked first, so for a URI already in flight none of the checks below run,
        // even if the map is gone or caching was turned off.
        if (!isPending(fromUri)) {
            Notification notification =
                    getNotificationBuilder()
                            .setContentText("")
                            .build();
            startDownloadForeground(notification);
        } else {
            return true;
        }
        // Every path below that returns without starting the downloader calls
        // endDownloadForeground, undoing the increment above.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an entry whose file is still on disk is reported as
            // ALREADY_IN_CACHE with state READY; an entry whose file is gone falls through and is
            // downloaded again.
            if (!overwrite) {
                if (cacheMap.hasFile(fromUri)) {
                    String toPath = cacheMap.getFilePath(fromUri);

                    File file = new File(toPath);
                    if (file.exists()) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyCached(fromUri, toPath);
                        endDownloadForeground();
                        return true;
                    }
                }
            }

            // With caching disabled nothing is queued and the call ends on the false path.
            if (CacheSettings.isCacheEnabled()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache folder if missing; the result is not used, since mkdirs also
                // returns false when the folder already exists.
                File file = new File(cacheMap.getDirectory());
                file.mkdirs();

                // The file name is stored on the entry before TO_PATH is read, so getFilePath
                // returns the path under that new name.
                String fileName = cacheMap.createFileName(fromUri);
                cacheMap.setFileName(fromUri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev904880.app1151197.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.ixlerel.dev904880.app1151197.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev904880.app1151197.extra.AUTOPLAY", autoPlay);
                // The downloader echoes this name back, which lets the receiver tell whether a
                // result belongs to the map in use or must go to AudioCacheUpdater.
                intent.putExtra("com.ixlerel.dev904880.app1151197.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.ixlerel.dev904880.app1151197.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.ixlerel.dev904880.app1151197.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The overwrite argument only bypasses the already-cached check above; the
                // downloader always gets false here.
                intent.putExtra("com.ixlerel.dev904880.app1151197.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev904880.app1151197.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Added only once the downloader has been started; the DOWNLOADED, CANCELLED and
                // ERROR handlers remove it.
                addPending(fromUri);
                return true;
            }
        }
        // Reached with a null map, a null or empty URI, or caching disabled.
        endDownloadForeground();
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled. No state or count changes here; the
     * downloader's CANCELLED broadcast does that work in FileDownloaderReceiver.
     */
    public final void cancelDownload(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ixlerel.dev904880.app1151197.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev904880.app1151197.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev904880.app1151197.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the entry has a file, before the asynchronous delete reports back;
     * false with no map, an empty URI, caching disabled or no file. On success the entry is marked
     * not downloaded and READY and DELETED is broadcast; on failure an ERROR carries the path. A
     * file already missing gets the same reset at once, with no broadcast.
     */
    public final boolean deleteCache(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && CacheSettings.isCacheEnabled()) {
            if (cacheMap.hasFile(uri)) {
                final String path = cacheMap.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            if (result) {
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setState(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                String errorMessage = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(uri, errorMessage);
                            }
                        }
                    }).execute(path); else {
                        cacheMap.setDownloaded(uri, false);
                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Empty when there is no map.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final String getCacheFilePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getCacheItem(String uri) {
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean containsEntry(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    public final boolean hasCachedFile(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasFile(uri);
        }
        return false;
    }

    /**
     * The keep flag is stored through setDownloaded on the current map; without a map the call
     * does nothing, as with the setters below.
     */
    public final void setKeepFlag(String uri, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, keep);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setState(String uri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    public final void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndState(uri, progress, state);
        }
    }

    /**
     * Empty strings stand for no map in both getters.
     */
    public final String getFilePath(String uri) {
        return cacheMap != null ? cacheMap.getFilePath(uri) : "";
    }

    public final String getFileName(String uri) {
        return cacheMap != null ? cacheMap.getFileName(uri) : "";
    }

    /**
     * Set on the current map in onCreate and on each map switched to or adopted. Each status
     * change stamps lastChangeTime, which makes isSaveNeeded true, sends STATUS_CHANGE with the
     * state's enum name and the key, then passes the change on to statusListener if one is set.
     */
    private CacheCallbacks.ItemReadyListener cacheStatusListener = new CacheCallbacks.ItemReadyListener() {
        @Override
        public void onItemReady(String fileName, CacheItem.CacheState state) {

            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev904880.app1151197.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev904880.app1151197.extra.STATUS", state.name());
            intent.putExtra("com.ixlerel.dev904880.app1151197.extra.FILE", fileName);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onItemReady(fileName, state);
            }
        }
    };

    /**
     * Optional extra listener; while it is null, status changes are only broadcast.
     */
    private CacheCallbacks.ItemReadyListener statusListener;

    /**
     * Unregisters the receivers and clears the in-flight names, then saves if changed while
     * cacheMap is still set, since saveFile needs it. The map's callbacks are detached because it
     * may stay in the static registry and would otherwise call into this destroyed instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service;
     * DOWNLOAD and DELETE pass their extras to enqueueDownload and deleteCache. START_NOT_STICKY
     * means Android does not recreate the service after killing it unless new start requests
     * arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev904880.app1151197.AudioCache.action.START")) {
        } else if (action.equals("com.ixlerel.dev904880.app1151197.AudioCache.action.SAVE_CACHE")) {
            boolean onlyIfChanged = false;
            String fileName = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.FILENAME");
            // When neither the extra nor currentFileName gives a name, fileName stays empty and
            // saveFile ignores it.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED the save runs only when isSaveNeeded; without it the save
            // always runs.
            if (intent.getBooleanExtra("com.ixlerel.dev904880.app1151197.extra.ONLY_IF_CHANGED", false)) {
                onlyIfChanged = true;
            }
            if (!onlyIfChanged || isSaveNeeded()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.ixlerel.dev904880.app1151197.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.ixlerel.dev904880.app1151197.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ixlerel.dev904880.app1151197.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev904880.app1151197.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev904880.app1151197.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev904880.app1151197.extra.AUTOPLAY_INTENT");
            enqueueDownload(uri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.ixlerel.dev904880.app1151197.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI");
            deleteCache(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles results of AudioCacheSaver. A result counts only if it names the save in flight;
     * then savingFileName is cleared and a waiting pendingFileName load starts. Only SAVED stamps
     * lastSaveTime, so after CANCELLED or ERROR isSaveNeeded is unchanged and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev904880.app1151197.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ixlerel.dev904880.app1151197.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ixlerel.dev904880.app1151197.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev904880.app1151197.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // CANCELLED is passed on as an AudioCache CANCELLED broadcast with the file
                    // name; ERROR below sends the generic error without a name.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev904880.app1151197.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheLoader, both plain loads from loadCache and merge loads from
     * mergeFile, told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev904880.app1151197.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // For a merge, the loaded file's registered map takes over: it gets this
                    // service's callbacks, absorbs the current map's entries, becomes cacheMap and
                    // is registered under currentFileName. Example: with current file "b", a merge
                    // of "a" leaves a's map, now holding b's entries too, as the map for "b", and
                    // "a" is deleted, flagged and unregistered.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev904880.app1151197.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean mergeAndDeleteOK = false;

                        if (fileName != null && fileName.length() > 0) {
                            if (!fileName.equals(currentFileName)) {
                                AudioCacheMap map = getMap(fileName);
                                // With no map registered for the name nothing is merged and no
                                // LOADED is sent.
                                if (map != null) {

                                    if (map != null) {
                                        map.deleteCallback = mapDeleteCallback;
                                        map.statusListener = cacheStatusListener;

                                        if (map == cacheMap) {
                                        } else if (cacheMap != null) {
                                            map.merge(cacheMap);
                                        }
                                        cacheMap = map;
                                        registerMap(currentFileName, cacheMap);
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, which is where the source file is deleted
                                    // from; the delete result is ignored.
                                    File file = getFileStreamPath(fileName);
                                    final String filePath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                            @Override
                                            public void onDeleteResult(boolean result) {
                                            }
                                        }).execute(filePath);
                                    }

                                    // Flagged so later mergeFile calls for this name are skipped.
                                    markNotFound(AudioCacheService.this, fileName);

                                    if (fileName != null && fileName.length() > 0) {
                                        if (sCacheMaps != null) {
                                            sCacheMaps.remove(fileName);
                                        }
                                    }

                                    mergeAndDeleteOK = true;
                                }
                            }
                        }

                        // The merge counts as a change, so the combined map is written by the next
                        // saveIfChanged.
                        if (mergeAndDeleteOK) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                    } else if (!fileName.equals(currentFileName)) {
                    } else {
                        // Reached only when the load is for the file still current; a LOADED for a
                        // name no longer current is dropped. switchCacheFile finds the map
                        // registered for this name and adopts it, the load counts as a change, and
                        // loadingFileName is cleared.
                        switchCacheFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev904880.app1151197.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // CANCELLED counts only for the load in flight.
                String fileName = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev904880.app1151197.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.FILENAME");
                // For a merge load, a missing file is flagged so mergeFile stops asking for it;
                // for the load in flight it becomes the generic error and clears loadingFileName.
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev904880.app1151197.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev904880.app1151197.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.FILENAME");
                // A failed merge load is dropped without a broadcast; a failed plain load for the
                // load in flight sends the generic error.
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev904880.app1151197.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results of FileDownloader. An event is applied to cacheMap when the download was
     * started for the current cache file or its URI is in the current map. DOWNLOADED, CANCELLED
     * and ERROR also clear the URI from pendingDownloads and release one foreground claim when the
     * download counted as pending; a result for the current file always counts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache file name echoed back from enqueueDownload or cancelDownload.
            String downloadCacheFileName = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started for the cache file currently in use.
            boolean isForCurrentCacheFile = downloadCacheFileName != null && downloadCacheFileName.equals(currentFileName);
            if ("com.ixlerel.dev904880.app1151197.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCacheFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.TO_PATH");
                        // Marks the URI pending here as well, so a download this instance did not
                        // enqueue still has its end handled as pending.
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ixlerel.dev904880.app1151197.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.ixlerel.dev904880.app1151197.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.ixlerel.dev904880.app1151197.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCacheFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay fires the PendingIntent the caller supplied; a cancelled
                        // PendingIntent is skipped silently.
                        if (intent.getBooleanExtra("com.ixlerel.dev904880.app1151197.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev904880.app1151197.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Computed before the removal below, which would otherwise make isPending
                        // false.
                        boolean wasPending = false;
                        if (isForCurrentCacheFile || isPending(fromUri)) {
                            wasPending = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // The same release steps as endDownloadForeground, written inline.
                        if (wasPending) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded in that file.
                    if (!isForCurrentCacheFile) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.TO_PATH");
                        // Forwarded only with a non-empty cache file name, URI and path; a URI
                        // also in the current map was updated above as well. The updater gets
                        // every extra of the downloader's broadcast, autoplay ones included, plus
                        // the file name, KEY and PATH, and its result arrives in
                        // AudioCacheUpdaterReceiver.
                        if (downloadCacheFileName != null && !downloadCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent intentUpdater = new Intent("com.ixlerel.dev904880.app1151197.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                Bundle extras = intent.getExtras();
                                intentUpdater.putExtras(extras);
                            }
                            intentUpdater.putExtra("com.ixlerel.dev904880.app1151197.extra.AUDIO_CACHE_FILENAME", downloadCacheFileName);
                            intentUpdater.putExtra("com.ixlerel.dev904880.app1151197.extra.KEY", fromUri);
                            intentUpdater.putExtra("com.ixlerel.dev904880.app1151197.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentUpdater);
                        }
                    }
                }
            } else if ("com.ixlerel.dev904880.app1151197.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCacheFile || cacheMap.contains(fromUri)) {
                        long value = intent.getLongExtra("com.ixlerel.dev904880.app1151197.extra.PROGRESS_BYTES", 0);
                        long maxValue = intent.getLongExtra("com.ixlerel.dev904880.app1151197.extra.TOTAL_BYTES", 0);

                        final String toPath = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.TO_PATH");
                        // The display name is the part after the last separator: '/' is used when
                        // present, otherwise the backslash. Example: "/x/audio/song.mp3" gives
                        // "song.mp3", and a path with no separator is shown whole.
                        String displayNameStr = "";
                        if (toPath != null) {
                            final int lastSeparatorUnix = toPath.lastIndexOf('/');
                            final int lastSeparatorWindows = toPath.lastIndexOf('\\');
                            final int lastSeparator = (lastSeparatorUnix >= 0)
                                    ? lastSeparatorUnix
                                    : lastSeparatorWindows;
                            displayNameStr = (lastSeparator >= 0)
                                    ? toPath.substring(lastSeparator + 1)
                                    : toPath;
                        }
                        // Byte counts are cast to int, which keeps only the low 32 bits: a total
                        // of 3,000,000,000 bytes becomes -1,294,967,296.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(displayNameStr)
                                        .setProgress((int) maxValue, (int) value, false)
                                        .build();
                        // Posted under the foreground notification's id, so it replaces that
                        // notification rather than adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.ixlerel.dev904880.app1151197.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCacheFile || cacheMap.contains(fromUri)) {
                        // CANCELLED sends no AudioCache broadcast; only the state change and the
                        // release happen.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean wasPending = false;
                        if (isForCurrentCacheFile || isPending(fromUri)) {
                            wasPending = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (wasPending) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev904880.app1151197.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentCacheFile || cacheMap.contains(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        // A message from the downloader is passed on with the URI as FILE; without
                        // one the generic error is sent.
                        String errorMsg = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ixlerel.dev904880.app1151197.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.ixlerel.dev904880.app1151197.extra.ERROR_MESSAGE", errorMsg);
                            broadcast.putExtra("com.ixlerel.dev904880.app1151197.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        boolean wasPending = false;
                        if (isForCurrentCacheFile || isPending(fromUri)) {
                            wasPending = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (wasPending) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater for downloads saved into another cache file. These
     * results change nothing in cacheMap; they run autoplay, rebroadcast, and release the
     * foreground claim when the URI is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev904880.app1151197.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    String toPath = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.PATH");
                    if (intent.getBooleanExtra("com.ixlerel.dev904880.app1151197.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev904880.app1151197.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // A URI stays pending after the downloader's DOWNLOADED when that result was
                    // for another file and the URI was not in the current map; this is where its
                    // claim is released.
                    boolean wasPending = false;
                    if (isPending(fromUri)) {
                        wasPending = true;
                    }

                    // SAVED is broadcast as DOWNLOADED whether or not the URI was pending; only
                    // the pending case releases a foreground claim.
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.ixlerel.dev904880.app1151197.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // CANCELLED and ERROR are not broadcast; a pending URI is only cleared and its
                    // foreground claim released.
                    boolean wasPending = false;
                    if (isPending(fromUri)) {
                        wasPending = true;
                    }

                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev904880.app1151197.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev904880.app1151197.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean wasPending = false;
                    if (isPending(fromUri)) {
                        wasPending = true;
                    }

                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent by the downloader and updater receivers with the source URI and the target path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev904880.app1151197.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev904880.app1151197.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only by enqueueDownload when the entry's file already exists.
     */
    private void broadcastAlreadyCached(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev904880.app1151197.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev904880.app1151197.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current file or after a merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev904880.app1151197.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev904880.app1151197.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for cancelled saves and loads, carrying the file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev904880.app1151197.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev904880.app1151197.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by deleteCache and by the map delete callback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev904880.app1151197.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev904880.app1151197.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev904880.app1151197.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage, which uses
     * the same action.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev904880.app1151197.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev904880.app1151197.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Listeners tell this apart from broadcastError by the ERROR_MESSAGE extra and the key given
     * as FILE.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev904880.app1151197.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev904880.app1151197.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev904880.app1151197.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Size given to every AudioCacheMap built here: at field initialization, in onCreate and in
     * switchCacheFile.
     */
    static int defaultCacheSize() {
        return 1024;
    }
}
