/*
 * Plugs this screen's own playlist manager into AudioplayerActivity and builds the callbacks the
 * base class asks for. Each callback keeps the activity, and most keep the AudioItem they were
 * made for. The track info callbacks write the activity's info fields, then call composeInfoText,
 * set showingTrackInfo and show DIALOG_TRACK_INFO in that order. FetchListener leaves a failing
 * path in failedPath, and then passes the result on to openFetchedPlaylist.
 */
package com.sellevel.orgenremix.altamusic;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen: lists its playlist, kept by Audioplayer_1622736607_aacae5edfd_PlaylistManager, and plays it.
 */
public class Audioplayer_1622736607_aacae5edfd extends AudioplayerActivity
{
    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1622736607_aacae5edfd_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1622736607_aacae5edfd_PlaylistManager.getActionPrefix();
    }

    /**
     * The current playlist lives in the manager's static state, not in this activity. Host resets
     * it with setCurrentPlaylist(null) so that each test starts without one.
     */
    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1622736607_aacae5edfd_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1622736607_aacae5edfd_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each factory returns a new object bound to the given item, so callbacks made for different
     * tracks share nothing but the activity.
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

    static final class FetchListener implements PlaylistFetcher.PlaylistListener {
        final Audioplayer_1622736607_aacae5edfd activity;
        final AudioItem item;

        FetchListener(Audioplayer_1622736607_aacae5edfd activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onPlaylistFetched(FetchedPlaylist result) {
            // Hands the fetched playlist, together with the item captured at creation, to the activity.
            Audioplayer_1622736607_aacae5edfd.openFetchedPlaylist(this.activity, this.item, result);
        }

        @Override
        public final void onStatus(String path, int code) {
            // Only STATUS_EMPTY and STATUS_UNREADABLE record the path. Every other code is dropped.
            if (code == PlaylistFetcher.STATUS_EMPTY || code == PlaylistFetcher.STATUS_UNREADABLE) {
                // PlaylistFetcher calls onStatus before onPlaylistFetched(null). So when a file
                // holds only comment lines, failedPath already holds its path by the time
                // openFetchedPlaylist gets the null result. A later failure overwrites the earlier
                // path.
                this.activity.failedPath = path;
            }
        }
    }

    static final class InfoCallback implements TrackInfoCallback {
        final Audioplayer_1622736607_aacae5edfd activity;
        final AudioItem item;

        InfoCallback(Audioplayer_1622736607_aacae5edfd activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog is removed before the track info dialog is shown.
            this.activity.removeDialog(DIALOG_PROGRESS);
            Audioplayer_1622736607_aacae5edfd.removeTrackInfoDialog(this.activity);
            this.activity.infoTitle = this.item.title;
            // A null info means the track has no tags. The fields are set to empty strings so that
            // no tags from a previously shown track stay behind.
            if (info != null) {
                this.activity.infoArtist = info.artist;
                this.activity.infoAlbum = info.album;
                this.activity.infoGenre = info.genre;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }

            // TrackInfo has no comment tag, so the comment is cleared even when tags were read.
            this.activity.infoComment = "";
            this.activity.infoPath = this.item.path;
            // composeInfoText runs only after every info field is set, so it builds the text from
            // this item's values alone.
            Audioplayer_1622736607_aacae5edfd.composeInfoText(this.activity);
            // The flag is set before showDialog, so the dialog is created while the activity
            // already counts the track info as showing.
            this.activity.showingTrackInfo = true;
            Audioplayer_1622736607_aacae5edfd.releaseInfoReader(this.activity);
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class UrlInfoTask implements Runnable {
        final Audioplayer_1622736607_aacae5edfd activity;
        final AudioItem item;

        UrlInfoTask(Audioplayer_1622736607_aacae5edfd activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Shows the track info dialog with only the item's title and path. Artist, album, genre and
         * comment are cleared to empty.
         */
        public final void run() {
            this.activity.removeDialog(DIALOG_PROGRESS);
            Audioplayer_1622736607_aacae5edfd.removeTrackInfoDialog(this.activity);
            Audioplayer_1622736607_aacae5edfd.releaseInfoReader(this.activity);
            // Unlike InfoCallback, no tags are involved here, and the reader is released before
            // any field is set.
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoPath = this.item.path;
            Audioplayer_1622736607_aacae5edfd.composeInfoText(this.activity);
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class InfoFailedTask implements Runnable {
        final Audioplayer_1622736607_aacae5edfd activity;

        InfoFailedTask(Audioplayer_1622736607_aacae5edfd activity) {
            this.activity = activity;
        }

        /**
         * Dismisses the progress dialog and shows a long toast.
         */
        public final void run() {
            this.activity.removeDialog(DIALOG_PROGRESS);
            // The progress dialog is removed first so the toast does not appear over a spinner
            // that would never finish.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
