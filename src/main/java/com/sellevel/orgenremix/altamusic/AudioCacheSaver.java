package com.sellevel.orgenremix.altamusic;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a file name (AudioCacheService.getCache) to that file in the
 * app's files and broadcasts SAVED or ERROR with the file name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    static final String BROADCAST_PREFIX = "com.sellevel.orgenremix.altamusic.AudioCacheSaver.broadcast.";
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the cache file workers, on the channel AudioCacheService
     * creates.
     */
    static void startForegroundNotification(Service service)
    {
        service.startForeground(
            NOTIFICATION_ID,
            new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build()
        );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForegroundNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null)
        {
            try
            {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
