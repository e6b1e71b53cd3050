/*
 * Holds a playlist's metadata and track list, together with two ways to produce one.
 * PlaylistLoader round-trips a playlist through a JSON object in an app-private file and writes a
 * timestamp on each save. Its mode field can be set to CANCEL from another thread, and finish
 * never overwrites that value. PlaylistExpander collects tracks from parallel string arrays and,
 * on build, turns them and its metadata fields into a new Playlist unless cancel was called.
 */
package com.sellevel.orgenremix.altamusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistLoader keeps it as a JSON file in the app's
 * files; PlaylistExpander builds it from the string arrays of a template.
 */
public class Playlist
{
    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * Reads a playlist file (open, then createPlaylist) or writes one (write). A file that is not
     * a playlist fails without throwing: hasFailed() then tells.
     */
    public static class PlaylistLoader
    {
        public enum LoaderMode
        {
            IDLE, READING, WRITING, DONE, FAILED, CANCEL
        }

        /**
         * This field is volatile so that a CANCEL set from another thread is seen by the read loop
         * and by finish.
         */
        public volatile LoaderMode mode = LoaderMode.IDLE;
        /**
         * When the file read by open was written, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Holds the playlist given to the constructor; open replaces it only when parsing
         * succeeds.
         */
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the app has no file of that name.
         */
        public void open(Context context, String name) throws IOException
        {
            mode = LoaderMode.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name))
            {
                byte[] buffer = new byte[8192];
                int count;
                // The read comes before the cancel check, so once a cancel is set, the last block
                // read is dropped and the loop ends.
                while ((count = in.read(buffer)) > 0 && !isCancelled())
                {
                    bytes.write(buffer, 0, count);
                }
            }
            try
            {
                // The whole buffer is decoded at once, so a multi-byte character split across two
                // reads is still decoded correctly.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist result = new Playlist();
                // A missing key yields null through the fallback, which matches write leaving null
                // fields out.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.category = json.optString("category", null);
                result.artwork = json.optString("artwork", null);
                // tracks and timestamp are required: getJSONArray and getLong throw JSONException
                // when either is absent, which ends in FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.optString("path", null), track.optString("title", null),
                        track.optString("description", null), track.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                // Assigned only after every field has parsed, so a failed parse leaves the earlier
                // playlist in place.
                playlist = result;
                finish(LoaderMode.DONE);
            }
            catch (JSONException e)
            {
                finish(LoaderMode.FAILED);
            }
        }

        /**
         * Returns what open loaded, or else what the constructor got; it is null when neither set
         * one.
         */
        public Playlist createPlaylist(Context context)
        {
            return playlist;
        }

        /**
         * Stores the playlist with the current time as its timestamp.
         */
        public void write(Context context, String name) throws IOException
        {
            mode = LoaderMode.WRITING;
            try
            {
                JSONArray tracks = new JSONArray();
                // Needs a playlist from the constructor or from an earlier successful open.
                for (AudioItem item : playlist.tracks)
                {
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                        .put("description", item.description).put("type", item.type));
                }
                // org.json drops a key whose value is null, so unset fields are absent from the
                // file.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                    .put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("category", playlist.category).put("artwork", playlist.artwork)
                    .put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE))
                {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(LoaderMode.DONE);
            }
            catch (JSONException e)
            {
                finish(LoaderMode.FAILED);
                // After FAILED is set, the JSONException reaches the caller wrapped in an
                // IOException.
                throw new IOException(e);
            }
        }

        public boolean isReading()
        {
            return mode == LoaderMode.READING;
        }

        public boolean isWriting()
        {
            return mode == LoaderMode.WRITING;
        }

        public boolean isCancelled()
        {
            return mode == LoaderMode.CANCEL;
        }

        public boolean hasFailed()
        {
            return mode == LoaderMode.FAILED;
        }

        // A cancel that came in while working stays.
        private void finish(LoaderMode result)
        {
            // For example, a cancel set during READING stays CANCEL even when parsing then
            // succeeds and calls finish(DONE).
            if (mode != LoaderMode.CANCEL)
            {
                mode = result;
            }
        }
    }

    /**
     * Builds a playlist from a template's id, title and metadata and one track per index of the
     * four arrays given to addTracks. A cancelled expander builds nothing.
     */
    public static class PlaylistExpander
    {
        /**
         * build copies these fields into the playlist, so set them before calling it.
         */
        public String description;
        public String author;
        public String category;
        public String artwork;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean running;
        private volatile boolean built;
        /**
         * The three flags are volatile so that a cancel from another thread stops a running
         * addTracks loop.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * titles, descriptions and trackTypes must be at least as long as files: with three files
         * and two titles, i = 2 throws ArrayIndexOutOfBoundsException.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            running = true;
            for (int i = 0; (i < files.length) && !cancelled; i++)
            {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Returns this for chaining; each call appends, so two calls give the tracks of both.
            return this;
        }

        public Playlist build()
        {
            running = false;
            built = true;
            // running is cleared and built is set even when cancelled, so isPending turns false
            // either way.
            if (cancelled)
            {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            // Copies the references into the new playlist's own list, so later addTracks calls
            // don't change it.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isPending()
        {
            // True only before any call to addTracks, build or cancel.
            return !running && !built && !cancelled;
        }

        public boolean isRunning()
        {
            return running;
        }
    }
}
