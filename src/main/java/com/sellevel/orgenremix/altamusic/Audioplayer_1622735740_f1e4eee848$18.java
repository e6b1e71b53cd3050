package com.sellevel.orgenremix.altamusic;

final class Audioplayer_1622735740_f1e4eee848$18 implements Runnable {

  final Audioplayer_1622735740_f1e4eee848 owner;
  final AudioItem item;  

  Audioplayer_1622735740_f1e4eee848$18(Audioplayer_1622735740_f1e4eee848 owner,
			AudioItem item) {
	  this.owner = owner;
	  this.item = item;
	}


@Override
public final void run() {
    owner.removeDialog(3);
    Audioplayer_1622735740_f1e4eee848.removeTrackInfoDialog(owner);
    Audioplayer_1622735740_f1e4eee848.releaseInfoReader(owner);
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoGenre = "";
    owner.infoComment = "";
    owner.infoPath = item.path;
    Audioplayer_1622735740_f1e4eee848.composeInfoText(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
   
}
