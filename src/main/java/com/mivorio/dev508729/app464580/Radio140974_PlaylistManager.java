/*
 * Runs as an IntentService that loads a playlist from a file, builds an expanded playlist from
 * string-array resources, and saves a playlist, announcing each outcome by broadcast intents.
 * Every step writes a status both to a volatile field and to a private SharedPreferences entry, so
 * the static helpers can read it from any ContextWrapper without holding the service. The loaded
 * or expanded playlist is kept in a static field, and EXPAND and SAVE act on whatever the last
 * successful LOAD or EXPAND left there. CANCEL intents are caught in onStartCommand on the main
 * thread, which sets a flag and cancels the active loader or expander while onHandleIntent works
 * on the worker thread.
 */
package com.mivorio.dev508729.app464580;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio140974_PlaylistManager extends IntentService
{
   /**
    * Shared by all instances and the static accessors; set only after a successful load or
    * expansion, or through setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   
   /**
    * Holds the last value passed to setStatus; volatile because onDestroy reads it on the main
    * thread while onHandleIntent writes it on the worker thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set by a CANCEL intent and never cleared in the shown code, so it stays set for the rest of
    * this instance's life.
    */
   private volatile boolean cancelled;
   /**
    * The PlaylistFile of the most recent load or save; onDestroy and CANCEL reach it through this
    * field.
    */
   private volatile Playlist.PlaylistFile loader;
   /**
    * The expander of the most recent EXPAND, kept here so the main thread can cancel it.
    */
   private volatile Playlist.PlaylistExpander expander;
   

   static Playlist getCurrentPlaylist()
   {
      return(currentPlaylist);
   }
   
   static void setCurrentPlaylist(Playlist current_playlist)
   {
      currentPlaylist = current_playlist;
   }
   
   /**
    * Reads the stored status, not the field, so it works without a service instance; UNKNOWN is
    * returned when nothing has been stored yet.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus s = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         s = PlaylistStatus.valueOf(value);
      }
      return(s);
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus s = getStatus(context);
      return(s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus s = getStatus(context);
      return(s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
   }
   
   static boolean isExpanding(ContextWrapper context)
   {
      return(getStatus(context) == PlaylistStatus.EXPANDING);
   }
   
   
   public Radio140974_PlaylistManager()
   {
      super("Radio140974_PlaylistManager");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
   }
   
   @Override
   public void onDestroy()
   {
      // Nothing is cancelled while status is SAVING, so a save in progress keeps running; a
      // pending or running load is marked CANCELLED.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
         loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.action.LOAD".equals(action)) {
            // The status is stored before any work starts, so static callers see LOADING for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);
            final String playlist_filename = intent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME");
            // Default maximum age is one day.
            final long max_age = intent.getLongExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            
            // A max age of 0 or less turns off the staleness check in loadPlaylist; the default
            // 86400000 ms is 24 × 60 × 60 × 1000.
            if (playlist_filename != null && !"".equals(playlist_filename)) {
               // Load the playlist file.
               Playlist p = loadPlaylist(playlist_filename, max_age);

               // All three sources are checked because a CANCEL can arrive on the main thread at
               // any point during loadPlaylist; a playlist returned in that case is dropped.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                  // Loading has been cancelled.
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(playlist_filename, null);
               }
               else if (p != null) {
                  // Successfully loaded the playlist file.
                  if (p != null) {
                     Intent bcast = new Intent();
                     bcast.setAction("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     bcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status stays FRESH, as loadPlaylist set it, and the playlist is stored
                     // before the broadcast, so receivers can read it through getCurrentPlaylist.
                     currentPlaylist = p;
                     bcast.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", playlist_filename);
                     sendBroadcast(bcast);
                  }
               }
               else {
                  Intent bcast = new Intent();
                  bcast.setAction("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  bcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries the reason loadPlaylist left, such as STALE, NOT_FOUND or
                  // ERROR_LOADING, so receivers can tell an old cache file from a missing or
                  // broken one.
                  bcast.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS", status.name());
                  bcast.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", playlist_filename);
                  sendBroadcast(bcast);
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(playlist_filename, null);
            }
         }
         else if ("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on the playlist left by an earlier LOAD or EXPAND; without one,
            // ERROR_EXPANDING is broadcast with no filename or id.
            final Playlist p = currentPlaylist;
            if (p != null) {
               // Load expansion info from application resources.
               final String playlist_id = p.playlistId;
               // Each resource ID is 0 when its extra is missing.
               final int files_id = intent.getIntExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titles_id = intent.getIntExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descs_id = intent.getIntExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int types_id = intent.getIntExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               final String cache_filename = intent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME");
               // A missing filename gives null, which passes the empty-string test, so the flag
               // alone decides; savePlaylist then rejects the null name with ERROR_SAVING.
               final boolean save_after_expanding = !"".equals(cache_filename) && intent.getBooleanExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               
               Playlist expanded = null;
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, p.playlistId);
               }
               else if (p != null){
                  final Resources r = getResources();
                  if (r != null) {
                     // The expander goes into the field before the tracks are built, so a CANCEL
                     // handled in onStartCommand can reach it mid-build.
                     expander = new Playlist.PlaylistExpander(p.playlistId, p.title);
                     if (expander != null) {
                        String[] files = r.getStringArray(files_id);
                        String[] titles = r.getStringArray(titles_id);
                        String[] descs = r.getStringArray(descs_id);
                        String[] types = r.getStringArray(types_id);
                        // Playback settings are copied from the source playlist; only the tracks
                        // come from the resource arrays.
                        expander.expansionMode = p.expansionMode;
                        expander.activityClassName = p.activityClassName;
                        expander.repeatMode = p.repeatMode;
                        expander.shuffleMode = p.shuffleMode;
                        // expanded stays null when getResources returns null, and that leads to
                        // ERROR_EXPANDING below.
                        expanded = expander.addTracks(files, titles, descs, types).build();
                     }
                  }
               }
               
               if (cancelled) {
                  // Cancellation was already reported above.
               }
               else if (expander != null && expander.isCancelled()) {
                  // Expanding has been cancelled.
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist_id);
               }
               else if (expanded != null) {
                  // Expansion succeeded.
                  setStatus(PlaylistStatus.EXPANDED);
                  if (expanded != null) {
                     // Tell interested parties about the expansion.
                     Intent bcast = new Intent();
                     bcast.setAction("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     bcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the current one before receivers are told.
                     currentPlaylist = expanded;
                     bcast.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
                     // Send the broadcast intent.
                     sendBroadcast(bcast);
                  }
                  
                  // A failed save changes the status from EXPANDED to ERROR_SAVING after
                  // PLAYLIST_EXPANDED has been sent; a good save ends with SAVED.
                  if (save_after_expanding) {
                     savePlaylist(expanded, cache_filename);
                  }
               }
               else {
                  // Expansion failed!
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlist_id);
               }
            }
            else {
               // No current playlist!
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if ("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; a null playlist or a null or empty filename
            // ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME"));
         }
         else if ("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancel requests are handled in onStartCommand().
         }
      }
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.action.CANCEL".equals(action)) {
            // onStartCommand runs on the main thread while onHandleIntent runs on the worker, so
            // this flag and the cancel calls reach work already under way.
            cancelled = true;
            if (loader != null) {
               loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }
      
      // super queues every intent, CANCEL included, for onHandleIntent, which does nothing with
      // CANCEL.
      return(super.onStartCommand(intent, flags, startId));
   }
   
   private Playlist loadPlaylist(final String filename, final long max_age)
   {
      Playlist p = null;
      
      // A new PlaylistFile goes into the field before load, so a CANCEL can mark it while it
      // loads.
      loader = new Playlist.PlaylistFile();
      if (loader != null) {
         try {
            // now is taken before loading, so time spent reading the file does not count toward
            // the age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
               final long age = now - loader.savedTimeMillis;
               // With the default max age 86400000, a file saved 90000000 ms before now is STALE
               // and one saved 3600000 ms before is used; a save time in the future (age < 0) also
               // counts as stale.
               if (max_age > 0 && (age < 0 || age > max_age)) {
                  // The file was saved longer ago than the caller wants.
                  setStatus(PlaylistStatus.STALE);
               }
               else {
                  // The file was saved within acceptable limits. Use it!
                  p = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
            else if (!loader.isCancelled()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return(p);
   }
   
   private void savePlaylist(Playlist p, final String filename)
   {
      // A null playlist or a null or empty filename skips to the error path at the end.
      if (p != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         // The saving PlaylistFile replaces any loader; onDestroy leaves it running because the
         // status is SAVING.
         loader = new Playlist.PlaylistFile(p);
         if (loader != null) {
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               Intent bcast = new Intent();
               bcast.setAction("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.broadcast.PLAYLIST_SAVED");
               bcast.addCategory(Intent.CATEGORY_DEFAULT);
               bcast.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", filename);
               sendBroadcast(bcast);
               // Returning here skips the error path; an IOException falls through to
               // ERROR_SAVING.
               return;
            }
            catch (IOException e) {
               e.printStackTrace();
            }
         }
         else {
            return;
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   /**
    * The field is set first, then the name is written with a synchronous commit(), so getStatus in
    * another component sees the new value once this returns.
    */
   private void setStatus(PlaylistStatus s)
   {
      status = s;
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null)  {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("STATUS", s.name());
            ed.commit();
         }
      }
   }
   
   private void broadcastError(final String filename, final String playlist_id)
   {
      Intent bcast = new Intent();
      bcast.setAction("com.mivorio.dev508729.app464580.Radio140974.PlaylistManager.broadcast.ERROR");
      bcast.addCategory(Intent.CATEGORY_DEFAULT);
      // STATUS is the value set just before each call, so receivers can tell cancellation from
      // failure; FILENAME and PLAYLIST_ID are added only when they are non-null.
      bcast.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) {
         bcast.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlist_id != null) {
         bcast.putExtra("com.mivorio.dev508729.app464580.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
      }
      sendBroadcast(bcast);
   }
}
