/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeps the result in a
 * static current playlist, and reports each outcome through local broadcasts. onStartCommand
 * handles cancel requests at once on the main thread. onHandleIntent then runs the queued LOAD,
 * EXPAND and SAVE requests one at a time. Every step records a PlaylistStatus both in a field and
 * in shared preferences, so getStatus and its helpers can read progress from elsewhere.
 * playlistFile and expander hold the work in progress, so that a cancel or onDestroy on another
 * thread can stop it.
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

public class Audioplayer_1611694006_ebbb282a5f_PlaylistManager extends IntentService {
	
	/**
	 * Shared by all callers and service instances. A successful load (via broadcastLoaded) or
	 * expand replaces it, and EXPAND and SAVE read it.
	 */
	static private Playlist currentPlaylist;
	
	/**
	 * Set on the main thread and read on the worker thread, hence volatile. It is never reset
	 * within an instance, so any EXPAND handled after a cancel ends as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last setStatus call. broadcastError and broadcastNotLoaded send its name as the
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by each load and save. The main thread writes its state from onStartCommand and
	 * onDestroy while the worker may still be using it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    public Audioplayer_1611694006_ebbb282a5f_PlaylistManager() {
        super("Audioplayer_1611694006_ebbb282a5f_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Created here because onCreate runs before any intent reaches onHandleIntent, and every
    	// broadcast method uses this manager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// While a save is in progress the file is left alone, so a write already started is not
		// marked cancelled. Otherwise an active read or write is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isReading() || playlistFile.isWriting()) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
    	
    	super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, before they reach the worker queue.
		if (intent != null) {
			final String action = intent.getAction();

			// Sets every cancel signal: the flag, the file state (whatever it was) and the
			// expander, then asks the service to stop.
			if ("com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}

		// Every intent is still queued, including CANCEL, which later reaches the empty CANCEL
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILENAME");
            	// The default of 86400000 ms is 24 hours and applies only when the extra is
            	// absent. createLoadIntent passes 0, which turns off the age check in
            	// loadPlaylist.
            	final long maxAgeInMillisecs = intent.getLongExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
            	
               // With an empty filename the error broadcast carries FILENAME as ""; with a null
               // filename it carries no FILENAME extra.
               if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
					return;
				}
				
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
               
				// Checked after the load so that a cancel arriving during the read wins over its
				// result. This overwrites whatever status loadPlaylist set.
				if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null result covers stale, missing and unreadable files. loadPlaylist has
				// already set the matching status, and the broadcast carries it.
				if (loadedPlaylist == null) {
					broadcastNotLoaded(filename);
					return;
				}

				broadcastLoaded(filename, loadedPlaylist);
            }
            else if ("com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// The shared field is read once; the rest of this branch works on this local
            	// reference.
            	Playlist playlistToExpand = currentPlaylist;
            	
            	if (playlistToExpand == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
        		final String playlistId = playlistToExpand.id;
            	
            	// All four ids must name string-array resources. A missing extra gives 0, which
            	// getStringArray rejects with Resources.NotFoundException.
            	final int filesResId = intent.getIntExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILES_RES_ID", 0);
            	final int titlesResId = intent.getIntExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.TITLES_RES_ID", 0);
            	final int descriptionsResId = intent.getIntExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	final int trackTypesResId = intent.getIntExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	final String filename = intent.getStringExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILENAME");
            	// A null filename passes the empty-string test. With the flag set, doSave is then
            	// true and savePlaylist reports ERROR_SAVING.
            	boolean doSave = !"".equals(filename) &&
					intent.getBooleanExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expandedPlaylist = null;

				// This early exit skips reading the resources when a cancel has already arrived.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistToExpand.id);
					return;
				}
				else {
					if (playlistToExpand != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Carries the playback mode, index, repeat mode and position over
								// to the expanded playlist.
								expander.playlistMode = playlistToExpand.playlistMode;
								expander.currentIndex = playlistToExpand.currentIndex;
								expander.repeatMode = playlistToExpand.repeatMode;
								expander.currentPosition = playlistToExpand.currentPosition;
								
								expandedPlaylist = expander
									.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				}
					
				// A cancel from the main thread during addTracks or build is caught here, before
				// anything is published.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
					return;
				}

               if (expandedPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            	else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is handed the playlist as it was before expansion, not
					// expandedPlaylist.
					AudioService.onPlaylistExpanded(playlistToExpand);

					if (expandedPlaylist != null) {
						final Intent expandedBroadcastIntent = new Intent();
						expandedBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before the broadcast, so receivers that call getCurrentPlaylist
						// get the expanded playlist.
						currentPlaylist = expandedPlaylist;
						expandedBroadcastIntent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

						broadcastManager.sendBroadcast(expandedBroadcastIntent);
					}

					// Saving runs after the EXPANDED broadcast. The persisted status therefore
					// ends as SAVED or ERROR_SAVING rather than EXPANDED.
					if (doSave) {
						savePlaylist(expandedPlaylist, filename);
					}
            	}
            }
            else if ("com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);

           		final String filename = intent.getStringExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current when the request is handled; if it is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
            }
            else if ("com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager.action.CANCEL".equals(action)) {
            	
            }
        }
    }
	
	/**
	 * Returns null for a cancelled, failed, stale, missing or unreadable file. A failed read sets
	 * ERROR_LOADING; for a cancelled read, the status the caller set is left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stored in the field so that a cancel on the main thread can change its state while read
		// blocks.
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile == null) {
			return null;
		}

		// Taken before the read starts, so age is measured from the moment loading began.
		final long now = System.currentTimeMillis();
		Playlist p = null;

		try {
			playlistFile.read(this, filename);

			if (playlistFile.isCancelled() || playlistFile.isFailed()) {
				if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			final long ageInMillisecs = now - playlistFile.timestamp;

			// With maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age exceeds the
			// limit and the file is STALE. A timestamp in the future (negative age) is also STALE.
			// A zero or negative limit accepts any age.
			if (maxAgeMillis > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			}
			else {
				p = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// FRESH is set and AudioService is notified here, before the caller's cancel check
				// and broadcast.
				AudioService.onPlaylistLoaded(p);
			}
		}
		catch (FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return p;
	}
	
	/**
	 * Called both from SAVE and after EXPAND with doSave. A null playlist, or a null or empty
	 * filename, gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Assigned to the field so that a cancel can reach it; onDestroy skips it while status is
		// SAVING.
		playlistFile = new Playlist.PlaylistFile(playlist);
		
		if (playlistFile == null) {
			return;
		}

		try {
			playlistFile.write(this, filename);
			// SAVED is set only when write returns without throwing.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
    /**
     * Updates the in-memory field for broadcasts and the preference for readers outside this
     * instance.
     */
    private void setStatus(PlaylistStatus s) {
    	status = s;
    	persistStatus("STATUS", s);
    }
    
    private void persistStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(
    			"com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager", 0);
    	
    	if (prefs != null) {
        	SharedPreferences.Editor edit = prefs.edit();
        	
        	if (edit != null) {
        		edit.putString(key, status.name());
        		// commit writes synchronously on the worker thread, so a later getStatus sees the
        		// new value.
        		edit.commit();
        	}
    	}
    }
    
    /**
     * Reads the same preferences file and key that persistStatus writes. It returns UNKNOWN if
     * nothing was stored. valueOf throws IllegalArgumentException for a stored name that is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager", 0);
								
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
    	return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Targets this service explicitly. A max age of 0 accepts a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager.action.LOAD",
				null, context, Audioplayer_1611694006_ebbb282a5f_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }
		
	/**
	 * Sets the shared current playlist before sending, so receivers see it. The playlist must be
	 * non-null because its id is read.
	 */
	private void broadcastLoaded(String filename, Playlist expandedPlaylist) {
		final Intent playlistNotLoadedIntent = new Intent();

		playlistNotLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		currentPlaylist = expandedPlaylist;

		playlistNotLoadedIntent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILENAME", filename);
		playlistNotLoadedIntent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

		broadcastManager.sendBroadcast(playlistNotLoadedIntent);
	}
		
	private void broadcastSaved(String filename) {
		final Intent playlistNotLoadedIntent = new Intent();
		playlistNotLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistNotLoadedIntent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(playlistNotLoadedIntent);
	}
	
	/**
	 * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must handle either extra
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			statusIntent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			statusIntent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(statusIntent);
	}
	
	/**
	 * Sent when loading finished without a playlist; STATUS tells receivers whether the file was
	 * stale, missing or unreadable.
	 */
	private void broadcastNotLoaded(String filename) {		
		final Intent statusIntent = new Intent();
		statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.STATUS", status.name());
		statusIntent.putExtra("com.ixlerel.dev904880.app1151197.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(statusIntent);
	}
	
	/**
	 * Broadcast actions append "broadcast.…" to this prefix. The request actions such as
	 * action.LOAD use the same prefix.
	 */
	static public String getActionPrefix() {
		return "com.ixlerel.dev904880.app1151197.Audioplayer_1611694006_ebbb282a5f.PlaylistManager.";
	}
}
