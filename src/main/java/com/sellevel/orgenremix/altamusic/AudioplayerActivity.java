/*
 * Shows a screen's tracks in a one-column list and drives them. On create it registers for the
 * manager's playlist broadcasts, then starts the load. A missing playlist triggers expansion of a
 * sample outline, and a loaded or expanded one fills the list. A tap plays a track through
 * AudioService or fetches a playlist link. A long press shows a progress dialog, then hands the
 * result to the subclass's callback or tasks, which fill the info fields on the main thread and
 * show the dialog built from them.
 */
package com.sellevel.orgenremix.altamusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the three player screens share: the track list, the load of the screen's playlist through
 * its PlaylistManager, playing a track, opening a playlist link and the track info dialogs. Each
 * screen hands in its manager and its listeners.
 */
public abstract class AudioplayerActivity extends Activity
{
    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog builds each one.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * The playlist link that could not be opened, recorded by the screen's FetchListener.
     */
    String failedPath;
    /**
     * Written by the subclass's info callback and tasks, then joined by composeInfoText into
     * infoText.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Cleared when the info dialog is dismissed.
     */
    boolean showingTrackInfo;
    String infoText;
    /**
     * The tag reader of the track info in progress; dropped once its info is shown.
     */
    volatile MediaMetadataRetriever infoReader;

    final TrackAdapter adapter = new TrackAdapter();
    /**
     * Results of the tag-reading thread are posted here to reach the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so that the expand request reuses the load intent's target and extras.
     */
    private Intent loadIntent;
    private String actionPrefix;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Matched on the suffix; loaded and expanded both redisplay the current playlist's
            // tracks.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED"))
            {
                expandOutline();
            }
            else
            {
                adapter.setTracks(getCurrentPlaylist().tracks);
            }
        }
    };

    /**
     * Hooks each screen fills with its own manager and helper classes.
     */
    abstract Intent createLoadIntent(String filename);

    abstract String getActionPrefix();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract PlaylistFetcher.PlaylistListener createFetchListener(AudioItem item);

    abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

    abstract Runnable createUrlInfoTask(AudioItem item);

    abstract Runnable createInfoFailedTask();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);
        setContentView(list);

        actionPrefix = getActionPrefix();
        // The receiver is registered before the load starts, so it is in place when the result is
        // broadcast.
        IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // The file name comes from the class's simple name, so each screen keeps its own playlist
        // file.
        loadIntent = createLoadIntent(getClass().getSimpleName() + ".playlist");
        startService(loadIntent);
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * No saved playlist: the outline becomes current and is expanded from the sample arrays, then
     * saved under the load's file name.
     */
    private void expandOutline()
    {
        Playlist outline = new Playlist();
        outline.id = getString(R.string.playlist_id);
        outline.title = getString(R.string.playlist_title);
        setCurrentPlaylist(outline);
        // A copy of the load intent with its action swapped to EXPAND, so the manager gets the
        // same file name. It also carries the resource ids of the sample arrays and the flag to
        // save afterwards.
        startService(new Intent(loadIntent)
            .setAction(actionPrefix + "action.EXPAND")
            .putExtra(Audioplayer_1622735740_e555e8826e_PlaylistManager.EXTRA_FILES_RES_ID, R.array.sample_files)
            .putExtra(Audioplayer_1622735740_e555e8826e_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.sample_titles)
            .putExtra(Audioplayer_1622735740_e555e8826e_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.sample_descriptions)
            .putExtra(Audioplayer_1622735740_e555e8826e_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.sample_track_types)
            .putExtra(Audioplayer_1622735740_e555e8826e_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    void onTrackClick(AudioItem item)
    {
        // A playlist link is fetched and handed to the screen's listener; any other type is played
        // by its path.
        if (AudioItem.TYPE_M3U.equals(item.type))
        {
            new PlaylistFetcher(createFetchListener(item)).fetch(item.path);
        }
        else
        {
            startService(AudioService.createPlayIntent(this, item.path));
        }
    }

    /**
     * Shows the progress dialog, then the track's info: the tags of a local file, read off the
     * main thread, or for a URL its path and title alone.
     */
    void onTrackLongClick(final AudioItem item)
    {
        // Shown first; the URL task, the info callback and the failure task each remove it.
        showDialog(DIALOG_PROGRESS);
        if (PlaylistFetcher.isUrl(item.path))
        {
            // Posted rather than run here, so it runs on the main thread after this call returns;
            // there are no tags to read.
            handler.post(createUrlInfoTask(item));
            return;
        }
        final TrackInfoCallback callback = createTrackInfoCallback(item);
        new Thread(() -> {
            MediaMetadataRetriever reader = new MediaMetadataRetriever();
            // Published so the info callback on the main thread can release it once the info is
            // shown.
            infoReader = reader;
            try
            {
                reader.setDataSource(item.path);
                TrackInfo info = new TrackInfo();
                info.artist = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // With all three tags missing, the callback gets null and the screen blanks them.
                boolean tagged = (info.artist != null) || (info.album != null) || (info.genre != null);
                handler.post(() -> callback.onTrackInfo(tagged ? info : null));
            }
            catch (RuntimeException e)
            {
                // Here this is the activity; the reader is released on the worker thread before
                // the failure message is posted.
                releaseInfoReader(this);
                handler.post(createInfoFailedTask());
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Built once per id until removeDialog; the info message is fixed at creation, which is
        // why removeTrackInfoDialog runs before each showing.
        if (id == DIALOG_PROGRESS)
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading));
            return progress;
        }
        if (id == DIALOG_TRACK_INFO)
        {
            Dialog info = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info)
                .setMessage(infoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
            info.setOnDismissListener(dialog -> showingTrackInfo = false);
            return info;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Opens a fetched playlist link: plays its first entry, or names the link that failed.
     */
    static void openFetchedPlaylist(AudioplayerActivity activity, AudioItem item, FetchedPlaylist result)
    {
        // A null result shows failedPath, which may be null or an earlier link's path when the
        // listener did not record this one.
        if (result != null)
        {
            activity.startService(AudioService.createPlayIntent(activity, result.entries.get(0)));
        }
        else
        {
            Toast.makeText(activity, activity.getString(R.string.unable_to_open_playlist, activity.failedPath),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Composes the text of the track info dialog from the info fields, one line each that is not
     * empty.
     */
    static void composeInfoText(AudioplayerActivity activity)
    {
        // The order is title, artist, album, genre, comment, path; null and empty fields are
        // skipped, so title "Song", empty tags and path "/a.mp3" give "Song\n/a.mp3".
        List<String> lines = new ArrayList<String>();
        for (String field : new String[] {activity.infoTitle, activity.infoArtist, activity.infoAlbum,
            activity.infoGenre, activity.infoComment, activity.infoPath})
        {
            if (!TextUtils.isEmpty(field))
            {
                lines.add(field);
            }
        }
        activity.infoText = TextUtils.join("\n", lines);
    }

    /**
     * Removes the previous track info dialog, so that it is built afresh with the new text.
     */
    static void removeTrackInfoDialog(AudioplayerActivity activity)
    {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Drops the finished tag reader.
     */
    static void releaseInfoReader(AudioplayerActivity activity)
    {
        MediaMetadataRetriever reader = activity.infoReader;
        // The field is cleared before release, so a later call finds null and does not release the
        // same reader again.
        activity.infoReader = null;
        if (reader != null)
        {
            try
            {
                reader.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists the tracks by title and description; a tap plays or opens one, a long press shows
     * its info.
     */
    final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Holder>
    {
        /**
         * The adapter's own copy; later changes to the playlist's list show only after setTracks.
         */
        final List<AudioItem> tracks = new ArrayList<AudioItem>();

        void setTracks(List<AudioItem> items)
        {
            tracks.clear();
            tracks.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The two-line platform row supplies the text1 and text2 views that Holder looks up.
            return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position)
        {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // Listeners are set on each bind, so a recycled row acts on the item it now shows.
            holder.itemView.setOnClickListener(view -> onTrackClick(item));
            holder.itemView.setOnLongClickListener(view -> {
                onTrackLongClick(item);
                return true;
            });
        }

        @Override
        public int getItemCount()
        {
            return tracks.size();
        }

        final class Holder extends RecyclerView.ViewHolder
        {
            final TextView title;
            final TextView description;

            Holder(View view)
            {
                super(view);
                title = view.findViewById(android.R.id.text1);
                description = view.findViewById(android.R.id.text2);
            }
        }
    }
}
