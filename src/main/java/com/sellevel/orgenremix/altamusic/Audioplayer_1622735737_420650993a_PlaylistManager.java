/*
 * An IntentService that loads a playlist from a file, builds an expanded playlist from resource
 * string arrays, and saves playlists, reporting each outcome through local broadcasts. Queued work
 * runs on the worker thread in onHandleIntent, chosen by the intent action, while CANCEL is acted
 * on in onStartCommand on the main thread by setting volatile flags and the loader mode that the
 * running job checks. Each status change is kept in a field and also written to shared
 * preferences, so the static helpers can query it from other components. The static
 * currentPlaylist is shared state: loading and expanding replace it, while expanding and saving
 * read it.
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

public class Audioplayer_1622735737_420650993a_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance; a successful LOAD or EXPAND and
	 * setCurrentPlaylist replace it, EXPAND uses it as the template and SAVE writes it out.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on the worker thread but read in onStartCommand and onDestroy on the main thread to
	 * cancel work, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last setStatus call; broadcastError and PLAYLIST_NOT_LOADED send its name, so
	 * status must be set before those broadcasts.
	 */
	private volatile PlaylistStatus status;
	
	public Audioplayer_1622735737_420650993a_PlaylistManager()
	{
		super("Audioplayer_1622735737_420650993a_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A maximum age of 0 makes loadPlaylist accept a file of any age, unlike the one-day default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent("com.sellevel.orgenremix.altamusic.Audioplayer_1622735737_420650993a.PlaylistManager.action.LOAD", null, ctx, Audioplayer_1622735737_420650993a_PlaylistManager.class);
		intent.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file opened, was not cancelled and is young enough;
	 * otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING. Example: maxAge
	 * 86400000 and a timestamp 90000000 ms before now gives STALE; a timestamp in the future gives
	 * a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String path, long maxAge)
	{
		Playlist res = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before open so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				
				loader.open(this, path);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageInMillisecs = now - loader.timestamp;
					
					// A non-positive maximum age accepts a playlist of any age
					if (maxAge > 0L && (ageInMillisecs < 0L || ageInMillisecs > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						res = loader.createPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(res);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return res;
	}
	
	/**
	 * Reads the persisted status, defaulting to UNKNOWN when none has been stored; values are
	 * written by storeStatus with name(), which valueOf reverses.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.sellevel.orgenremix.altamusic.Audioplayer_1622735737_420650993a.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				res = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return res;
	}
	
	public static String getActionPrefix()
	{
		return "com.sellevel.orgenremix.altamusic.Audioplayer_1622735737_420650993a.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist list)
	{
		currentPlaylist = list;
	}
	
	/**
	 * A null playlist, a null or empty path, or a write IOException all end in ERROR_SAVING and an
	 * error broadcast carrying the path, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String path)
	{
		if (playlist != null && path != null && !"".equals(path)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Assigned to the field so a CANCEL arriving during the write can reach it through
			// onStartCommand.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			
			try {
				loader.write(this, path);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(path);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}
	
	// The status is also persisted so that other components can query it
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	private void broadcastSaved(String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.sellevel.orgenremix.altamusic.Audioplayer_1622735737_420650993a.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILENAME", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as setStatus returns.
	 */
	private void storeStatus(String tag, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.sellevel.orgenremix.altamusic.Audioplayer_1622735737_420650993a.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(tag, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Either argument may be null and is then left out of the intent.
	 */
	private void broadcastError(String path, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.sellevel.orgenremix.altamusic.Audioplayer_1622735737_420650993a.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.STATUS", status.name());
		
		if (path != null) {
			intent.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILENAME", path);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Like the other helpers, this reads the persisted status rather than the field, so it needs
	 * only a context, not the service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method depends on this being set; the framework runs onCreate before any
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// An in-progress read or write is cancelled on destroy unless the status is SAVING, so a
		// save is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isReading() || loader.isWriting()) {
				loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCEL;
			}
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
			String action = intent.getAction();
			
			if ("com.sellevel.orgenremix.altamusic.Audioplayer_1622735737_420650993a.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String path = intent.getStringExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILENAME");
				// One day is the default when no maximum age is supplied.
				long maxAge = intent.getLongExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (path != null && !"".equals(path)) {
					Playlist playlist = loadPlaylist(path, maxAge);
					
					// Cancellation is checked after loading and overrides any result, so a
					// playlist loaded before the cancel is discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
						
						return;
					}
					
					if (playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction("com.sellevel.orgenremix.altamusic.Audioplayer_1622735737_420650993a.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent2.addCategory("android.intent.category.DEFAULT");
						// Replaced before the broadcast so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						intent2.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILENAME", path);
						intent2.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(intent2);
					} else {
						Intent intent2 = new Intent();
						intent2.setAction("com.sellevel.orgenremix.altamusic.Audioplayer_1622735737_420650993a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory("android.intent.category.DEFAULT");
						// Carries the reason set in loadPlaylist, such as STALE or NOT_FOUND, or
						// LOADING if the loader was cancelled without being caught above.
						intent2.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.STATUS", status.name());
						intent2.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILENAME", path);
						broadcastManager.sendBroadcast(intent2);
					}
				} else {
					// A missing or empty filename fails immediately without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				}
			} else if ("com.sellevel.orgenremix.altamusic.Audioplayer_1622735737_420650993a.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// The template supplies id, title, description, author, category and artwork; the
				// tracks come from the four resource string arrays.
				Playlist templatePlaylist = currentPlaylist;
				
				if (templatePlaylist != null) {
					String playlistId = templatePlaylist.id;
					Resources res = getResources();
					// Each resource id defaults to 0 when absent, so callers supply all four.
					int filesRes = intent.getIntExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesRes = intent.getIntExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionRes = intent.getIntExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesRes = intent.getIntExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String file = intent.getStringExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILENAME");
					boolean save = false;
					
					// Only a non-empty filename reads the save flag; a missing filename still
					// reads it, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(file)) {
						save = intent.getBooleanExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					} else {
						if (templatePlaylist != null) {
							if (res != null) {
								expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
								
								if (expander != null) {
									String[] audioFiles = res.getStringArray(filesRes);
									String[] titles = res.getStringArray(titlesRes);
									String[] descriptions = res.getStringArray(descriptionRes);
									String[] trackTypes = res.getStringArray(trackTypesRes);
									
									expander.description = templatePlaylist.description;
									expander.author = templatePlaylist.author;
									expander.category = templatePlaylist.category;
									expander.artwork = templatePlaylist.artwork;
									playlist = expander.addTracks(audioFiles, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Catches a cancel that arrived while the expander was building the playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction("com.sellevel.orgenremix.altamusic.Audioplayer_1622735737_420650993a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = playlist;
							intent2.putExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						
						// Saving happens after the EXPANDED broadcast, so status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, file);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.sellevel.orgenremix.altamusic.Audioplayer_1622735737_420650993a.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// If no playlist has been loaded or expanded yet, this is null and savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String path = intent.getStringExtra("com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, path);
			} else if ("com.sellevel.orgenremix.altamusic.Audioplayer_1622735737_420650993a.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
	 * instead of waiting behind the running job; the intent is still passed to super, queued, and
	 * then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			if ("com.sellevel.orgenremix.altamusic.Audioplayer_1622735737_420650993a.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCEL;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
