package com.sellevel.orgenremix.altamusic;

/**
 * Told of each status set on an item of an AudioCacheMap.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.Status status);
}
