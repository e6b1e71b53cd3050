package com.sellevel.orgenremix.altamusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in a cache file other than the current one: in that file's map
 * (read from the file when it is not in memory) and in the file. Broadcasts SAVED or ERROR with
 * the extras it was given (KEY, PATH and the autoplay ones). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    static final String ACTION_SET_DOWNLOADED = "com.sellevel.orgenremix.altamusic.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_PREFIX = "com.sellevel.orgenremix.altamusic.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
        {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "SAVED";
        try
        {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                map = AudioCacheMap.read(file);
            }
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
