/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a playlist file and checks its age;
 * if it is fresh, the playlist becomes the static current playlist. An expand takes that current
 * playlist, builds a full playlist from string-array resources, replaces the current one and can
 * then save it. A save writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so other components can poll it through the static
 * read helpers. A cancel arrives on the main thread through onStartCommand and sets flags that the
 * worker checks after each long step.
 */
package com.ixlerel.dev904880.app1151197;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Used for loading and saving playlists asynchronously. <br>
 * <p/>
 * Note: IntentService extends {@link android.app.Service}'s, but is only suited for relatively quick background processing tasks.<br>
 * <p>
 * <code>ACTION_EXPAND</code> can only be handled after a playlist has been loaded.<br>
 *
 * @see android.content.Context#startService(android.content.Intent)
 * @see android.app.Service
 */
public class Audioplayer_1611694257_824f5a42a5_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with getActionPrefix(); the EXTRA keys use a shorter
     * prefix without the class segment.
     */
    static final String ACTION_LOAD = "com.ixlerel.dev904880.app1151197.Audioplayer_1611694257_824f5a42a5.PlaylistManager.action.LOAD";

    static final String ACTION_EXPAND = "com.ixlerel.dev904880.app1151197.Audioplayer_1611694257_824f5a42a5.PlaylistManager.action.EXPAND";

    static final String ACTION_SAVE = "com.ixlerel.dev904880.app1151197.Audioplayer_1611694257_824f5a42a5.PlaylistManager.action.SAVE";

    static final String ACTION_CANCEL = "com.ixlerel.dev904880.app1151197.Audioplayer_1611694257_824f5a42a5.PlaylistManager.action.CANCEL";

    /**
     * Sent with EXTRA_STATUS holding the status name that explains the failure, such as STALE or
     * NOT_FOUND, plus the filename.
     */
    static final String BROADCAST_NOT_LOADED = "com.ixlerel.dev904880.app1151197.Audioplayer_1611694257_824f5a42a5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_LOADED = "com.ixlerel.dev904880.app1151197.Audioplayer_1611694257_824f5a42a5.PlaylistManager.broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_EXPANDED = "com.ixlerel.dev904880.app1151197.Audioplayer_1611694257_824f5a42a5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_SAVED = "com.ixlerel.dev904880.app1151197.Audioplayer_1611694257_824f5a42a5.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Always carries EXTRA_STATUS; the filename and playlist id are added only when they are
     * non-null.
     */
    static final String BROADCAST_ERROR = "com.ixlerel.dev904880.app1151197.Audioplayer_1611694257_824f5a42a5.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILENAME";

    /**
     * When this extra is missing, the age limit is 86400000 ms, one day; zero or a negative value
     * turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev904880.app1151197.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The resource-id extras name string arrays, and an absent extra reads as 0.
     */
    static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev904880.app1151197.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev904880.app1151197.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev904880.app1151197.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The flag has no effect when EXTRA_FILENAME is the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev904880.app1151197.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = "com.ixlerel.dev904880.app1151197.PlaylistManager.extra.STATUS";

    static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev904880.app1151197.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Used to store the current {@link Playlist} as it's streamed to or from its file.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Used to expand a playlist into memory.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Used to transmit important results to the UI
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status; setStatus also persists it so readStatus can see it from
     * other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written by ACTION_CANCEL on the main thread and read on the worker thread; volatile makes
     * the write visible across the two.
     */
    private volatile boolean cancelled;

    /**
     * Keeps track of the currently loaded playlist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1611694257_824f5a42a5_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1611694257_824f5a42a5_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns the string that every ACTION_ and BROADCAST_ constant begins with, including the
     * trailing dot.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev904880.app1151197.Audioplayer_1611694257_824f5a42a5.PlaylistManager" + '.';
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result and error is sent through this manager, and onCreate runs before any intent
        // is handled, so it is always set by then.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read or write still in progress is marked cancelled unless status is SAVING, so a save
        // under way is not flagged; a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;

        if (playlistExpander != null)
            if (playlistExpander.isPending() || playlistExpander.isRunning()) playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Process the work items received with {@link android.content.Context#startService(Intent)},
     * which are processed in order on a worker thread.
     *
     * @param intent a call from {@link #createLoadIntent(Context, String)} with action <code>ACTION_LOAD</code>, etc.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename sets ERROR_LOADING and sends an error broadcast that
                // carries only the status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    /*
                     * A load result is discarded if the work was cancelled meanwhile.
		         	 */
                    Playlist tempPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // All three cancellation flags are checked, because a cancel can mark the file
                    // reader or the expander without loadPlaylist noticing.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    /* tempPlaylist will be null if the playlist is not found, stale or unreadable */
                    if (tempPlaylist == null) {
                        // Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, and the broadcast passes its name so receivers know why.
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    } else {
                        if (tempPlaylist != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before broadcasting, so a receiver that
                            // calls getCurrentPlaylist already gets the loaded one.
                            setCurrentPlaylist(tempPlaylist);
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist shallowPlaylist = getCurrentPlaylist();
                // Expanding works on the static current playlist, so a load must have succeeded
                // earlier; without one, status becomes ERROR_EXPANDING and the error broadcast
                // carries no filename or id.
                if (shallowPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = shallowPlaylist.id;
                Playlist fullPlaylist = null;
                // A missing id extra reads as 0, which Resources.getStringArray cannot resolve, so
                // it throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename with the flag set still gives true;
                // savePlaylist then rejects the null name and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                /*
		         * Expand the current shallowPlaylist, if possible.	Only when the current playlist instance is replaced
		         * by the fullPlaylist instance does it have the expanded resources.
		         */
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, shallowPlaylist.id);
                    return;
                } else {
                    if (shallowPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is kept in the field so that onStartCommand and
                            // onDestroy can cancel it while addTracks runs on this thread.
                            playlistExpander = new Playlist.PlaylistExpander(shallowPlaylist.id, shallowPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] audioResources = resources.getStringArray(filesResId);
                                final String[] titleResources = resources.getStringArray(titlesResId);
                                final String[] descriptionResources = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeResources = resources.getStringArray(trackTypesResId);
                                // The resources hold only track data, so author, image URL,
                                // description and link are copied from the shallow playlist to
                                // keep them in the built playlist.
                                playlistExpander.author = shallowPlaylist.author;
                                playlistExpander.imageUrl = shallowPlaylist.imageUrl;
                                playlistExpander.description = shallowPlaylist.description;
                                playlistExpander.link = shallowPlaylist.link;
                                fullPlaylist = playlistExpander.addTracks(audioResources, titleResources, descriptionResources, trackTypeResources).build();
                            }
                        }
                    }
                }
                /* If the expander was cancelled while working, ignore unfinished results. */
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                /* fullPlaylist will be null if expanding failed or was cancelled */
                if (fullPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    /* The audio service is told that the playlist has been expanded. */
                    AudioService.onPlaylistExpanded(shallowPlaylist);
                    if (fullPlaylist != null) {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded instance replaces the current playlist before the broadcast
                        // so receivers read it; AudioService was notified just above with the
                        // shallow instance.
                        setCurrentPlaylist(fullPlaylist);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, fullPlaylist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    // The save runs on this same worker thread after the expanded broadcast, so
                    // SAVED or ERROR_SAVING always follows EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(fullPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at this moment, which may be a shallow or an expanded
                // playlist; a null playlist ends in ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled directly in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the file was read and is fresh. status records FRESH, STALE, NOT_FOUND
     * or ERROR_LOADING; a cancelled read leaves it unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        final Context context = this;
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before the file, so age is measured from when the request
                // started rather than after a slow read.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistFile.read(context, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long lengthMillis = currentTimeMillis - playlistFile.timestamp;
                    // Worked example with the one-day default: a timestamp 90,000,000 ms old gives
                    // lengthMillis 90,000,000, above 86,400,000, so the status is STALE. A
                    // timestamp in the future gives a negative length and is also STALE, unless
                    // maxAgeMillis is 0 or less.
                    boolean freshPlaylist = maxAgeMillis <= 0 || (lengthMillis >= 0 && lengthMillis <= maxAgeMillis);
                    if (freshPlaylist) {
                        playlist = playlistFile.toPlaylist(context);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears only about fresh playlists, and it hears before
                        // onHandleIntent checks whether the work was cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // cause stays true until write returns without throwing, so a null playlist, a null or
        // empty filename and an IOException all end in ERROR_SAVING with an error broadcast.
        boolean cause = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the writer in the field makes it visible to onStartCommand's cancel, while
            // onDestroy leaves it alone because status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                cause = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (cause) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the current playlist, or null if the playlist is not loaded.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // The field is static, so the playlist outlives this service instance and is shared with
        // any caller of getCurrentPlaylist.
        Audioplayer_1611694257_824f5a42a5_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1611694257_824f5a42a5_PlaylistManager.currentPlaylist;
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Every status change is also written to shared preferences under "STATUS"; commit writes
        // synchronously, and the shown callers run on the worker thread.
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev904880.app1151197.Audioplayer_1611694257_824f5a42a5.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gets the most recent (likely current) state of playlist PlaylistManager, from shared preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev904880.app1151197.Audioplayer_1611694257_824f5a42a5.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored value is a PlaylistStatus name written by saveStatusPref; valueOf
                // throws IllegalArgumentException for any string that is not a constant name, and
                // with no stored value the result stays UNKNOWN.
                final String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /**
     * These helpers read the persisted status, so they report the last recorded step even after
     * the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(Audioplayer_1611694257_824f5a42a5_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1611694257_824f5a42a5_PlaylistManager.class);
        loadIntent.putExtra(Audioplayer_1611694257_824f5a42a5_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the freshness check, so a load started from this intent accepts
        // a file of any age.
        loadIntent.putExtra(Audioplayer_1611694257_824f5a42a5_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void broadcastSaved(final String filename) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reason comes from the status field, so callers set the status before broadcasting
        // the error.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) resultIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(resultIntent);
    }
}
