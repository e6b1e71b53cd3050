package com.sellevel.orgenremix.altamusic;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may call: queries and setters on the current cache
 * map, downloads, deletes and the choice of cache file.
 */
public interface CacheServiceApi
{
    boolean hasItem(String key);

    boolean isItemCached(String key);

    void setItemSize(String key, int value);

    void setItemStateAndSize(String key, int size_, CacheItem.Status state);

    void setItemState(String key, CacheItem.Status state);

    void setItemFlag(String key, boolean value);

    CacheItem getItem(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    String getCacheDirectory();

    boolean requestDownload(String uri);

    boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent);

    void cancelDownload(String uri);

    boolean deleteItem(String uri);

    void requestLoad(String filename);

    void switchFile(String filename);
}
