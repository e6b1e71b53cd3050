package com.sellevel.orgenremix.altamusic;

final class Audioplayer_1622736607_aacae5edfd$17 implements TrackInfoCallback {
   final Audioplayer_1622736607_aacae5edfd activity;
   final AudioItem item;

   Audioplayer_1622736607_aacae5edfd$17(Audioplayer_1622736607_aacae5edfd activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.activity.removeDialog(3);
      Audioplayer_1622736607_aacae5edfd.removeTrackInfoDialog(this.activity);
      this.activity.infoTitle = this.item.title;
      // A null info clears artist, album and genre to empty, so values left over from a previously
      // shown track never appear.
      if (info != null) {
         this.activity.infoArtist = info.artist;
         this.activity.infoAlbum = info.album;
         this.activity.infoGenre = info.genre;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoGenre = "";
      }

      // The comment field is always cleared, whether or not info is present.
      this.activity.infoComment = "";
      this.activity.infoPath = this.item.path;
      Audioplayer_1622736607_aacae5edfd.composeInfoText(this.activity);
      this.activity.showingTrackInfo = true;
      Audioplayer_1622736607_aacae5edfd.releaseInfoReader(this.activity);
      this.activity.showDialog(2);
   }
}
