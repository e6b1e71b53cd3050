package com.sellevel.orgenremix.altamusic;

import android.content.Intent;

/**
 * A player screen: lists its playlist, kept by Audioplayer_1622735740_e555e8826e_PlaylistManager, and plays it.
 */
public class Audioplayer_1622735740_e555e8826e extends AudioplayerActivity
{
    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1622735740_e555e8826e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1622735740_e555e8826e_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1622735740_e555e8826e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1622735740_e555e8826e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistFetcher.PlaylistListener createFetchListener(AudioItem item)
    {
        return new Audioplayer_1622735740_e555e8826e$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item)
    {
        return new Audioplayer_1622735740_e555e8826e$17(this, item);
    }

    @Override
    Runnable createUrlInfoTask(AudioItem item)
    {
        return new Audioplayer_1622735740_e555e8826e$18(this, item);
    }

    @Override
    Runnable createInfoFailedTask()
    {
        return new Audioplayer_1622735740_e555e8826e$19(this);
    }
}
