package com.sellevel.orgenremix.altamusic;

import android.widget.Toast;

final class Audioplayer_1622735740_e555e8826e$19
implements Runnable {
    final Audioplayer_1622735740_e555e8826e activity;

    Audioplayer_1622735740_e555e8826e$19(Audioplayer_1622735740_e555e8826e activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
