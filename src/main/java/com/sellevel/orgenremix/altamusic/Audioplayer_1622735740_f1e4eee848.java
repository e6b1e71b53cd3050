package com.sellevel.orgenremix.altamusic;

import android.content.Intent;

/**
 * A player screen: lists its playlist, kept by Audioplayer_1622735740_f1e4eee848_PlaylistManager, and plays it.
 */
public class Audioplayer_1622735740_f1e4eee848 extends AudioplayerActivity
{
    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1622735740_f1e4eee848_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1622735740_f1e4eee848_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1622735740_f1e4eee848_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1622735740_f1e4eee848_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistFetcher.PlaylistListener createFetchListener(AudioItem item)
    {
        return new Audioplayer_1622735740_f1e4eee848$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item)
    {
        return new Audioplayer_1622735740_f1e4eee848$17(this, item);
    }

    @Override
    Runnable createUrlInfoTask(AudioItem item)
    {
        return new Audioplayer_1622735740_f1e4eee848$18(this, item);
    }

    @Override
    Runnable createInfoFailedTask()
    {
        return new Audioplayer_1622735740_f1e4eee848$19(this);
    }
}
