package com.sellevel.orgenremix.altamusic;

/**
 * The tags of an audio file that the track info dialog shows.
 */
public class TrackInfo
{
    public String artist;
    public String album;
    public String genre;
}
