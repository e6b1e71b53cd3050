package com.sellevel.orgenremix.altamusic;

/**
 * Shows dialog 2 with only the item's path and title. Every tag field is blanked, and dialog 3 is
 * removed first.
 */
final class Audioplayer_1622735740_e555e8826e$18
implements Runnable {
    final AudioItem item;
    final Audioplayer_1622735740_e555e8826e activity;

    Audioplayer_1622735740_e555e8826e$18(Audioplayer_1622735740_e555e8826e activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1622735740_e555e8826e.removeTrackInfoDialog(this.activity);
        Audioplayer_1622735740_e555e8826e.releaseInfoReader(this.activity);
        this.activity.infoPath = this.item.path;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoTitle = this.item.title;
        Audioplayer_1622735740_e555e8826e.composeInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
