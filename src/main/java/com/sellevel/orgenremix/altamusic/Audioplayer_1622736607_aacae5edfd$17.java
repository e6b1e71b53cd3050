package com.sellevel.orgenremix.altamusic;

final class Audioplayer_1622736607_aacae5edfd$17 implements TrackInfoCallback {
   final Audioplayer_1622736607_aacae5edfd _this;
   final AudioItem val$item;

   Audioplayer_1622736607_aacae5edfd$17(Audioplayer_1622736607_aacae5edfd activity, AudioItem item) {
      this._this = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this._this.removeDialog(3);
      Audioplayer_1622736607_aacae5edfd.removeTrackInfoDialog(this._this);
      this._this.infoTitle = this.val$item.title;
      // A null info clears artist, album and genre to empty, so values left over from a previously
      // shown track never appear.
      if (info != null) {
         this._this.infoArtist = info.artist;
         this._this.infoAlbum = info.album;
         this._this.infoGenre = info.genre;
      } else {
         this._this.infoArtist = "";
         this._this.infoAlbum = "";
         this._this.infoGenre = "";
      }

      // The comment field is always cleared, whether or not info is present.
      this._this.infoComment = "";
      this._this.infoPath = this.val$item.path;
      Audioplayer_1622736607_aacae5edfd.composeInfoText(this._this);
      this._this.showingTrackInfo = true;
      Audioplayer_1622736607_aacae5edfd.releaseInfoReader(this._this);
      this._this.showDialog(2);
   }
}
