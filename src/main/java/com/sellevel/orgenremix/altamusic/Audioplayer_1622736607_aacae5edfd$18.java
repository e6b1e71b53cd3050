package com.sellevel.orgenremix.altamusic;

final class Audioplayer_1622736607_aacae5edfd$18 implements Runnable {
   final Audioplayer_1622736607_aacae5edfd activity;
   final AudioItem item;

   Audioplayer_1622736607_aacae5edfd$18(Audioplayer_1622736607_aacae5edfd activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Shows dialog 2 with only the item's title and path. Artist, album, genre and comment are
    * cleared to empty.
    */
   public final void run() {
      this.activity.removeDialog(3);
      Audioplayer_1622736607_aacae5edfd.removeTrackInfoDialog(this.activity);
      Audioplayer_1622736607_aacae5edfd.releaseInfoReader(this.activity);
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
      this.activity.infoComment = "";
      this.activity.infoPath = this.item.path;
      // Runs after every info field has been assigned and before showingTrackInfo and showDialog.
      Audioplayer_1622736607_aacae5edfd.composeInfoText(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
