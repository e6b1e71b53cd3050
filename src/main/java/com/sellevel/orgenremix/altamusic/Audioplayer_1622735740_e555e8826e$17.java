package com.sellevel.orgenremix.altamusic;

final class Audioplayer_1622735740_e555e8826e$17
implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1622735740_e555e8826e activity;

    Audioplayer_1622735740_e555e8826e$17(Audioplayer_1622735740_e555e8826e activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * Fills the info fields and shows dialog 2 after dismissing dialog 3. Path and title always
     * come from the item. A null trackInfo blanks artist, album and genre, and the comment is
     * always blank.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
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
        // Set before dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        Audioplayer_1622735740_e555e8826e.releaseInfoReader(this.activity);
        this.activity.showDialog(2);
    }
}
