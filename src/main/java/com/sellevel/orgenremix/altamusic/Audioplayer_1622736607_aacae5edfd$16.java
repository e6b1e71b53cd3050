package com.sellevel.orgenremix.altamusic;

final class Audioplayer_1622736607_aacae5edfd$16 implements PlaylistFetcher.PlaylistListener {
   final Audioplayer_1622736607_aacae5edfd _this;
   final AudioItem val$item;

   Audioplayer_1622736607_aacae5edfd$16(Audioplayer_1622736607_aacae5edfd activity, AudioItem item) {
      this._this = activity;
      this.val$item = item;
   }

   @Override
   public final void onPlaylistFetched(FetchedPlaylist result) {
      // Hands the load result, together with the item captured at creation, to the outer activity.
      Audioplayer_1622736607_aacae5edfd.openFetchedPlaylist(this._this, this.val$item, result);
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 update the status message. Every other code is dropped.
      if (code == -3 || code == -1) {
         this._this.failedPath = message;
      }

   }
}
