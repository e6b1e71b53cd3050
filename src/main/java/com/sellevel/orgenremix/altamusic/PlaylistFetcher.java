package com.sellevel.orgenremix.altamusic;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an M3U playlist, from an http(s) URL or a local file, off the main thread. Its entries are
 * the lines that are neither blank nor start with '#'. The listener hears on the main thread:
 * onPlaylistFetched with the entries; or onStatus(path, STATUS_UNREADABLE) when the playlist
 * can't be read, onStatus(path, STATUS_EMPTY) when it holds no entries, each followed by
 * onPlaylistFetched(null).
 */
public class PlaylistFetcher
{
    public interface PlaylistListener
    {
        void onPlaylistFetched(FetchedPlaylist playlist);

        void onStatus(String path, int type);
    }

    static final int STATUS_UNREADABLE = -1;
    static final int STATUS_EMPTY = -3;

    private final PlaylistListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PlaylistFetcher(PlaylistListener listener)
    {
        this.listener = listener;
    }

    static boolean isUrl(String path)
    {
        return path.startsWith("http://") || path.startsWith("https://");
    }

    public void fetch(final String path)
    {
        new Thread(() -> {
            List<String> entries = new ArrayList<String>();
            int status = STATUS_EMPTY;
            try (InputStream in = isUrl(path) ? new URL(path).openStream() : new FileInputStream(path);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#"))
                    {
                        entries.add(line);
                    }
                }
            }
            catch (IOException e)
            {
                status = STATUS_UNREADABLE;
            }
            final int result = entries.isEmpty() ? status : 0;
            handler.post(() -> {
                if (result != 0)
                {
                    listener.onStatus(path, result);
                }
                listener.onPlaylistFetched((result != 0) ? null : new FetchedPlaylist(entries));
            });
        }).start();
    }
}
