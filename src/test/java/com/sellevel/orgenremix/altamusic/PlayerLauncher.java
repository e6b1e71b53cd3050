package com.sellevel.orgenremix.altamusic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts a player screen under Robolectric, the app's host here (see the README):
 * mvn -B test -Dtest=PlayerLauncher -Dplayer=Audioplayer_1622735740_e555e8826e
 * It runs the services the screen starts, lets its playlist load, prints the tracks the screen
 * lists and saves a picture of the screen to target/PLAYER.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerLauncher
{
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception
    {
        String player = System.getProperty("player", "Audioplayer_1622735740_e555e8826e");
        Class<? extends AudioplayerActivity> screen =
            (Class<? extends AudioplayerActivity>) Class.forName(getClass().getPackage().getName() + "." + player);
        Host host = new Host();
        AudioplayerActivity activity = Robolectric.setupActivity(screen);
        host.await(() -> activity.adapter.getItemCount() > 0);

        System.out.println(player + " lists:");
        for (AudioItem track : activity.adapter.tracks)
        {
            System.out.println("  " + track.title + " - " + track.description + " (" + track.path + ")");
        }
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/" + player + ".png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/" + player + ".png");
    }
}
