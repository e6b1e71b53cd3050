package com.sellevel.orgenremix.altamusic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
    private final Host host = new Host();

    @Test
    public void firstRunListsTheSampleTracks()
    {
        AudioplayerActivity activity = Robolectric.setupActivity(Audioplayer_1622735740_e555e8826e.class);
        host.await(() -> activity.adapter.getItemCount() > 0);
        assertEquals("Morning", activity.adapter.tracks.get(0).title);
    }
}
