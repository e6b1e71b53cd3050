package com.sellevel.orgenremix.altamusic;

import java.util.List;

/**
 * The entries of an M3U playlist that PlaylistFetcher read.
 */
public class FetchedPlaylist
{
    public final List<String> entries;

    public FetchedPlaylist(List<String> entries)
    {
        this.entries = entries;
    }
}
