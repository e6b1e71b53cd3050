/*
 * Handles playlist requests one intent at a time on the IntentService worker thread: loading reads
 * a saved file and checks its age, expanding builds a new playlist from the current one plus four
 * string-array resources, and saving writes a playlist to a file. Each step records a
 * PlaylistStatus both in the volatile field and in private shared preferences through setStatus,
 * so other components can poll it with the static readStatus helpers. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. The static currentPlaylist
 * links requests: load and expand replace it, while expand and save read it, so they need a prior
 * load or setCurrentPlaylist. Cancel intents are caught in onStartCommand on the main thread,
 * which flags the loader or expander in flight.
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

/**
 * Background service that loads, expands and saves playlists, keeping its status in shared
 * preferences and reporting results through local broadcasts.
 */
public class Audioplayer_1622735740_e555e8826e_PlaylistManager extends IntentService {
  /**
   * Assigned in onCreate; every broadcast in this class goes through it, so no request may
   * broadcast before onCreate has run.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Static, so the playlist outlives this service instance and stays readable through
   * getCurrentPlaylist after the service stops.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread; the
   * error and not-loaded broadcasts send its name, so it must be set before they are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced for each load and each save, and read from the main thread by onStartCommand and
   * onDestroy to cancel reading or writing in progress.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  /**
   * Set only by a cancel intent; it is checked after a load finishes and before an expand reads
   * its resources.
   */
  private volatile boolean cancelled = false;
  /**
   * The maximum age of 0 makes loadPlaylist accept a saved playlist of any age, whereas a load
   * intent without this extra gets the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context ctx, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1622735740_e555e8826e_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }    
    public static final String ACTION_LOAD = ("com.sellevel.orgenremix.altamusic.Audioplayer_1622735740_e555e8826e.PlaylistManager.action.LOAD");

	
/**
 * Returns null when the file is missing or unreadable, when the saved copy is too old, or when the
 * open is cancelled or fails. A cancelled open leaves the status unchanged; a failed one sets
 * ERROR_LOADING.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	Playlist pl = null;
	loader = new Playlist.PlaylistLoader();
  if (loader != null) {
    try {
      long startTime = System.currentTimeMillis();
      loader.open(this, filename);
      if (loader.isCancelled() || loader.hasFailed()) {
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } else {
        // Age of the saved copy, taken as the start of this open minus loader.timestamp; with a
        // maximum of 86400000, a timestamp 3600000 ms before startTime gives 3600000 and is FRESH,
        // while 90000000 gives STALE, and a negative result is rejected unless the maximum is
        // non-positive.
        long loadTime = startTime - loader.timestamp;         
        // A non-positive maximum age accepts a saved playlist of any age
        if (maxAgeMillisecs <= 0 || (loadTime >= 0 && loadTime <= maxAgeMillisecs)) {
          pl = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist here, before onHandleIntent stores it as
          // currentPlaylist and broadcasts it.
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
    	
  public static final String EXTRA_FILENAME = ("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILENAME");
  /**
   * Reads the stored status rather than the instance field, so any component can call it while the
   * service runs or after it has stopped; a missing key gives UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFS_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static final String EXTRA_MAX_AGE_MILLISECS = ("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.MAX_AGE_MILLISECS");
  /**
   * Prefix for the action and broadcast names; the extra keys use a separate literal base instead.
   */
  public static String getPrefix() {
		return ("com.sellevel.orgenremix.altamusic.Audioplayer_1622735740_e555e8826e.PlaylistManager.");
  	}
  private static final String PREFS_NAME = "com.sellevel.orgenremix.altamusic.Audioplayer_1622735740_e555e8826e.PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  public Audioplayer_1622735740_e555e8826e_PlaylistManager() {
    super("Audioplayer_1622735740_e555e8826e_PlaylistManager");
  }
  /**
   * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. SAVED and the
   * saved broadcast follow only when write returns normally; an IOException leaves saved false,
   * which gives ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Storing the writer in loader lets onDestroy see it, though onDestroy leaves it running
      // while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        boolean saved = false;
        try {
          loader.write(this, filename);
          saved = true;
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
        }
        if (!saved) {
          setStatus(PlaylistStatus.ERROR_SAVING); 
          broadcastError(filename, null);
        }
      }
    }
  }
  public static final String ACTION_SAVE = (getPrefix() + "action.SAVE");
  /**
   * The field is set first and then stored, so a broadcast sent right after carries the same
   * status that readStatus returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(PREFS_STATUS, status);
  }
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }
  public static final String EXTRA_DESCRIPTIONS_RES_ID = ("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID");
  /**
   * commit writes synchronously, so the new value is stored before the worker thread moves on to
   * its next step.
   */
  private void saveStatus(String statusKey, PlaylistStatus status) {
    SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(statusKey, status.name());
        ed.commit();
      }
    }
  }
  public static final String EXTRA_STATUS = ("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.STATUS");
  /**
   * The filename and playlist id are added only when non-null, so receivers must treat both extras
   * as optional; the status extra is always present.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }
    public static final String BROADCAST_PLAYLIST_SAVED = (getPrefix() + "broadcast.PLAYLIST_SAVED");
    public static final String BROADCAST_ERROR = (getPrefix() + "broadcast.ERROR");
  public static final String EXTRA_PLAYLIST_ID = ("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.PLAYLIST_ID");
  public static final String ACTION_CANCEL = (getPrefix() + "action.CANCEL");
  public static final String EXTRA_TITLES_RES_ID = ("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.TITLES_RES_ID");
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
public static final String ACTION_EXPAND = (getPrefix() + "action.EXPAND");
public static final String EXTRA_SAVE_AFTER_EXPANDING = ("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING");
  public static final String BROADCAST_PLAYLIST_LOADED = (getPrefix() + "broadcast.PLAYLIST_LOADED");
  public static final String BROADCAST_PLAYLIST_EXPANDED = (getPrefix() + "broadcast.PLAYLIST_EXPANDED");
  static boolean isExpanding(ContextWrapper ctx) {
    return (readStatus(ctx) == PlaylistStatus.EXPANDING);
  }
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  public static final String EXTRA_FILES_RES_ID = ("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILES_RES_ID");
  public static final String EXTRA_TRACK_TYPES_RES_ID = ("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.TRACK_TYPES_RES_ID");

  @Override
  public void onCreate() {
      super.onCreate();
      localBroadcastManager = LocalBroadcastManager.getInstance(
          this);
  }
  
  @Override
  public void onDestroy() {
    // A save in progress is not cancelled, so the write can finish; a read or any other write is
    // stopped by switching the loader to CANCEL mode.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isReading() || loader.isWriting()){
          loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCEL;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()){
        expander.cancel();
      }
    }
    super.onDestroy();
  }
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, a saved playlist older than one day (24 × 60 × 60 × 1000 = 86400000
        // ms) counts as stale.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        } 
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Any of the three cancel signals takes precedence, so even a playlist that loaded
        // successfully is reported as CANCELLED_LOADING and is not stored.
        if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          if (playlist != null) {
            Intent intent2 = new Intent();
            intent2.setAction(BROADCAST_PLAYLIST_LOADED);
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast, so a receiver that calls
            // getCurrentPlaylist sees the new playlist.
            currentPlaylist = playlist;
            intent2.putExtra(EXTRA_FILENAME, filename);
            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent2);
          }        
        } else {
          // The status sent here can be STALE, NOT_FOUND or ERROR_LOADING.
          Intent intent2 = new Intent();
          intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          intent2.addCategory(Intent.CATEGORY_DEFAULT);
          intent2.putExtra(EXTRA_STATUS, status.name());
          intent2.putExtra(EXTRA_FILENAME, filename);
          localBroadcastManager.sendBroadcast(intent2);
        }     
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = source.id;
        // All four ids must name string-array resources; a missing extra gives 0, which
        // getStringArray rejects by throwing Resources.NotFoundException.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs the flag and a filename that is not empty; a null filename passes this
        // test, and savePlaylist then reports ERROR_SAVING.
        boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist playlist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
          broadcastError(null, source.id);
          return;
        } else {
          Resources res = getResources();
          if (res != null) {
            // The expander takes its id, title and metadata from the source, and its tracks from
            // the four parallel arrays.
            expander = new Playlist.PlaylistExpander(source.id, source.title);
            if (expander != null) {
              String[] files = res.getStringArray(filesResId);              
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);              
              String[] trackTypes = res.getStringArray(trackTypesResId);
              expander.author = source.author;
              expander.artwork = source.artwork;
              expander.description = source.description;
              expander.category = source.category;
              playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }              
          }
        }
        // Checked again after building, because a cancel can arrive from the main thread while
        // addTracks is running.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist != null) {
          // The order is: status EXPANDED, notify AudioService, replace currentPlaylist and
          // broadcast, then an optional save that moves the status to SAVING and on to SAVED or
          // ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            Intent intent2 = new Intent();
            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent2);
          }
          if (savePlaylist) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // With no current playlist, savePlaylist replaces this status with ERROR_SAVING and
        // broadcasts an error.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = (getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so the cancel reaches work already
    // running on the worker thread. The intent is still passed to super and later arrives in
    // onHandleIntent, which does nothing with it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
      cancelled = true;
      if (loader != null) {
          loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCEL;
      }
      if (expander != null) {
          expander.cancel();
      }
    	// stopSelf with no start id asks the service to stop whatever intents remain queued, and
    	// onDestroy then cancels the loader and expander again.
    	stopSelf();
    } 
    return super.onStartCommand(intent, flags, startId);
  }
}
