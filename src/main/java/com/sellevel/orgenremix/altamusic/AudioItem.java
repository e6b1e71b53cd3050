package com.sellevel.orgenremix.altamusic;

/**
 * One track of a playlist: where it is (a URL or a local file), its title and description, and
 * its type ("audio", or "m3u" for a playlist link).
 */
public class AudioItem
{
    static final String TYPE_M3U = "m3u";

    public final String path;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String path, String title, String description, String type)
    {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
