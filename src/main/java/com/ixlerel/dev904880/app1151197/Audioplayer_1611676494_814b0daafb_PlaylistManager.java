/*
 * Runs playlist loading, expanding and saving on a background worker thread, then reports each
 * outcome to the rest of the app through local broadcasts. onHandleIntent takes LOAD, EXPAND and
 * SAVE intents one at a time. It sets a status, passes the work to loadPlaylist, savePlaylist or a
 * Playlist.PlaylistExpander, and broadcasts either a result or an error. The status is kept in a
 * volatile field and also written to SharedPreferences, so other components can query it through
 * the static getStatus helpers. CANCEL is handled on the main thread in onStartCommand, which
 * flags the store and expander that the worker thread is using.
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

public class Audioplayer_1611676494_814b0daafb_PlaylistManager extends IntentService
{
   private static final String PACKAGE = "com.ixlerel.dev904880.app1151197";
   /**
    * Names the SharedPreferences file used by writeStatus and getStatus, and is also the root of
    * every action and broadcast name.
    */
   private static final String PREFS_ID = PACKAGE + ".Audioplayer_1611676494_814b0daafb.PlaylistManager";
   private static final String PREFIX = PREFS_ID + ".";
   private static final String ACTION_PREFIX = PREFIX + "action.";
   private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
   
   /**
    * Static so it survives between service instances, since an IntentService stops itself once its
    * queue is empty. The broadcast helpers set it, and EXPAND and SAVE read it; nothing
    * synchronizes access to it.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcaster;
   /**
    * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it on
    * the worker thread; the same applies to store, expander and status.
    */
   private volatile boolean cancelled;   
   /**
    * Replaced by each load or save, so a cancel from the main thread reaches whichever file
    * operation is currently running.
    */
   private volatile Playlist.PlaylistFile store;
   private volatile Playlist.PlaylistExpander expander;   
   /**
    * Mirrors the last status that was persisted; the broadcast helpers read it to fill
    * PARAM_STATUS.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;   
   
   public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
   public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
   public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
   public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";   
   public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";   
   public static final String PARAM_MAX_AGE_MSECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String PARAM_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
   public static final String PARAM_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
   public static final String PARAM_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String PARAM_SAVE_AFTER_EXPAND = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String PARAM_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String PARAM_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
   public static final String PARAM_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
   public static final String PARAM_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";       

   public Audioplayer_1611676494_814b0daafb_PlaylistManager()
   {
      // The name passed to the superclass becomes the name of the IntentService worker thread.
      super("Audioplayer_1611676494_814b0daafb_PlaylistManager");
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      // Every broadcast helper dereferences broadcaster, so it must be set here before any intent
      // reaches onHandleIntent.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }
      
   @Override
   public void onDestroy()
   {
      // While the status is SAVING, a write in progress is not marked cancelled. In any other
      // state, a store that is still reading or writing is flagged CANCELLED.
      if (status != PlaylistStatus.SAVING)
      {
         if ((store != null) && (store.isReading() || store.isWriting()))
         {
            store.state = Playlist.PlaylistFile.FileState.CANCELLED;
         }
      }      
      if ((expander != null) && (expander.isRunning() || expander.isFinished()))
      {
         expander.cancel();
      }                  
      super.onDestroy();
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Cancellation is handled here because intents are queued and handled one after another. If
      // CANCEL went through onHandleIntent, it would wait behind the very work it is meant to
      // stop. The intent is still passed to the superclass afterwards, so it is also queued, but
      // onHandleIntent does nothing with it.
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;   
            if (store != null)
            {
               store.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            // stopSelf ends the service, which then runs onDestroy and cancels whatever is still
            // running.
            stopSelf();
         }
      }      
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(PARAM_FILENAME);             
            // When the extra is absent, the maximum age defaults to 86,400,000 ms, which is 24
            // hours. createLoadIntent passes 0 instead, which turns the age check off.
            final long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MSECS, 1000 * 60 * 60 * 24);
            if ((null == filename) || ("".equals(filename)))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);               
            }
            else
            {
               final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
               // Checked after loadPlaylist returns, because a cancel can arrive from the main
               // thread while the read is under way. The expander test also catches a cancel left
               // over from an earlier EXPAND in this same instance.
               if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);               
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     broadcastPlaylistLoaded(filename, playlist);
                  }
               }
               else
               {
                  // Reached when the playlist is null and nothing was cancelled. The status is
                  // then NOT_FOUND, STALE or ERROR_LOADING, and the broadcast carries it so
                  // receivers can tell these cases apart.
                  broadcastPlaylistNotLoaded(filename);               
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;         
            // Expansion builds on the playlist set by an earlier load or expand. If there is none,
            // ERROR_EXPANDING is broadcast without a filename or id.
            final Playlist oldPlaylist = getCurrentPlaylist();
            if (oldPlaylist != null)
            {
               final String id = oldPlaylist.id;
               // All four resource ids must be supplied. A missing extra gives 0, and
               // getStringArray throws Resources.NotFoundException for that id.
               final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
               final int trackTypeResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(PARAM_FILENAME);      
               // "".equals(null) is false, so a null filename still gives true here. savePlaylist
               // then rejects the null name and reports ERROR_SAVING.
               final boolean saveToFile = intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPAND, false) && (!"".equals(filename));
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, oldPlaylist.id);               
                  return;
               }               
               else if (oldPlaylist != null)
               {             
                  final Resources resources = getResources();
                  if (resources != null)
                  {
                     // The expander starts with the old playlist's id and title. fillExpander then
                     // copies the remaining metadata, and the four parallel resource arrays supply
                     // the tracks to append.
                     this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                     if (expander != null)
                     {
                        final String[] audioUrls = resources.getStringArray(filesResId);
                        final String[] audioTitles = resources.getStringArray(titlesResId);
                        final String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                        final String[] audioTrackTypes = resources.getStringArray(trackTypeResId);
                        fillExpander(expander, oldPlaylist);
                        playlist = expander.addTracks(audioUrls, audioTitles, audioDescriptions, audioTrackTypes).build();   
                     }
                  }
               }
               // A cancelled expander wins over a playlist that was already built; that result is
               // dropped.
               if ((expander != null) && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, id);               
               }
               else if (playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is handed the old playlist before broadcastPlaylistExpanded
                  // replaces the current one.
                  AudioService.onPlaylistExpanded(oldPlaylist);
                  if (playlist != null)
                  {
                     broadcastPlaylistExpanded(playlist);
                  }
                  // The save happens after the broadcast. The status then moves from EXPANDED to
                  // SAVING, and finally to SAVED or ERROR_SAVING.
                  if (saveToFile)
                  {
                     savePlaylist(playlist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, id);               
               }
            } 
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);               
            }   
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            final String filename =  intent.getStringExtra(PARAM_FILENAME); 
            // Saves whatever getCurrentPlaylist holds; if that is null, the result is ERROR_SAVING
            // and an error broadcast.
            savePlaylist(getCurrentPlaylist(), filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancellation is handled in onStartCommand
            ;
         }
      }     
   }

   /**
    * Copies the metadata that the expander constructor does not take, so the built playlist keeps
    * it.
    */
   private void fillExpander(Playlist.PlaylistExpander expander, Playlist playlist)
   {
      expander.author = playlist.author;
      expander.link = playlist.link;
      expander.imageUrl = playlist.imageUrl;
      expander.description = playlist.description;
   }   
   
   /**
    * Returns a playlist only when the read was neither cancelled nor failed and the file is new
    * enough. Example: start is 10,000, timestamp is 4,000 and the maximum age is 5,000. The age is
    * then 6,000, which exceeds 5,000, so the status becomes STALE and null is returned. A maximum
    * age of 0 or less accepts any age. Otherwise a timestamp later than start gives a negative
    * age, which is rejected.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist playlist = null;
      long age;
      
      // Assigned to the field before reading starts, so onStartCommand or onDestroy can mark this
      // read as cancelled.
      this.store = new Playlist.PlaylistFile();
      if (store != null)
      {
         try
         {
            // Taken before the read, so the time the read itself takes is not counted as age.
            final long start = System.currentTimeMillis();
            store.read(this, filename);
            // A cancelled read leaves the status at LOADING and returns null; onHandleIntent then
            // reports the cancellation.
            if ((!store.isCancelled()) && (!store.isFailed()))
            {
               age = start - store.timestamp;
               if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
               {
                  playlist = store.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            else if (store.isFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            // Must stay ahead of the IOException handler, because FileNotFoundException is a
            // subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
         }         
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return playlist;
   }

   /**
    * Rejects a null playlist or a null or empty filename before touching storage. Otherwise it
    * writes the file and broadcasts either success or an error.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);               
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);
         // Stored in the field so that onDestroy and a CANCEL can reach this write.
         this.store = new Playlist.PlaylistFile(playlist);
         if (store != null)
         {
            try
            {
               store.write(this, filename);
               setStatus(PlaylistStatus.SAVED);
               broadcastSaved(filename);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);               
            }
         }
      }
   }
   
   /**
    * Updates the in-memory status and also persists it, so the static queries see the same value.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      writeStatus("STATUS", status);      
   }
   
   private void writeStatus(String name, PlaylistStatus status)
   {
      final SharedPreferences prefs = getSharedPreferences(PREFS_ID, 0);
      if (prefs != null)
      {
         final SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null)
         {
            prefsEditor.putString(name, status.name());
            // commit writes synchronously, so the new status is stored before any broadcast that
            // follows; a receiver calling getStatus reads the updated value.
            prefsEditor.commit();
         }
      }
   }

   /**
    * Reads the persisted status, so it works from any component even when no service instance
    * exists. Without a stored value the result is UNKNOWN. valueOf throws IllegalArgumentException
    * if the stored name matches no enum constant.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs = context.getSharedPreferences(PREFS_ID, 0);
      if ((prefs != null) && (prefs.contains("STATUS")))
      {
         final String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(name);
      }
      return status;
   }   
     
   static boolean isExpanding(ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }
   
   /**
    * EXPANDING counts as busy both here and in isBusySaving.
    */
   static boolean isBusyLoading(ContextWrapper context)
   {
      final PlaylistStatus status = getStatus(context);
      return  (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);   
   }
      
   static boolean isBusySaving(ContextWrapper context)
   {
      final PlaylistStatus status = getStatus(context);
      return  (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);   
   }
   
   static Intent createLoadIntent(Context context, String filename)
   {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611676494_814b0daafb_PlaylistManager.class);
      intent.putExtra(PARAM_FILENAME, filename);
      // A maximum age of 0 makes loadPlaylist accept a stored playlist of any age.
      intent.putExtra(PARAM_MAX_AGE_MSECS, 0L);
      return intent;
   }
   
   private void broadcastSaved(String filename)
   {
      final Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(PARAM_FILENAME, filename);
      broadcaster.sendBroadcast(intent);
   }
   
   private void broadcastPlaylistLoaded(String filename, Playlist playlist)
   {
      final Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so receivers that call getCurrentPlaylist get the new playlist.
      setCurrentPlaylist(playlist);
      intent.putExtra(PARAM_FILENAME, filename);
      intent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(intent);
   }   

   private void broadcastPlaylistExpanded(Playlist playlist)
   {
      final Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      setCurrentPlaylist(playlist);
      intent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(intent);
   }  
   
   private void broadcastPlaylistNotLoaded(String filename)
   {
      final Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the current status so receivers can see why the playlist was not loaded.
      intent.putExtra(PARAM_STATUS, status.name());
      intent.putExtra(PARAM_FILENAME, filename);   
      broadcaster.sendBroadcast(intent);
   }     
   
   private void broadcastError(String filename, String playlistId)
   {
      final Intent intent = new Intent();
      intent.setAction(ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status is always included. The filename and playlist id are added only when they are
      // not null, so receivers must allow for either being absent.
      intent.putExtra(PARAM_STATUS, status.name());
      if (filename != null)
      {
         intent.putExtra(PARAM_FILENAME, filename);  
      }         
      if (playlistId != null)
      {
         intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(intent);
   }  
   
   /**
    * Returns the prefix that every action and broadcast name in this class starts with.
    */
   public static String getActionPrefix()
   {
      return PREFIX;
   }
}
