package com.sellevel.orgenremix.altamusic;

import android.widget.Toast;

final class Audioplayer_1622736607_aacae5edfd$19 implements Runnable {
   final Audioplayer_1622736607_aacae5edfd activity;

   Audioplayer_1622736607_aacae5edfd$19(Audioplayer_1622736607_aacae5edfd activity) {
      this.activity = activity;
   }

   /**
    * Dismisses dialog 3 and shows a long toast; the 1 is Toast.LENGTH_LONG.
    */
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
