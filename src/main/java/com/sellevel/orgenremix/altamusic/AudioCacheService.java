/*
 * Keeps a cache of downloaded audio files for the current cache file: a map of items keyed by URI,
 * held in currentCache and registered under currentFileName in the static cacheMaps table.
 * Requests come in through the CacheServiceApi methods or onStartCommand, and the service starts
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater to do the work. Those
 * services report back by local broadcast to four inner receivers, which update item status and
 * the in-flight markers (loadingFileName, savingFileName, pendingDownloads) and then rebroadcast
 * the app-facing AudioCache events. Each started download raises foregroundCount and posts the
 * download notification. A terminal broadcast for a pending URI lowers the count, and when it
 * reaches zero the service saves the map if it changed and leaves the foreground. onCreate must
 * register the receivers before any result can be handled, and onDestroy unregisters them and then
 * drops currentCache, which turns every API call into a no-op.
 */
package com.sellevel.orgenremix.altamusic;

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
 * A bound and started service whose CacheServiceApi calls all act on currentCache, the map of the
 * cache file named by currentFileName.
 */
public class AudioCacheService extends Service
        implements CacheServiceApi
{
    /**
     * Handles FileDownloader broadcasts. EXTRA_AUDIO_CACHE_FILENAME carries the cache file that
     * was current when the download was enqueued, so results for a file the user has since
     * switched away from can be told apart.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String key;
            String path;

            String action = intent.getAction();
            String file_name = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // For example, a download enqueued while "a" was current that reports after a switch
            // to "b" gives false. Only keys that also exist in the new currentCache are then
            // updated here, and a null extra also gives false.
            boolean is_current_cache = ((file_name != null) && (file_name.equals(currentFileName)));

            // No return after this branch, but the action strings differ, so none of the later
            // branches match.
            if ("com.sellevel.orgenremix.altamusic.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                key = intent.getStringExtra(EXTRA_FROM_URI);

                if ((key != null) && (key.length() > 0)
                    && (is_current_cache || currentCache.hasItem(key)))
                {
                    path = intent.getStringExtra(EXTRA_TO_PATH);

                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);

                    // pendingDownloads is a set, so adding a key that is already pending leaves it
                    // unchanged.
                    addPending(key);

                    broadcastDownloading(key, path);
                }
            }

            // Two independent steps: update the current map when it applies, then pass the result
            // to AudioCacheUpdater when the download belonged to another cache file. Both steps
            // can run for one broadcast.
            if ("com.sellevel.orgenremix.altamusic.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                key = intent.getStringExtra(EXTRA_FROM_URI);

                if ((key != null) && (key.length() > 0))
                {
                    if (is_current_cache || currentCache.hasItem(key))
                    {
                        path = intent.getStringExtra(EXTRA_TO_PATH);

                        currentCache.setCached(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // autoplay?
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                        {
                            // The PendingIntent comes from the original enqueueDownload request
                            // and is forwarded through FileDownloader. A cancelled one is ignored
                            // so the rest of the result is still processed.
                            PendingIntent pending_intent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pending_intent != null)
                            {
                                try
                                {
                                    pending_intent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // ignored
                                }
                            }
                        }

                        // Decided before removePending, because removePending clears the entry
                        // that isPending reads. Without this order a pending download from another
                        // file would never release its foreground count.
                        boolean stop_on_foreground = false;

                        if ((is_current_cache) || (isPending(key)))
                        {
                            stop_on_foreground = true;
                        }

                        removePending(key);

                        // The DOWNLOADED broadcast goes out before decrementForeground, which may
                        // start a save and stop the foreground notification.
                        broadcastDownloaded(key, path);

                        if (stop_on_foreground)
                        {
                            decrementForeground();
                        }
                    }

                    // Runs even if the current map also had the key. startUpdater does nothing
                    // unless the file name, key and path are all non-empty.
                    if (!is_current_cache)
                    {
                        // update different cache in background
                        //
                        path = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(file_name, key, path, intent);
                    }
                }
                return;
            }

            // Progress only refreshes the shared notification in place under the same id used by
            // startForeground. It changes no item state and no counts.
            if ("com.sellevel.orgenremix.altamusic.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                key = intent.getStringExtra(EXTRA_FROM_URI);

                if ((key != null) && (key.length() > 0)
                    && (is_current_cache || currentCache.hasItem(key)))
                {
                    // Both byte counts default to 0 when the extra is missing. They are narrowed
                    // to int because NotificationCompat's setProgress takes ints.
                    long progress_bytes = intent.getLongExtra("com.sellevel.orgenremix.altamusic.extra.PROGRESS_BYTES", 0);
                    long total_bytes = intent.getLongExtra("com.sellevel.orgenremix.altamusic.extra.TOTAL_BYTES", 0);
                    path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Shows only the last path segment: "/files/audio/track.mp3" is shown as
                    // "track.mp3".
                    String name = (path != null) ? getFileNameFromPath(path) : "";

                    // The builder is shared, so each build starts from the values set most
                    // recently, including those from earlier downloads.
                    Notification notification =
                        getNotificationBuilder()
                            .setContentText(name)
                            .setProgress(
                                (int) total_bytes,
                                (int) progress_bytes,
                                false
                            )
                            .build();

                    notificationManager.notify(
                        R.id.audio_download_notification,
                        notification
                    );
                }
                return;
            }

            // Marks the item CANCELLED and releases one foreground count when the download was
            // counted. A null key reaches the else branch, where isPending(null) is false.
            if ("com.sellevel.orgenremix.altamusic.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)
                    && (is_current_cache || currentCache.hasItem(key)))
                {
                    currentCache.setStatus(key, CacheItem.Status.CANCELLED);

                    boolean stop_on_foreground = false;

                    if ((is_current_cache) || (isPending(key)))
                    {
                        stop_on_foreground = true;
                    }

                    removePending(key);

                    if (stop_on_foreground)
                    {
                        decrementForeground();
                    }
                }
                else if (isPending(key))
                {
                    // Started for a cache file that was switched away: only the foreground count
                    // it raised is released.
                    removePending(key);
                    decrementForeground();
                }
                return;
            }

            // The ERROR status is set first so that listeners see it before the error broadcast.
            // With no message, the generic broadcastError carries an empty EXTRA_FILE.
            if ("com.sellevel.orgenremix.altamusic.FileDownloader.broadcast.ERROR".equals(action))
            {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)
                    && (is_current_cache || currentCache.hasItem(key)))
                {
                    currentCache.setStatus(key, CacheItem.Status.ERROR);

                    String error_message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    if ((error_message != null) && (error_message.length() > 0))
                    {
                        Intent error_intent = new Intent();
                        error_intent.setAction(BROADCAST_CACHE_ERROR);
                        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Like broadcastErrorFor: the message in EXTRA_ERROR_MESSAGE, the key in
                        // EXTRA_FILE.
                        error_intent.putExtra(EXTRA_ERROR_MESSAGE, error_message);
                        error_intent.putExtra(EXTRA_FILE, key);
                        localBroadcastManager.sendBroadcast(error_intent);
                    }
                    else
                    {
                        broadcastError();
                    }

                    boolean stop_on_foreground = false;

                    if ((is_current_cache) || (isPending(key)))
                    {
                        stop_on_foreground = true;
                    }

                    removePending(key);

                    if (stop_on_foreground)
                    {
                        decrementForeground();
                    }
                }
                else if (isPending(key))
                {
                    // Started for a cache file that was switched away: only the foreground count
                    // it raised is released.
                    removePending(key);
                    decrementForeground();
                }
                return;
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which applies a finished download to a cache file
     * other than the current one. Here keys arrive in EXTRA_KEY, not EXTRA_FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String key;

            String action = intent.getAction();

            if ("com.sellevel.orgenremix.altamusic.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                key = intent.getStringExtra(EXTRA_KEY);

                if ((key != null) && (key.length() > 0))
                {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    // autoplay?
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                    {
                        PendingIntent pending_intent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pending_intent != null)
                        {
                            try
                            {
                                pending_intent.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                                // ignored
                            }
                        }
                    }

                    // DOWNLOADED is rebroadcast either way. Only a pending key also clears its
                    // entry and releases one foreground count.
                    if (isPending(key))
                    {
                        removePending(key);

                        broadcastDownloaded(key, path);

                        decrementForeground();
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            // Cancel and error results for the updater only release the foreground count. Nothing
            // is rebroadcast, and a key that is not pending is ignored.
            if ("com.sellevel.orgenremix.altamusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                key = intent.getStringExtra(EXTRA_KEY);

                if ((key != null) && (key.length() > 0))
                {
                    if (isPending(key))
                    {
                        removePending(key);
                        decrementForeground();
                    }
                }
                return;
            }

            if ("com.sellevel.orgenremix.altamusic.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                key = intent.getStringExtra(EXTRA_KEY);

                if ((key != null) && (key.length() > 0))
                {
                    if (isPending(key))
                    {
                        removePending(key);
                        decrementForeground();
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by the MERGE_AND_DELETE extra.
     * requestLoad sets it true, so another file's saved cache is absorbed into the current one.
     * startLoading leaves it false, which is an ordinary load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.sellevel.orgenremix.altamusic.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && (filename.length() > 0))
                {
                    if (intent.getBooleanExtra("com.sellevel.orgenremix.altamusic.extra.MERGE_AND_DELETE", false))
                    {
                        // mergeAndDelete returns false when the file is the current one or no map
                        // is registered for it. In that case nothing is stamped or broadcast.
                        if (mergeAndDelete(filename))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A load that finishes after the user switched to another file is not
                        // applied.
                        if (filename.equals(currentFileName))
                        {
                            // With merge true, setCurrentFile picks up the map registered for the
                            // file and merges the items collected meanwhile into it. If the table
                            // still holds the placeholder put there by setCurrentFile, that map is
                            // currentCache itself and nothing is merged.
                            setCurrentFile(filename, true);

                            if (filename.equals(queuedFileName))
                            {
                                queuedFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFileName = "";
                        }
                    }
                }
                return;
            }

            if ("com.sellevel.orgenremix.altamusic.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight is reported. A cancel for an older request is dropped.
                if ((filename != null) && (filename.equals(loadingFileName)))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.sellevel.orgenremix.altamusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.sellevel.orgenremix.altamusic.extra.MERGE_AND_DELETE", false))
                {
                    // In merge mode a missing file is remembered in preferences, so requestLoad
                    // will not ask for it again. No error is shown.
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    // An ordinary load of a missing file is reported as a generic error, but only
                    // for the file in flight.
                    if ((filename != null) && (filename.equals(loadingFileName)))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.sellevel.orgenremix.altamusic.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge-mode loads are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.sellevel.orgenremix.altamusic.extra.MERGE_AND_DELETE", false))
                {
                    if ((filename != null) && (filename.equals(loadingFileName)))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Each terminal result for the file being saved clears savingFileName and then starts the
     * queued load, if any. Results for a different file are ignored because startSaving has moved
     * savingFileName on.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.sellevel.orgenremix.altamusic.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFileName)))
                {
                    // Stamps the save with its start time, not its end. Example: the save starts
                    // at 1000, a status changes at 1500 and the save reports at 2000. lastSaveTime
                    // becomes 1000, which is below 1500, so hasChangedSinceSave stays true and the
                    // later change is saved again.
                    lastSaveTime = savingStartTime;
                    broadcastAudioCacheSaved(filename);
                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0))
                    {
                        // savingFileName is cleared first, so a save started by the load path is
                        // not mistaken for the one that just ended.
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ("com.sellevel.orgenremix.altamusic.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFileName)))
                {
                    // A cancelled save does not move lastSaveTime, so the map still counts as
                    // changed.
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0))
                    {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ("com.sellevel.orgenremix.altamusic.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFileName)))
                {
                    broadcastError();
                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0))
                    {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * The first constructor argument for every AudioCacheMap this class creates. The same value is
     * returned by getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    public static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Commands read by onStartCommand. START_SERVICE and SET_ITEM do nothing beyond starting the
     * service.
     */
    public static final String ACTION_START_SERVICE = "com.sellevel.orgenremix.altamusic.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.sellevel.orgenremix.altamusic.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.sellevel.orgenremix.altamusic.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.sellevel.orgenremix.altamusic.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.sellevel.orgenremix.altamusic.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.sellevel.orgenremix.altamusic.AudioCache.action.DELETE";

    // broadcast on item status change
    public static final String BROADCAST_CACHE_STATUS_CHANGE = "com.sellevel.orgenremix.altamusic.AudioCache.broadcast.STATUS_CHANGE";
    // broadcast when a cache file has been saved
    public static final String BROADCAST_SAVED_FILE = "com.sellevel.orgenremix.altamusic.AudioCache.broadcast.SAVED";
    // broadcast on load, save, download or delete errors
    public static final String BROADCAST_CACHE_ERROR = "com.sellevel.orgenremix.altamusic.AudioCache.broadcast.ERROR";
    // broadcast download in progress
    public static final String BROADCAST_DOWNLOADING = "com.sellevel.orgenremix.altamusic.AudioCache.broadcast.DOWNLOADING";
    // broadcast download completed successfully
    public static final String BROADCAST_DOWNLOADED = "com.sellevel.orgenremix.altamusic.AudioCache.broadcast.DOWNLOADED";
    // broadcast download removed successfully
    public static final String BROADCAST_DELETED = "com.sellevel.orgenremix.altamusic.AudioCache.broadcast.DELETED";
    // broadcast file already exists in cache
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.sellevel.orgenremix.altamusic.AudioCache.broadcast.ALREADY_IN_CACHE";
    // broadcast when a cache file has been loaded
    public static final String BROADCAST_ITEM_LOADED = "com.sellevel.orgenremix.altamusic.AudioCache.broadcast.LOADED";
    // broadcast when loading or saving a cache file was cancelled
    public static final String BROADCAST_ITEM_CANCELLED = "com.sellevel.orgenremix.altamusic.AudioCache.broadcast.CANCELLED";

    /**
     * Extra keys shared by the intents sent to the worker services, the broadcasts received from
     * them and the broadcasts sent to the app.
     */
    public static final String EXTRA_STATUS = "com.sellevel.orgenremix.altamusic.extra.STATUS";
    public static final String EXTRA_FILE = "com.sellevel.orgenremix.altamusic.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.sellevel.orgenremix.altamusic.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.sellevel.orgenremix.altamusic.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.sellevel.orgenremix.altamusic.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.sellevel.orgenremix.altamusic.extra.TO_PATH";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.sellevel.orgenremix.altamusic.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_PATH = "com.sellevel.orgenremix.altamusic.extra.PATH";
    public static final String EXTRA_KEY = "com.sellevel.orgenremix.altamusic.extra.KEY";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.sellevel.orgenremix.altamusic.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = "com.sellevel.orgenremix.altamusic.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.sellevel.orgenremix.altamusic.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.sellevel.orgenremix.altamusic.extra.AUTOPLAY_INTENT";

    /**
     * An empty value means no cache file is selected yet. switchFile treats that as the first
     * switch and merges the collected items instead of saving.
     */
    private String currentFileName = "";
    /**
     * The file currently being loaded or saved. These are set to "" in onCreate and used to drop
     * duplicate starts and stale results. Null before onCreate compares unequal to any name.
     */
    private String loadingFileName;
    private String savingFileName;
    /**
     * A name whose load should start once the save in flight ends. Each saver result starts it and
     * clears it.
     */
    private String queuedFileName = "";
    /**
     * Static, so the table of file name to map is shared by all instances and by the public static
     * putCache and getCache. It is created lazily and outlives onDestroy.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock stamps compared by hasChangedSinceSave. lastChangeTime moves on each status
     * change and each applied load.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * The start time of the save in flight. It is copied to lastSaveTime only when that save
     * reports success.
     */
    private long savingStartTime;
    /**
     * An optional second listener. When it is non-null, statusCallback forwards each change to it
     * after broadcasting.
     */
    private StatusListener statusListener;
    /**
     * URIs whose terminal broadcast must release one foreground count. The set is null when empty,
     * so every reader checks for null.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the service in the foreground. decrementForeground keeps it from
     * going below zero.
     */
    private int foregroundCount;

    // result of deleting a cached item's file
    private AudioCacheMap.DeleteListener deleteCallback =
    new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleteResult(String key, String path, boolean result)
        {
            if (result)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorFor(
                    key,
                    getString(R.string.unable_to_delete_file, path)
                );
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteCallback must stay declared above this
     * line or a null callback would be passed. statusCallback is not yet set here, which is why
     * onCreate assigns it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);

    // on item status change
    private StatusListener statusCallback =
    new StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

// CacheServiceApi

    public final boolean hasItem(String key)
    {
        // currentCache is null only after onDestroy. Then these reads report absent, false or
        // empty values and the setters do nothing.
        return ((currentCache != null) ?  currentCache.hasItem(key) : false);
    }

    public final boolean isItemCached(String key)
    {
        return ((currentCache != null) ?  currentCache.isCached(key) : false);
    }

    public final void setItemSize(String key, int value)
    {
        if (currentCache != null)
        {
            currentCache.setSize(key, value);
        }
    }

    public final void setItemStateAndSize(String key, int size_, CacheItem.Status state)
    {
        if (currentCache != null)
        {
            currentCache.setSizeAndStatus(key, size_, state);
        }
    }

    public final void setItemState(String key, CacheItem.Status state)
    {
        if (currentCache != null)
        {
            currentCache.setStatus(key, state);
        }
    }

    public final void setItemFlag(String key, boolean value)
    {
        if (currentCache != null)
        {
            currentCache.setCached(key, value);
        }
    }

    public final CacheItem getItem(String key)
    {
        // CacheItem.empty() stands in for a missing map so that callers never get null from this
        // method.
        return ((currentCache != null) ?  currentCache.getItem(key) : CacheItem.empty());
    }

    public final String getItemPath(String key)
    {
        return ((currentCache != null) ?  currentCache.getPath(key) : "");
    }

    public final String getItemFileName(String key)
    {
        return ((currentCache != null) ?  currentCache.getFileName(key) : "");
    }

    public final String getCacheDirectory()
    {
        return ((currentCache != null) ? currentCache.getDirectory() : "");
    }

// DOWNLOAD

    public final boolean requestDownload(String uri)
    {
        // Plain download: no overwrite, no autoplay.
        return enqueueDownload(uri, false, false, null);
    }

    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent)
    {
        // The duplicate check runs first and reports success. isPending returns false for a null
        // URI, so a null URI reaches the checks below.
        if (isPending(uri))
        {
            return true; // do not enqueue duplicate request
        }

        if ((currentCache != null) && (uri != null) && (uri.length() > 0))
        {
            // The cached flag alone is not trusted. If the file is gone, control falls through and
            // the item is downloaded again. If it exists, the item is marked READY and no download
            // or foreground count is started.
            if (!overwrite && currentCache.isCached(uri))
            {
                // already in cache, downloaded?
                //
                String path = currentCache.getPath(uri);
                File f = new File(path);
                if (f.exists())
                {
                    currentCache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }

            // When offline the method returns false and leaves the item's status unchanged.
            if (NetworkChecker.isAvailable())
            {
                currentCache.setStatus(uri, CacheItem.Status.QUEUED);

                // ensure cache path exists
                //
                new File(currentCache.getDirectory()).mkdirs();

                // download to ready cache
                //
                String name = currentCache.makeFileName(uri);
                currentCache.setFileName(uri, name);


                Intent service_intent = new Intent(this, FileDownloader.class);
                service_intent.putExtra(EXTRA_FROM_URI, uri);
                service_intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(uri));
                service_intent.putExtra("com.sellevel.orgenremix.altamusic.extra.ACCEPT_HEADER", "audio/*");
                service_intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Stamps the cache file that is current now. FileDownloaderReceiver compares it
                // with currentFileName when results arrive.
                service_intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                service_intent.putExtra("com.sellevel.orgenremix.altamusic.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplay_intent != null)
                {
                    service_intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplay_intent);
                }
                // The overwrite argument also skips the already-cached shortcut above.
                service_intent.putExtra(EXTRA_OVERWRITE, overwrite);

                // ensure we don't save html files
                //
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                // The list is passed to FileDownloader as content types to refuse for this
                // download.
                service_intent.putStringArrayListExtra("com.sellevel.orgenremix.altamusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                Notification notification =
                    getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Only a download that starts raises foregroundCount; the pending entry is what
                // later broadcasts use to release it.
                startForegroundNotification(notification);

                // The URI is recorded as pending only after the downloader is started. The
                // foreground count was raised just before.
                startService(service_intent);
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, and the status is not changed here.
     * FileDownloader's CANCELLED broadcast later sets it and releases the foreground count.
     */
    public final void cancelDownload(String uri)
    {
        if ((currentCache != null) && (uri != null) && (uri.length() > 0))
        {
            CacheItem.Status status = currentCache.getStatus(uri);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
            {
                Intent service_intent = new Intent(
                    "com.sellevel.orgenremix.altamusic.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class
                );
                service_intent.putExtra(EXTRA_FROM_URI, uri);
                service_intent.putExtra("com.sellevel.orgenremix.altamusic.extra.TIMESTAMP", System.currentTimeMillis());
                service_intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(service_intent);
            }
        }
    }

// DELETE

    public final boolean deleteItem(String uri)
    {
        // Requires a network connection and the cached flag. It returns true whenever those hold,
        // even if the path is empty and nothing changes.
        if ((currentCache != null) && (uri != null) && (uri.length() > 0)
            && NetworkChecker.isAvailable() && currentCache.isCached(uri))
        {
            String path = currentCache.getPath(uri);
            if ((path != null) && (path.length() > 0))
            {
                File f = new File(path);
                if (f.exists())
                {
                    // Runs in the background, and the callback reads currentCache at the moment
                    // the result arrives; after onDestroy it is null.
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                    {
                        @Override
                        public final void onResult(boolean result)
                        {
                            if (result)
                            {
                                if (currentCache != null)
                                {
                                    currentCache.setCached(uri, false);
                                    currentCache.setStatus(uri, CacheItem.Status.READY);
                                }
                                broadcastDeleted(uri, path);
                            }
                            else
                            {
                                broadcastErrorFor(
                                    uri,
                                    getString(R.string.unable_to_delete_file, path)
                                );
                            }
                        }
                    }).execute(path);
                }
                else
                {
                    currentCache.setCached(uri, false);
                    currentCache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

// LOAD

    public final void requestLoad(String filename)
    {
        // Asks the loader to merge another cache file into the current one. Files already marked
        // not found and the current file are skipped, and nothing checks whether the same merge is
        // already running.
        if ((filename.length() > 0) &&
            (!isFileNotFound(filename)) &&
            (!filename.equals(currentFileName)))
        {
            Intent service_intent = new Intent(this, AudioCacheLoader.class);
            service_intent.putExtra(EXTRA_FILENAME, filename);
            service_intent.putExtra("com.sellevel.orgenremix.altamusic.extra.MERGE_AND_DELETE", true);
            startService(service_intent);
        }
    }

    /**
     * Example: with "a" current, switching to "b" registers and saves "a"'s map, then makes "b"
     * current. "b" uses its map from the table, or gets a fresh empty map and a load is started.
     * When no file was current yet, the items collected so far are merged into "b" instead of
     * being saved.
     */
    public final void switchFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (currentCache != null)
            {
                if (filename.equals(currentFileName))
                {
                    return; // already current
                }

                if ((currentFileName == null) || (currentFileName.length() <= 0))
                {
                    // initial switch from empty file,
                    // merge temp cache into current
                    setCurrentFile(filename, true);
                    return;
                }

                // save current cache before switching
                putCache(currentFileName, currentCache);

                saveItem(currentFileName);
            }

            // Also reached when currentCache is null, which makes the new file current without
            // saving anything.
            setCurrentFile(filename, false);
        }
    }

// SERVICE MANAGEMENT

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder is returned on each bind, and it hands out this service as CacheServiceApi.
        return new ServiceBinder<CacheServiceApi>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Static setup used by enqueueDownload and deleteItem, which check NetworkChecker, and by
        // AudioCacheMap, whose paths are built under the app's private "audio" directory.
        NetworkChecker.context = getApplicationContext();
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();

        // create notification channel on API 26+
        //
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later. The id "audio_cache" must match
        // the one used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channel_name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel =
                new NotificationChannel(
                    "audio_cache",
                    channel_name,
                    importance
                );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // current cache

        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY))
        {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        }
        // Set here rather than in the field initializer, because statusCallback is declared after
        // currentCache and is still null when that initializer runs.
        currentCache.statusListener = statusCallback;

        // downloader receiver

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sellevel.orgenremix.altamusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sellevel.orgenremix.altamusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sellevel.orgenremix.altamusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.sellevel.orgenremix.altamusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sellevel.orgenremix.altamusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sellevel.orgenremix.altamusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sellevel.orgenremix.altamusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sellevel.orgenremix.altamusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the in-flight marker so no save counts as running when the service
                // starts.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sellevel.orgenremix.altamusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sellevel.orgenremix.altamusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.sellevel.orgenremix.altamusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sellevel.orgenremix.altamusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sellevel.orgenremix.altamusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.sellevel.orgenremix.altamusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.sellevel.orgenremix.altamusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_NOT_STICKY means the system does not restart the service on its own after killing
        // it.
        String action = intent.getAction();

        if (action.equals(ACTION_START_SERVICE))
        {
            // nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With neither an extra nor a current file, the name stays null or empty and
            // startSaving ignores it.
            if (((filename == null) || (filename.length() == 0))
                && (currentFileName != null) && (currentFileName.length() > 0))
            {
                // no file name, save current opened file
                filename = currentFileName;
            }

            boolean only_if_changed =
                intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            // With ONLY_IF_CHANGED, the save is skipped unless a change is stamped later than the
            // last successful save's start.
            if (!only_if_changed || hasChangedSinceSave())
            {
                saveItem(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0))
                && (currentFileName != null) && (currentFileName.length() > 0))
            {
                // no file name, load current file
                filename = currentFileName;
            }

            // Loads through the non-merge path, so the LOADED result applies only if the file is
            // still current.
            startLoading(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
            // nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplay_intent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            enqueueDownload(uri, overwrite, autoplay, autoplay_intent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first so that no late result can touch state that is being torn
        // down.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while currentCache is still set, because it hands that map to the saver. The
        // saver's result is no longer received here.
        saveIfChanged();

        if (currentCache != null)
        {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // The table is static and outlives this service, so none of its maps may keep its
        // callbacks.
        if (cacheMaps != null)
        {
            for (AudioCacheMap map : cacheMaps.values())
            {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        // From here on, every CacheServiceApi call takes its null branch.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // return true to get onRebind
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

// INTERNAL

    private boolean mergeAndDelete(String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            // make sure not current file

            if (filename.equals(currentFileName))
            {
                return false;
            }

            // loaded map
            AudioCacheMap map = getCache(filename);
            if (map != null)
            {
                if (map != null)
                {
                    // set callbacks
                    map.deleteListener = deleteCallback;
                    map.statusListener = statusCallback;

                    // merge current cache items into loaded map
                    if ((map != currentCache) && (currentCache != null))
                    {
                        map.merge(currentCache);
                    }

                    currentCache = map;
                    // putCache ignores an empty currentFileName, so before the first switch the
                    // adopted map is current but not registered in the table.
                    putCache(currentFileName, currentCache);
                }

                // delete file
                //
                File f = getFileStreamPath(filename);
                String name = f.getAbsolutePath();
                if (f.exists())
                {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                    {
                        @Override
                        public final void onResult(boolean result)
                        {
                            // result is not used
                        }
                    }).execute(name);
                }

                // remember not found (if we just deleted)
                markNotFound(this, filename);

                // remove map
                putCache(filename, null);

                return true;
            }
        }
        return false;
    }

    private void addPending(String uri)
    {
        if (pendingDownloads == null)
        {
            // ArraySet keeps the pending set small for the few downloads expected at once.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    private void removePending(String uri)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty())
            {
                // Dropping the empty set restores the null state that addPending and isPending
                // expect.
                pendingDownloads = null;
            }
        }
    }

    final boolean isPending(String uri)
    {
        return (
            (pendingDownloads != null) &&
            (uri != null) &&
            (pendingDownloads.contains(uri))
        );
    }

    /**
     * Built once and reused, so progress updates only change the content text and progress. The
     * channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder =
                new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
                )
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * All downloads share one notification id. Each call raises the count and posts the
     * notification again, while decrementForeground needs one release per call.
     */
    private void startForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(
            R.id.audio_download_notification,
            notification
        );
    }

    /**
     * Example: two downloads raise the count to 2. The first result leaves 1 and the service stays
     * in the foreground. The second reaches 0, saves if changed and removes the notification. A
     * surplus call is clamped back to 0 and repeats the save check and stopForeground.
     */
    private void decrementForeground()
    {
        if (--foregroundCount <= 0)
        {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private void startUpdater(
        String filename,
        String key,
        String path,
        Intent download_broadcast
    )
    {
        // All three values must be non-empty, otherwise the result for the other file is not
        // recorded.
        if (   (filename != null) && (!filename.isEmpty())
            && (key != null) && (!key.isEmpty())
            && (path != null) && (!path.isEmpty())
        )
        {
            Intent service_intent = new Intent(
                "com.sellevel.orgenremix.altamusic.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class
            );

            if (download_broadcast != null)
            {
                // The download broadcast's extras are copied first, including any autoplay
                // request. The three puts that follow then override any same-named extras.
                service_intent.putExtras(download_broadcast.getExtras());
            }

            service_intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
            service_intent.putExtra(EXTRA_KEY, key);
            service_intent.putExtra(EXTRA_PATH, path);

            // Started as a foreground service, so on API 26 and later the updater may run while
            // the app is in the background.
            ContextCompat.startForegroundService(this, service_intent);
        }
    }

    private void broadcastAudioCacheSaved(String filename)
    {
        // Every outgoing broadcast carries CATEGORY_DEFAULT, and an IntentFilter matches only if
        // it lists every category of the intent, so app receivers must add that category.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED_FILE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheItem.Status cache_status)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CACHE_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The key goes out as EXTRA_FILE, the status by its enum name.
        intent.putExtra(EXTRA_STATUS, cache_status.name());
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ITEM_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ITEM_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error carries an empty EXTRA_FILE and no message, so listeners cannot tell which
     * item or file failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Despite the parameter name, callers pass an item key, as deleteCallback and deleteItem do.
     */
    final void broadcastErrorFor(String filename, String error_info)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CACHE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error_info);
        intent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both stamps come from the wall clock, and lastSaveTime is the start of the save that the
     * saver reported a success for. Any change stamped earlier therefore counts as saved, and equal
     * stamps count as unchanged: a change at 1000 and a save at 1000 give false.
     */
    private boolean hasChangedSinceSave()
    {
        return (lastChangeTime > lastSaveTime);
    }

    private static String getFileNameFromPath(String path)
    {
        // Example: "/files/audio/a.mp3" gives "a.mp3". A backslash is used only when there is no
        // slash, so "dir\\b.mp3" gives "b.mp3". A path with neither separator is returned whole.
        if (path == null)
        {
            return "";
        }
        int idx = path.lastIndexOf('/');
        if (idx < 0)
        {
            idx = path.lastIndexOf('\\');
        }
        return (idx >= 0) ? path.substring(idx + 1) : path;
    }

    private void saveIfChanged()
    {
        // Saves currentCache under currentFileName. With no current file, startSaving does
        // nothing, even though the change remains stamped.
        if (hasChangedSinceSave())
        {
            startSaving(currentFileName, currentCache);
        }
    }

    private void saveItem(String filename)
    {
        // Always saves the current map, under whatever name is given. switchFile calls this before
        // the map is replaced.
        startSaving(filename, currentCache);
    }

    private void startSaving(String filename, AudioCacheMap map)
    {
        // A save of the file already in flight is dropped. Starting a different file replaces
        // savingFileName, so results for the earlier save are then ignored by
        // AudioCacheSaverReceiver.
        if ((filename != null) && (filename.length() > 0) && (map != null)
            && (!filename.equals(savingFileName)))
        {
            Intent service_intent = new Intent(this, AudioCacheSaver.class);

            // The map is registered under the name before the saver starts, and the intent itself
            // carries only the file name.
            putCache(filename, map);

            service_intent.putExtra(EXTRA_FILENAME, filename);

            savingFileName = filename;
            // Stamped before the saver starts, so changes made while it runs count as later than
            // the save.
            savingStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, service_intent);
        }
    }

    final void startLoading(String filename)
    {
        // A repeat request for the file already loading is dropped. loadingFileName is set before
        // starting, so the loader receiver can match its results.
        if ((filename != null) && (filename.length() > 0) &&
            (!filename.equals(loadingFileName)))
        {
            Intent service_intent = new Intent(this, AudioCacheLoader.class);
            service_intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(service_intent);
            // A direct load of the queued file makes the queued one redundant, so it is cleared.
            if (filename.equals(queuedFileName))
            {
                queuedFileName = "";
            }
        }
    }

    private boolean isFileNotFound(String filename)
    {
        // Uses the same "AudioCacheService" preferences and "notfound_" key prefix that
        // markNotFound writes. A null filename throws here rather than returning false.
        if ((filename.length() > 0) && (filename.length() > 0))
        {
            SharedPreferences sp = getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE
            );
            if (sp != null)
            {
                return sp.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Static so that it can be called with any Context. apply() writes the flag to disk in the
     * background, while later reads in this process see it at once.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences sp = context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE
            );
            if (sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void setCurrentFile(String filename, boolean merge)
    {
        // map already loaded for this file?
        AudioCacheMap map = getCache(filename);
        // With no map for the file, the file is loaded, and until then a fresh empty map is
        // current; with merge true the current map stays, and its items are merged into the
        // loaded one.
        if (map == null)
        {
            // Keeping the old map when merge is true means the items gathered before the file
            // loads are carried into it.
            if (!merge || (currentCache == null))
            {
                currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            }

            // set status listener to existing one
            //
            currentCache.statusListener = statusCallback;

            // The placeholder is registered before the load starts, so the LOADED handling can
            // find a map under this name.
            putCache(filename, currentCache);
            startLoading(filename);
        }
        else
        {
            // set callbacks to existing ones
            map.deleteListener = deleteCallback;
            map.statusListener = statusCallback;

            // merge current cache into loaded
            if (merge)
            {
                if ((currentCache != null) && (map != currentCache))
                {
                    map.merge(currentCache);
                }
            }

            currentCache = map;
        }

        // Set last, so that during the steps above currentFileName still names the previous file.
        currentFileName = filename;
    }

    public static void putCache(String filename, AudioCacheMap map)
    {
        // Empty names are ignored. A null map removes the entry, which is how mergeAndDelete drops
        // an absorbed file.
        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null)
            {
                if (map != null)
                {
                    cacheMaps.put(filename, map);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String filename)
    {
        // Returns null for a null or empty name, before the table exists or when no map is
        // registered. setCurrentFile and mergeAndDelete treat null as "not loaded".
        return (
            ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) ?
            (cacheMaps.get(filename)) :
            null
        );
    }
}
