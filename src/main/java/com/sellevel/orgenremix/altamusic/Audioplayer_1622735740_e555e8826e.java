/*
 * Binds the shared player screen to Audioplayer_1622735740_e555e8826e_PlaylistManager: loading,
 * the action prefix and the current playlist all go through that manager's static methods. Its
 * four nested helpers each hold this activity. The fetch listener records a failing link and opens
 * a fetched one. The info callback and the two tasks run on the main thread; they fill the info
 * fields and swap the progress dialog for the track info dialog or a failure message.
 */
package com.sellevel.orgenremix.altamusic;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen: lists its playlist, kept by Audioplayer_1622735740_e555e8826e_PlaylistManager, and plays it.
 */
public class Audioplayer_1622735740_e555e8826e extends AudioplayerActivity
{
    @Override
    Intent createLoadIntent(String filename)
    {
        // The file name comes from the shared onCreate, built from this class's simple name.
        return Audioplayer_1622735740_e555e8826e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix()
    {
        // The prefix the shared screen puts before its broadcast. and action. names.
        return Audioplayer_1622735740_e555e8826e_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        // The playlist the receiver displays after PLAYLIST_LOADED or PLAYLIST_EXPANDED.
        return Audioplayer_1622735740_e555e8826e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        // Used by expandOutline to make the empty outline current before expansion.
        Audioplayer_1622735740_e555e8826e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each call makes a new helper bound to this activity and item.
     */
    @Override
    PlaylistFetcher.PlaylistListener createFetchListener(AudioItem item)
    {
        return new FetchListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item)
    {
        return new InfoCallback(this, item);
    }

    @Override
    Runnable createUrlInfoTask(AudioItem item)
    {
        return new UrlInfoTask(this, item);
    }

    @Override
    Runnable createInfoFailedTask()
    {
        return new InfoFailedTask(this);
    }

    /**
     * Records the failing path for STATUS_EMPTY and STATUS_UNREADABLE only. Other status codes leave
     * failedPath unchanged.
     */
    static final class FetchListener implements PlaylistFetcher.PlaylistListener {
        final AudioItem item;
        final Audioplayer_1622735740_e555e8826e activity;

        FetchListener(Audioplayer_1622735740_e555e8826e activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onPlaylistFetched(FetchedPlaylist result) {
            // A null result makes the shared method show a message naming failedPath.
            Audioplayer_1622735740_e555e8826e.openFetchedPlaylist(this.activity, this.item, result);
        }

        @Override
        public final void onStatus(String path, int type) {
            if (type == PlaylistFetcher.STATUS_EMPTY || type == PlaylistFetcher.STATUS_UNREADABLE) {
                this.activity.failedPath = path;
            }
        }
    }

    /**
     * Posted to the main thread by the tag-reading thread once the tags are read.
     */
    static final class InfoCallback implements TrackInfoCallback {
        final AudioItem item;
        final Audioplayer_1622735740_e555e8826e activity;

        InfoCallback(Audioplayer_1622735740_e555e8826e activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        /**
         * Fills the info fields and shows the track info dialog after dismissing the progress dialog.
         * Path and title always come from the item. A null trackInfo blanks artist, album and genre,
         * and the comment is always blank.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.activity.removeDialog(DIALOG_PROGRESS);
            // The old info dialog goes first, so the showDialog below builds a new one with the
            // fresh text.
            Audioplayer_1622735740_e555e8826e.removeTrackInfoDialog(this.activity);
            this.activity.infoPath = this.item.path;
            if (trackInfo != null) {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoGenre = trackInfo.genre;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            this.activity.infoComment = "";
            this.activity.infoTitle = this.item.title;
            Audioplayer_1622735740_e555e8826e.composeInfoText(this.activity);
            // Set before the track info dialog is shown.
            this.activity.showingTrackInfo = true;
            // Releases the reader the worker thread left in infoReader, now that its tags are
            // copied.
            Audioplayer_1622735740_e555e8826e.releaseInfoReader(this.activity);
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the track info dialog with only the item's path and title. Every tag field is blanked,
     * and the progress dialog is removed first.
     */
    static final class UrlInfoTask implements Runnable {
        final AudioItem item;
        final Audioplayer_1622735740_e555e8826e activity;

        UrlInfoTask(Audioplayer_1622735740_e555e8826e activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(DIALOG_PROGRESS);
            Audioplayer_1622735740_e555e8826e.removeTrackInfoDialog(this.activity);
            // No reader is made for a URL; this drops one left from an earlier long press, if any.
            Audioplayer_1622735740_e555e8826e.releaseInfoReader(this.activity);
            this.activity.infoPath = this.item.path;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoTitle = this.item.title;
            Audioplayer_1622735740_e555e8826e.composeInfoText(this.activity);
            // Cleared again by the dismiss listener set in onCreateDialog.
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted by the tag-reading thread when the tags could not be read, after it has already
     * released its reader.
     */
    static final class InfoFailedTask implements Runnable {
        final Audioplayer_1622735740_e555e8826e activity;

        InfoFailedTask(Audioplayer_1622735740_e555e8826e activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(DIALOG_PROGRESS);
            // The progress dialog is removed before the message appears.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
