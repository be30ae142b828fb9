/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeps the result in a
 * process-wide static field and reports each outcome through local broadcasts. Each step records a
 * status both in a volatile field and in shared preferences, so other components can check
 * progress through readStatus and its helpers without binding to the service. Cancel requests are
 * acted on in onStartCommand on the main thread, where they flag the current file loader and
 * expander while work is still running. Expand and save both read the static playlist, so a
 * successful load or a setLoadedPlaylist call must come first.
 */
package com.ixlerel.dev904880.app1151197;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611694469_b1c41c3d07_PlaylistManager extends IntentService {
  /**
   * Set by a successful load or expand and read by expand and save. It stays null until one of
   * those succeeds, and it is shared with other classes through the static accessors without
   * synchronization.
   */
  private static Playlist loadedPlaylist = null;

  static void setLoadedPlaylist(Playlist pl) {
    loadedPlaylist = pl;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  private LocalBroadcastManager broadcastManager = null;

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread. The cancelled flag is only ever set to true, so it
   * stays set for the life of this service instance.
   */
  private volatile boolean cancelled = false;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistFile loader = null;
  private volatile Playlist.PlaylistExpander expander = null;

  private static final String ACTION_PREFIX = "com.ixlerel.dev904880.app1151197.Audioplayer_1611694469_b1c41c3d07.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.ixlerel.dev904880.app1151197.PlaylistManager.";

  /**
   * Receivers use this prefix to build the broadcast action strings for their filters.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  private static final String PREFS_LOCATION = "com.ixlerel.dev904880.app1151197.Audioplayer_1611694469_b1c41c3d07.PlaylistManager";
  private static final String PREFS_STATUS_KEY = "STATUS";

  public Audioplayer_1611694469_b1c41c3d07_PlaylistManager() {
    super("Audioplayer_1611694469_b1c41c3d07_PlaylistManager");
  }

  @Override
  public void onDestroy() {
    // A save in progress is left running. Any other file read or write is marked cancelled, as is
    // any pending or running expansion.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isReading() || loader.isWriting())) {
        loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // This check runs before the intent is queued, so a cancel takes effect while a long load or
      // expand is still running. The intent is then still queued, and onHandleIntent ignores it.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent, the maximum age defaults to 86400000 ms, which is one day.
        // createLoadIntent passes 0, which turns off the staleness check.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist pl = loadPlaylist(fileName, maxAge);
        // Cancellation is checked after loading finishes and overrides any playlist that was
        // returned.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        } else if (pl != null) {
          if (pl != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = pl;
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          // A null result means not found, stale or a read error. The status name is sent so
          // receivers can tell these cases apart.
          final Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, fileName);
          broadcastManager.sendBroadcast(broadcast);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The playlist is copied to a local variable so that a later change to the static field
        // cannot affect this expansion.
        final Playlist basePlaylist = loadedPlaylist;
        if (basePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String originalPlaylistId = basePlaylist.id;
        // Each id defaults to 0 when absent. Resources.getStringArray throws for an id that is not
        // found, so callers must supply all four array resource ids.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A save follows only if the flag is set and the file name is not empty. A null file name
        // passes this check, but savePlaylist then reports ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist expanded = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylist.id);
          return;
        } else if (basePlaylist != null) {
          final Resources res = getResources();
          if (res != null) {
            // The expander is stored in a field so that onStartCommand and onDestroy can cancel it
            // from the main thread.
            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
            if (this.expander != null) {
              final String[] files = res.getStringArray(filesResId);
              final String[] titles = res.getStringArray(titlesResId);
              final String[] descriptions = res.getStringArray(descriptionsResId);
              final String[] trackTypes = res.getStringArray(trackTypesResId);
              this.expander.description = basePlaylist.description;
              this.expander.imageUrl = basePlaylist.imageUrl;
              this.expander.author = basePlaylist.author;
              this.expander.link = basePlaylist.link;
              // The base playlist's metadata is copied, then tracks from the four parallel
              // resource arrays are added before building.
              expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Cancellation takes precedence over a built playlist.
        if (this.expander != null && this.expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylistId);
        } else if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // The audio service is given the playlist as it was before expansion, not the expanded
          // one.
          AudioService.onPlaylistExpanded(basePlaylist);
          if (expanded != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is updated before the broadcast is sent, so receivers that call
            // getLoadedPlaylist see the expanded playlist.
            loadedPlaylist = expanded;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(broadcast);
          }
          // The save result is reported separately, through a SAVED or ERROR broadcast.
          if (saveAfterExpanding) {
            savePlaylist(expanded, fileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, originalPlaylistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Whatever playlist is currently held is saved. If it is null, or the file name is null or
        // empty, the status becomes ERROR_SAVING.
        savePlaylist(loadedPlaylist, fileName);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Reads the file and returns a playlist only if it is neither cancelled, failed nor stale.
   * Otherwise it returns null and leaves the reason in status, except after a cancel, when the
   * status stays LOADING for the caller to resolve.
   */
  private Playlist loadPlaylist(final String fileName, long maxAge) {
    Playlist pl = null;
    loader = new Playlist.PlaylistFile();
    if (loader != null) {
      try {
        // The current time is taken before reading, so the time spent reading is not counted
        // toward the file's age.
        final long now = System.currentTimeMillis();
        loader.read(this, fileName);
        if (loader.isCancelled() || loader.isFailed()) {
          // cancelled or failed: nothing to return
          if (loader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          boolean fresh = true;
          long age = now - loader.timestamp;
          // maxAge 0 means that we never consider anything stale
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            fresh = false;
          }
          if (fresh) {
            pl = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is notified only of fresh playlists.
            AudioService.onPlaylistLoaded(pl);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return pl;
  }

  /**
   * Writes the playlist and broadcasts SAVED. A null playlist, a missing file name or a write
   * failure all end in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(final Playlist pl, final String fileName) {
    boolean error = false;
    if (pl != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      // The writer replaces the loader field so that a cancel request can reach it. onDestroy
      // skips it while the status is SAVING.
      loader = new Playlist.PlaylistFile(pl);
      if (loader == null) {
        return;
      }
      try {
        loader.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
      } catch (IOException e) {
        e.printStackTrace();
        error = true;
      }
    } else {
      error = true;
    }
    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }


  /**
   * The in-memory value serves this instance's broadcasts, and the persisted copy serves
   * readStatus callers.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    persistStatus(PREFS_STATUS_KEY, s);
  }

  private void persistStatus(final String key, PlaylistStatus status) {
    SharedPreferences p = getSharedPreferences(PREFS_LOCATION, Context.MODE_PRIVATE);
    if (p != null) {
      SharedPreferences.Editor e = p.edit();
      if (e != null) {
        e.putString(key, status.name());
        // commit writes synchronously, so the new status has been stored by the time setStatus
        // returns.
        e.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
   * stored name does not match any constant.
   */
  static PlaylistStatus readStatus(final ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences p = ctx.getSharedPreferences(PREFS_LOCATION, Context.MODE_PRIVATE);
    if (p != null && p.contains(PREFS_STATUS_KEY)) {
      status = PlaylistStatus.valueOf(p.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(final ContextWrapper ctx) {
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
    final PlaylistStatus s = readStatus(ctx);
    return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(final ContextWrapper ctx) {
    final PlaylistStatus s = readStatus(ctx);
    return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
  }

  static Intent createLoadIntent(final Context ctx, final String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1611694469_b1c41c3d07_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // A maximum age of 0 means the loaded file is never treated as stale.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private void broadcastSaved(final String fileName) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastError(final String fileName, final String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status field is included in the broadcast, so callers must call setStatus before
    // this method to report the right state.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      broadcast.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }
}
