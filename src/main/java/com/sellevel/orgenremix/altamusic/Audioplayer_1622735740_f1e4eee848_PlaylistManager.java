/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from resource string arrays, and saving it back to a file.
 * onHandleIntent picks one path by intent action. Each step records a status through setStatus,
 * which keeps it in a field and commits it to SharedPreferences so the static query helpers can
 * read it from any component. Results go out as local broadcasts, and a loaded or expanded
 * playlist is kept in a static field that later EXPAND and SAVE requests read. A CANCEL intent
 * takes effect in onStartCommand on the main thread, which flags and cancels whatever loader or
 * expander is in flight.
 */
package com.sellevel.orgenremix.altamusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1622735740_f1e4eee848_PlaylistManager extends IntentService {
   /**
    * Set only by a CANCEL request in onStartCommand and read on the worker thread, hence volatile;
    * nothing in this class clears it, so later LOAD and EXPAND requests in this instance end as
    * cancelled.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcaster;
   /**
    * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
    * broadcast send its name.
    */
   private volatile PlaylistStatus status;
   /**
    * Static so it outlives each service instance; LOAD and EXPAND replace it on success, and
    * EXPAND and SAVE read it.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because it is created on the worker thread but cancelled from onStartCommand or
    * onDestroy on the main thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;

   public Audioplayer_1622735740_f1e4eee848_PlaylistManager() {
      super("Audioplayer_1622735740_f1e4eee848_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Sets max age 0, which turns off the staleness check in loadPlaylist; an intent without this
    * extra gets 86400000 ms (24 hours) instead.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.sellevel.orgenremix.altamusic.Audioplayer_1622735740_f1e4eee848.PlaylistManager.action.LOAD", null, context, Audioplayer_1622735740_f1e4eee848_PlaylistManager.class);
      intent.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null on cancel, loader failure, staleness or I/O error. On cancel the status stays
    * as the caller left it (LOADING); a loader failure sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      this.loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if (this.loader != null) {
         PlaylistStatus failureStatus;
         try {
            // Captured before open, so age is measured from when the load began.
            long now = System.currentTimeMillis();
            this.loader.open(this, fileName);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
               if (this.loader.hasFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return playlist;
            }

            // a positive max age rejects playlists that are older (or dated in the future)
            long age = now - this.loader.timestamp;
            // Example: maxAgeMillis 86400000 and a timestamp 172800000 ms before now give age
            // 172800000, which is too old, so the status becomes STALE and null is returned.
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return playlist;
            }

            playlist = this.loader.createPlaylist(this);
            // FRESH is committed before AudioService is told; the PLAYLIST_LOADED broadcast comes
            // later, from onHandleIntent.
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
         } catch (FileNotFoundException e) {
            failureStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            failureStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(failureStatus);
      }

      return playlist;
   }

   /**
    * Reads the persisted status, so it reflects the last committed value even after the service
    * instance that wrote it is gone; UNKNOWN when nothing has been stored yet. Stored values come
    * from saveStatus as enum names, so valueOf maps them back.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      SharedPreferences prefs = wrapper.getSharedPreferences("com.sellevel.orgenremix.altamusic.Audioplayer_1622735740_f1e4eee848.PlaylistManager", Context.MODE_PRIVATE);
      return prefs != null && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
   }

   /**
    * Every action and broadcast string in this class starts with this prefix; the extra keys use a
    * different one.
    */
   public static String getActionPrefix() {
      return "com.sellevel.orgenremix.altamusic.Audioplayer_1622735740_f1e4eee848.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty name skips the write and reports ERROR_SAVING with an
    * error broadcast. The new loader replaces the field, so it is the object onDestroy and
    * onStartCommand will cancel. An IOException during write also falls through to the error path.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if (playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader == null) {
            return;
         }

         try {
            this.loader.write(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * The field changes first and the preferences are then committed synchronously, so getStatus
    * callers see the new value once this returns.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   private void broadcastPlaylistSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.sellevel.orgenremix.altamusic.Audioplayer_1622735740_f1e4eee848.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILENAME", fileName);
      this.broadcaster.sendBroadcast(intent);
   }

   private void saveStatus(String key, PlaylistStatus value) {
      // Same preferences file that getStatus reads.
      SharedPreferences prefs = this.getSharedPreferences("com.sellevel.orgenremix.altamusic.Audioplayer_1622735740_f1e4eee848.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, value.name());
         } else {
            return;
         }

         // commit rather than apply, so the status is on disk before the next step runs.
         editor.commit();
      }
   }

   /**
    * Receivers tell failure kinds apart by the status extra; load and save failures pass a file
    * name, expand failures a playlist id.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.sellevel.orgenremix.altamusic.Audioplayer_1622735740_f1e4eee848.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.STATUS", this.status.name());
      if (fileName != null) {
         intent.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILENAME", fileName);
      }

      if (playlistId != null) {
         intent.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcaster.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These checks use the persisted status, not the field, so they work without a service
    * instance.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   public void onCreate() {
      super.onCreate();
      // Must run before any broadcast; onCreate always precedes onHandleIntent.
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   public void onDestroy() {
      // A running read is cancelled, but while the status is SAVING the loader is left alone so a
      // write can finish.
      if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
         this.loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCEL;
      }

      if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         String idOrFileName;
         String fileName;
         if ("com.sellevel.orgenremix.altamusic.Audioplayer_1622735740_f1e4eee848.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is committed before the file name is checked, so isLoadingOrExpanding
            // reports true for the whole request.
            this.setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
               // Any of the three cancellation signals discards the result, even a loaded
               // playlist, and reports CANCELLED_LOADING. A null result with no cancellation means
               // STALE, NOT_FOUND or ERROR_LOADING, carried in the not-loaded broadcast's status
               // extra.
               if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if (loaded == null) {
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.sellevel.orgenremix.altamusic.Audioplayer_1622735740_f1e4eee848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                     notLoadedIntent.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.STATUS", this.status.name());
                     notLoadedIntent.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILENAME", fileName);
                     this.broadcaster.sendBroadcast(notLoadedIntent);
                  } else if (loaded != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.sellevel.orgenremix.altamusic.Audioplayer_1622735740_f1e4eee848.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory("android.intent.category.DEFAULT");
                     // Stored before broadcasting so a receiver calling getCurrentPlaylist gets
                     // the new playlist.
                     this.setCurrentPlaylist(loaded);
                     loadedIntent.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILENAME", fileName);
                     loadedIntent.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                     this.broadcaster.sendBroadcast(loadedIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               }
            } else {
               // A missing or empty file name fails without touching the loader.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else if ("com.sellevel.orgenremix.altamusic.Audioplayer_1622735740_f1e4eee848.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist already set by an earlier LOAD or EXPAND; otherwise it ends
            // at ERROR_EXPANDING.
            Playlist playlist = this.getCurrentPlaylist();
            if (playlist != null) {
               idOrFileName = playlist.id;
               // Each of the four resource IDs defaults to 0, so the caller must supply all of
               // them for getStringArray to find the arrays.
               int filesResId = intent.getIntExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String saveFileName = intent.getStringExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILENAME");
               // Only an empty name is excluded here; a missing name still enables saving, and
               // savePlaylist then reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist expanded = null;
               // The flag is checked once before building; cancellation during the build is
               // detected through expander.isCancelled below.
               if (this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
                  return;
               } else if (playlist != null) {
                  Resources resources = this.getResources();
                  if (resources != null) {
                     // The expander starts from the current playlist's id and title and copies its
                     // other metadata, so the expanded playlist keeps the same id.
                     this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.description = playlist.description;
                        this.expander.artwork = playlist.artwork;
                        this.expander.author = playlist.author;
                        this.expander.category = playlist.category;
                        // The four arrays are passed together in this order to addTracks.
                        expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // A cancelled expander yields CANCELLED_EXPANDING even if build returned a
               // playlist.
               if (this.expander == null || !this.expander.isCancelled()) {
                  if (expanded != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     // AudioService gets the playlist before it replaces the current one and
                     // before the broadcast.
                     AudioService.onPlaylistExpanded(expanded);
                     if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.sellevel.orgenremix.altamusic.Audioplayer_1622735740_f1e4eee848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        this.setCurrentPlaylist(expanded);
                        Playlist current = this.getCurrentPlaylist();
                        if (current != null) {
                           expandedIntent.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.PLAYLIST_ID", current.id);
                           this.broadcaster.sendBroadcast(expandedIntent);
                        }
                     }

                     if (saveAfterExpanding) {
                        // Runs on the same worker thread right after the expanded broadcast,
                        // moving the status from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        this.savePlaylist(expanded, saveFileName);
                     }
                     return;
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, idOrFileName);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, idOrFileName);
                  return;
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if ("com.sellevel.orgenremix.altamusic.Audioplayer_1622735740_f1e4eee848.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            idOrFileName = intent.getStringExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist the last LOAD or EXPAND left; if there is none, savePlaylist
            // reports ERROR_SAVING.
            Playlist toSave = this.getCurrentPlaylist();
            this.savePlaylist(toSave, idOrFileName);
         } else if ("com.sellevel.orgenremix.altamusic.Audioplayer_1622735740_f1e4eee848.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
            ;
         }

      }
   }

   /**
    * Runs on the main thread for every start request, before super queues the intent for
    * onHandleIntent. That ordering lets CANCEL reach running work, which is on the worker thread,
    * instead of waiting behind it.
    */
   public int onStartCommand(Intent intent, int flags, int startId) {
      // a cancel request stops running work right away instead of waiting in the queue
      if (intent != null && "com.sellevel.orgenremix.altamusic.Audioplayer_1622735740_f1e4eee848.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if (this.loader != null) {
            this.loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCEL;
         }

         if (this.expander != null) {
            this.expander.cancel();
         }

         // Stopping the service also runs onDestroy, which cancels any active loader or expander
         // again.
         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
