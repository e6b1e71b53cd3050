/*
 * Keeps a bounded map from audio URI to CacheItem, ordered by recency and guarded by the map's own
 * lock. Every insertion goes through put: a setter that creates a missing item, a merge and a file
 * read all do. put evicts the least recently used entries past maxSize and, for evicted cached
 * ones, deletes their files in the background and reports to deleteListener. read and write
 * convert between the map and its tab-separated file and keep the recency order across the round
 * trip.
 */
package com.sellevel.orgenremix.altamusic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by audio URI. It holds at most its size of them: the least
 * recently used one makes room for a new one, and its file is deleted. Its file format is a line
 * per item: key, file name, size, status and cached flag, separated by tabs.
 */
public class AudioCacheMap
{
    /**
     * Told, for each evicted cached item, its key, the full path tried and whether the delete
     * succeeded.
     */
    public interface DeleteListener
    {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * With a size of zero, every put is evicted at once, so this map stays empty and its setters
     * change a detached item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder the audio files are downloaded to, shared by every map; AudioCacheService sets
     * it.
     */
    static String directory = "";

    /**
     * Read once into a local in setStatus and called after the lock is released.
     */
    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int maxSize;
    /**
     * Access order (the third argument): get and put move an entry to the end, so iteration starts
     * at the least recently used. The containsKey in hasItem does not reorder.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener listener)
    {
        maxSize = size;
        deleteListener = listener;
    }

    public synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return ((item != null) && item.cached);
    }

    /**
     * Creates the item if it is missing, which may evict the eldest entry.
     */
    public synchronized void setSize(String key, int size)
    {
        item(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status)
    {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * Only the assignment is locked; the listener runs outside the lock, so a slow listener does
     * not hold up other threads using the map.
     */
    public void setStatus(String key, CacheItem.Status status)
    {
        synchronized (this)
        {
            item(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCached(String key, boolean cached)
    {
        item(key).cached = cached;
    }

    public synchronized CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    /**
     * Unlike item, a missing key gets CacheItem.empty() and nothing is added.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return ((item != null) ? item : CacheItem.empty());
    }

    /**
     * An empty file name yields "" rather than the bare directory; otherwise directory "/d" and
     * name "x.mp3" give "/d/x.mp3".
     */
    public synchronized String getPath(String key)
    {
        String name = getItem(key).fileName;
        return ((name.length() > 0) ? new File(getDirectory(), name).getPath() : "");
    }

    public synchronized String getFileName(String key)
    {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String name)
    {
        item(key).fileName = name;
    }

    /**
     * A name for the file of a URI: its last path segment, made safe for a file name, behind a
     * hash of the whole URI so that two URIs ending alike get two files.
     */
    public String makeFileName(String uri)
    {
        // Takes everything after the last slash and turns each character outside letters, digits,
        // dot, underscore and dash into an underscore, so "a b.mp3" becomes "a_b.mp3". A URI with
        // no slash is used whole, and one ending in a slash leaves only the hash and the
        // underscore.
        String last = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + last;
    }

    public String getDirectory()
    {
        return directory;
    }

    /**
     * Takes in the items of another map; where both hold a key, the other map's item wins.
     */
    public void merge(AudioCacheMap other)
    {
        // The other map's entries are copied under its lock, then put under this one, so the two
        // locks are never held together. The CacheItem objects themselves are shared, and puts
        // past maxSize evict and delete as usual.
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other)
        {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    public static AudioCacheMap read(File file) throws IOException
    {
        // There is no delete listener, so deletes caused by evictions while reading go unreported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // The -1 limit keeps trailing empty fields, so an empty file name still yields
                // five fields.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5)
                {
                    throw new IOException("Bad line in " + file + ": " + line);
                }
                CacheItem item = new CacheItem();
                item.fileName = fields[1];
                try
                {
                    item.size = Integer.parseInt(fields[2]);
                    item.status = CacheItem.Status.valueOf(fields[3]);
                }
                catch (IllegalArgumentException e)
                {
                    throw new IOException("Bad line in " + file + ": " + line, e);
                }
                // Any value other than "true", in any case, reads as false.
                item.cached = Boolean.parseBoolean(fields[4]);
                map.put(fields[0], item);
            }
        }
        return map;
    }

    /**
     * Locked for the whole write, so items go out in access order from least to most recently
     * used; read puts them back in that order, keeping the recency.
     */
    public synchronized void write(File file) throws IOException
    {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.size + "\t"
                    + item.status.name() + "\t" + item.cached + "\n");
            }
        }
    }

    /**
     * Callers hold the lock; a missing key gets a fresh item, put at the most recent end.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Example: with maxSize 2 holding a then b, putting c makes three, so a is removed, and its
     * file is deleted if a was cached. Replacing an existing key does not grow the map.
     */
    private void put(String key, CacheItem item)
    {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > maxSize)
        {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            if (entry.getValue().cached)
            {
                deleteFile(entry.getKey(), new File(getDirectory(), entry.getValue().fileName).getPath());
            }
        }
    }

    /**
     * deleteListener is read when the result arrives, so the result goes to whichever listener is
     * set at that moment.
     */
    private void deleteFile(final String key, final String path)
    {
        new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
        {
            @Override
            public void onResult(boolean result)
            {
                DeleteListener listener = deleteListener;
                if (listener != null)
                {
                    listener.onDeleteResult(key, path, result);
                }
            }
        }).execute(path);
    }
}
