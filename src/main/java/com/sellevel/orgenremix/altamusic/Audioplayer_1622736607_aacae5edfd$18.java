package com.sellevel.orgenremix.altamusic;

final class Audioplayer_1622736607_aacae5edfd$18 implements Runnable {
   final Audioplayer_1622736607_aacae5edfd _this;
   final AudioItem val$item;

   Audioplayer_1622736607_aacae5edfd$18(Audioplayer_1622736607_aacae5edfd activity, AudioItem item) {
      this._this = activity;
      this.val$item = item;
   }

   /**
    * Shows dialog 2 with only the item's title and path. Artist, album, genre and comment are
    * cleared to empty.
    */
   public final void run() {
      this._this.removeDialog(3);
      Audioplayer_1622736607_aacae5edfd.removeTrackInfoDialog(this._this);
      Audioplayer_1622736607_aacae5edfd.releaseInfoReader(this._this);
      this._this.infoTitle = this.val$item.title;
      this._this.infoArtist = "";
      this._this.infoAlbum = "";
      this._this.infoGenre = "";
      this._this.infoComment = "";
      this._this.infoPath = this.val$item.path;
      // Runs after every info field has been assigned and before showingTrackInfo and showDialog.
      Audioplayer_1622736607_aacae5edfd.composeInfoText(this._this);
      this._this.showingTrackInfo = true;
      this._this.showDialog(2);
   }
}
