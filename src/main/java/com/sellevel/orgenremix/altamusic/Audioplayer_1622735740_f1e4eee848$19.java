package com.sellevel.orgenremix.altamusic;

import android.widget.Toast;

final class Audioplayer_1622735740_f1e4eee848$19 implements Runnable {

  final Audioplayer_1622735740_f1e4eee848 owner;


  Audioplayer_1622735740_f1e4eee848$19(Audioplayer_1622735740_f1e4eee848 owner) 
  {
	 this.owner = owner;
	}

  @Override
  public final void run() {    
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
