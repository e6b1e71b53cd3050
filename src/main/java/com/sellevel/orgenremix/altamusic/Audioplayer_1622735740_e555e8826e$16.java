package com.sellevel.orgenremix.altamusic;

/**
 * Records the failing path for status types -3 and -1 only. Other status codes leave failedPath
 * unchanged.
 */
final class Audioplayer_1622735740_e555e8826e$16
implements PlaylistFetcher.PlaylistListener {
    final AudioItem item;
    final Audioplayer_1622735740_e555e8826e activity;

    Audioplayer_1622735740_e555e8826e$16(Audioplayer_1622735740_e555e8826e activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onPlaylistFetched(FetchedPlaylist result) {
        Audioplayer_1622735740_e555e8826e.openFetchedPlaylist(this.activity, this.item, result);
    }

    @Override
    public final void onStatus(String path, int type) {
        if (type == -3 || type == -1) {
            this.activity.failedPath = path;
        }
    }
}
