package com.sellevel.orgenremix.altamusic;

final class Audioplayer_1622736607_aacae5edfd$16 implements PlaylistFetcher.PlaylistListener {
   final Audioplayer_1622736607_aacae5edfd activity;
   final AudioItem item;

   Audioplayer_1622736607_aacae5edfd$16(Audioplayer_1622736607_aacae5edfd activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onPlaylistFetched(FetchedPlaylist result) {
      // Hands the load result, together with the item captured at creation, to the outer activity.
      Audioplayer_1622736607_aacae5edfd.openFetchedPlaylist(this.activity, this.item, result);
   }

   @Override
   public final void onStatus(String path, int code) {
      // Only codes -3 and -1 update the status message. Every other code is dropped.
      if (code == -3 || code == -1) {
         this.activity.failedPath = path;
      }

   }
}
