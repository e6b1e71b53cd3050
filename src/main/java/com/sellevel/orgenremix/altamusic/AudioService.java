/*
 * Plays one track at a time on a fresh MediaPlayer. On completion it looks up the finished path in
 * the latest playlist handed over by onPlaylistLoaded or onPlaylistExpanded and plays the track
 * after it. It stops itself when there is no next track or a source fails to open.
 */
package com.sellevel.orgenremix.altamusic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/**
 * The app's playback service. A player screen asks it to play a track's path; when the track
 * ends it goes on with the next track of the playlist the PlaylistManagers last handed it.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener
{
    static final String ACTION_PLAY = "com.sellevel.orgenremix.altamusic.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.sellevel.orgenremix.altamusic.AudioService.extra.PATH";

    /**
     * Handed over on the PlaylistManagers' worker threads.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;
    private String currentPath;

    /**
     * Both hand-overs just replace the playlist; whichever comes last is used at the next
     * completion.
     */
    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }

    static Intent createPlayIntent(Context context, String path)
    {
        return new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_PATH, path);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_PLAY.equals(intent.getAction()))
        {
            play(intent.getStringExtra(EXTRA_PATH));
        }
        // The system does not recreate the service after killing it unless start commands are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // Example: with tracks A, B, C and B playing, it plays C. With C playing, the loop checks
        // only A and B, finds no match, and the service stops. The first track with a matching
        // path wins.
        Playlist current = playlist;
        if (current != null)
        {
            List<AudioItem> tracks = current.tracks;
            for (int i = 0; i + 1 < tracks.size(); i++)
            {
                if (tracks.get(i).path.equals(currentPath))
                {
                    play(tracks.get(i + 1).path);
                    return;
                }
            }
        }
        stopSelf();
    }

    @Override
    public void onDestroy()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void play(String path)
    {
        // The old player is released before a new one is made, so at most one plays; prepare
        // blocks until the source is ready.
        if (player != null)
        {
            player.release();
        }
        currentPath = path;
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try
        {
            player.setDataSource(path);
            player.prepare();
            player.start();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            stopSelf();
        }
    }
}
