package com.sellevel.orgenremix.altamusic;

final class Audioplayer_1622735740_f1e4eee848$17 implements TrackInfoCallback {


  Audioplayer_1622735740_f1e4eee848$17(final Audioplayer_1622735740_f1e4eee848 audioplayer, AudioItem audioItem) {
		this.owner = audioplayer;
		this.item = audioItem;
	}
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    Audioplayer_1622735740_f1e4eee848.removeTrackInfoDialog(owner);
    owner.infoTitle = item.title;
    if (trackInfo != null) {
      owner.infoArtist = trackInfo.artist;
      owner.infoAlbum = trackInfo.album;
      owner.infoGenre = trackInfo.genre;
    } else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
    }
    owner.infoComment = "";
    owner.infoPath = item.path;
    Audioplayer_1622735740_f1e4eee848.composeInfoText(owner);
    // The ready flag is set before releaseInfoReader and before dialog 2 is shown.
    owner.showingTrackInfo = true;
    Audioplayer_1622735740_f1e4eee848.releaseInfoReader(owner);
    owner.showDialog(2);
  }
final Audioplayer_1622735740_f1e4eee848 owner;
final AudioItem item;

}
