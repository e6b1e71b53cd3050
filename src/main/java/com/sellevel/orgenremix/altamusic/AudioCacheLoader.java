package com.sellevel.orgenremix.altamusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files into a new map, registers it with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name and
 * the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService
{
    static final String BROADCAST_PREFIX = "com.sellevel.orgenremix.altamusic.AudioCacheLoader.broadcast.";
    static final String EXTRA_MERGE_AND_DELETE = "com.sellevel.orgenremix.altamusic.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try
        {
            AudioCacheService.putCache(filename, AudioCacheMap.read(getFileStreamPath(filename)));
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
