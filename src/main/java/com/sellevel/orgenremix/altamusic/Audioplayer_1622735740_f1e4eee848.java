/*
 * Backs a player screen whose playlist lives outside the activity: reading, replacing and building
 * the load intent for the current playlist all go through static methods of
 * Audioplayer_1622735740_f1e4eee848_PlaylistManager. The base class gets four callbacks from the
 * create methods, and each one is bound to this activity. FetchListener passes fetch results and
 * failed paths back to the activity. InfoCallback and UrlInfoTask fill the activity's info fields
 * and show DIALOG_TRACK_INFO, while InfoFailedTask ends with a toast.
 */
package com.sellevel.orgenremix.altamusic;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen: lists its playlist, kept by Audioplayer_1622735740_f1e4eee848_PlaylistManager, and plays it.
 */
public class Audioplayer_1622735740_f1e4eee848 extends AudioplayerActivity
{
    /**
     * The manager builds the intent with this activity as its context, and the activity adds
     * nothing of its own.
     */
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

    /**
     * Each call returns a new listener that remembers the item it was made for.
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
        FetchListener(final Audioplayer_1622735740_f1e4eee848 audioplayer, AudioItem audioItem) {
            this.owner = audioplayer;
            this.item = audioItem;
        }

        @Override
        public final void onPlaylistFetched(final FetchedPlaylist result) {
            // The item captured at creation goes along with the result, which is null after an
            // empty or unreadable playlist.
            Audioplayer_1622735740_f1e4eee848.openFetchedPlaylist(owner, item, result);
        }

        /**
         * Only STATUS_EMPTY and STATUS_UNREADABLE store the path on the owner. All other codes are
         * ignored.
         */
        @Override
        public final void onStatus(String path, int code) {
            if (code == PlaylistFetcher.STATUS_EMPTY || code == PlaylistFetcher.STATUS_UNREADABLE) {
                owner.failedPath = path;
            }
        }
        final Audioplayer_1622735740_f1e4eee848 owner;
        final AudioItem item;
    }

    static final class InfoCallback implements TrackInfoCallback {
        InfoCallback(final Audioplayer_1622735740_f1e4eee848 audioplayer, AudioItem audioItem) {
            this.owner = audioplayer;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(DIALOG_PROGRESS);
            Audioplayer_1622735740_f1e4eee848.removeTrackInfoDialog(owner);
            // The title and path always come from the item, not from the track info, so they are
            // set even when trackInfo is null.
            owner.infoTitle = item.title;
            if (trackInfo != null) {
                owner.infoArtist = trackInfo.artist;
                owner.infoAlbum = trackInfo.album;
                owner.infoGenre = trackInfo.genre;
            } else {
                // A null trackInfo clears these three fields instead of leaving the values of the
                // last shown track.
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            // Nothing here supplies a comment, so the comment field is always emptied.
            owner.infoComment = "";
            owner.infoPath = item.path;
            // Called only once all six info fields hold this item's values.
            Audioplayer_1622735740_f1e4eee848.composeInfoText(owner);
            // The ready flag is set before releaseInfoReader and before the track info dialog is shown.
            owner.showingTrackInfo = true;
            Audioplayer_1622735740_f1e4eee848.releaseInfoReader(owner);
            owner.showDialog(DIALOG_TRACK_INFO);
        }
        final Audioplayer_1622735740_f1e4eee848 owner;
        final AudioItem item;
    }

    /**
     * Fills the dialog from the item alone, without any track info: title and path are set and
     * every other field is empty.
     */
    static final class UrlInfoTask implements Runnable {
        final Audioplayer_1622735740_f1e4eee848 owner;
        final AudioItem item;

        UrlInfoTask(Audioplayer_1622735740_f1e4eee848 owner,
                AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_PROGRESS);
            Audioplayer_1622735740_f1e4eee848.removeTrackInfoDialog(owner);
            // Unlike InfoCallback, this releases the reader before the fields are filled and
            // before showingTrackInfo is set.
            Audioplayer_1622735740_f1e4eee848.releaseInfoReader(owner);
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.infoPath = item.path;
            Audioplayer_1622735740_f1e4eee848.composeInfoText(owner);
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class InfoFailedTask implements Runnable {
        final Audioplayer_1622735740_f1e4eee848 owner;

        InfoFailedTask(Audioplayer_1622735740_f1e4eee848 owner)
        {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_PROGRESS);
            // The progress dialog is removed before the toast appears, so a failed lookup leaves
            // no progress dialog on screen.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
