package com.sellevel.orgenremix.altamusic;

final class Audioplayer_1622735740_f1e4eee848$16 implements PlaylistFetcher.PlaylistListener {


  Audioplayer_1622735740_f1e4eee848$16(final Audioplayer_1622735740_f1e4eee848 audioplayer, AudioItem audioItem) {
		this.owner = audioplayer;
		this.item = audioItem;
	}

	@Override
	public final void onPlaylistFetched(final FetchedPlaylist loadResult) {
    Audioplayer_1622735740_f1e4eee848.openFetchedPlaylist(owner, item, loadResult);
  }

/**
 * Only codes -3 and -1 store the message on the owner. All other error codes are ignored.
 */
@Override
public final void onStatus(String path, int code) {
	if (code == -3 || code == -1) {
      owner.failedPath = path;
    }
}
final Audioplayer_1622735740_f1e4eee848 owner;
final AudioItem item;

}
