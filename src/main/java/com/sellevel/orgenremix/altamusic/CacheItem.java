package com.sellevel.orgenremix.altamusic;

/**
 * One entry of an AudioCacheMap: the name of the file an audio URI is cached in, its size, its
 * download status and whether the file holds the whole download.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public int size;
    public Status status = Status.READY;
    public boolean cached;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
