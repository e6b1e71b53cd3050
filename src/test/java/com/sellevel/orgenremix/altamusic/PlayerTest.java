/*
 * Drives player activities under Robolectric with a Host that runs the services they start. It
 * checks that three players list the sample tracks on a first start and restore a saved playlist
 * on a second, that tapping a track sends a play intent and playback moves on to the next, and
 * that playlist links served by a LocalServer play their first entry or name themselves in a toast
 * when they fail. It also checks the long-press track info dialog, fed by shadow
 * MediaMetadataRetriever data, and its toast when reading fails.
 */
package com.sellevel.orgenremix.altamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();

    private AudioplayerActivity start(Class<? extends AudioplayerActivity> player)
    {
        AudioplayerActivity activity = Robolectric.setupActivity(player);
        // Ready once the adapter lists a track; Host runs started services while waiting, so the
        // playlist can load.
        host.await(() -> activity.adapter.getItemCount() > 0);
        return activity;
    }

    /**
     * The row of the first track, laid out as the screen shows it.
     */
    private static View firstRow(AudioplayerActivity activity, AudioItem... tracks)
    {
        // With no tracks given the loaded list stays; otherwise the given tracks replace it.
        if (tracks.length > 0)
        {
            activity.adapter.setTracks(Arrays.asList(tracks));
        }
        // The list is the first child of the content view.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Measured and laid out at exactly 480 by 800 pixels, so rows exist without waiting for a
        // window layout pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(0);
    }

    private void firstAndSecondRunList(Class<? extends AudioplayerActivity> player)
    {
        AudioplayerActivity first = start(player);
        assertEquals(4, first.adapter.getItemCount());
        assertEquals("Morning", first.adapter.tracks.get(0).title);
        // The playlist is saved to a file named after the player class with a .playlist suffix.
        host.await(() -> app.getFileStreamPath(player.getSimpleName() + ".playlist").exists());

        // Dropping the current playlist makes the second start load the saved file instead of
        // reusing the list in memory.
        first.setCurrentPlaylist(null);
        // Registered before the second start so its single PLAYLIST_LOADED broadcast is caught.
        List<Intent> loaded = host.listen(first.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        AudioplayerActivity second = start(player);
        assertEquals(1, loaded.size());
        assertEquals("Radio", second.adapter.tracks.get(3).title);
    }

    @Test
    public void theE555e8826ePlayerListsTheSampleTracksThenTheSavedOnes()
    {
        firstAndSecondRunList(Audioplayer_1622735740_e555e8826e.class);
    }

    @Test
    public void theF1e4eee848PlayerListsTheSampleTracksThenTheSavedOnes()
    {
        firstAndSecondRunList(Audioplayer_1622735740_f1e4eee848.class);
    }

    @Test
    public void theAacae5edfdPlayerListsTheSampleTracksThenTheSavedOnes()
    {
        firstAndSecondRunList(Audioplayer_1622736607_aacae5edfd.class);
    }

    @Test
    public void tappingATrackOnAFirstStartPlaysItThenTheNextOne()
    {
        AudioplayerActivity activity = start(Audioplayer_1622735740_e555e8826e.class);
        String path = activity.adapter.tracks.get(0).path;

        firstRow(activity).performClick();

        // Waits without running services, so the play intent can be looked at before anything
        // handles it.
        Intent play = host.nextStartedService();
        assertEquals(path, play.getStringExtra(AudioService.EXTRA_PATH));
        // Hands on the intent to check that playback then moves on to the second listed track.
        PlaylistManagerTest.assertPlaysOn(host, play, activity.adapter.tracks.get(1).path);
    }

    @Test
    public void tappingAPlaylistLinkPlaysItsFirstEntry() throws Exception
    {
        try (LocalServer server = new LocalServer())
        {
            // An extended M3U list: a header, a blank line, an info line, then two entries.
            String link = server.serve("/radio.m3u", "audio/x-mpegurl",
                "#EXTM3U\n\n#EXTINF:-1,First\n/music/first.mp3\n/music/second.mp3\n".getBytes(StandardCharsets.UTF_8));
            AudioplayerActivity activity = start(Audioplayer_1622735740_e555e8826e.class);

            // A row of type m3u whose path is the served link.
            firstRow(activity, new AudioItem(link, "Radio", "", "m3u")).performClick();

            // The first entry's path, not the link, goes to the player service.
            assertEquals("/music/first.mp3", host.nextStartedService().getStringExtra(AudioService.EXTRA_PATH));
        }
    }

    @Test
    public void aBadPlaylistLinkIsNamedInAToast() throws Exception
    {
        try (LocalServer server = new LocalServer())
        {
            String missing = server.url("/missing.m3u");
            // Holds only the header and a blank line, so it has no entries to play.
            String empty = server.serve("/empty.m3u", "audio/x-mpegurl", "#EXTM3U\n\n".getBytes(StandardCharsets.UTF_8));
            AudioplayerActivity activity = start(Audioplayer_1622735740_e555e8826e.class);

            for (String link : new String[] {missing, empty})
            {
                firstRow(activity, new AudioItem(link, "Radio", "", "m3u")).performClick();
                // String.valueOf turns a missing toast into "null", so the wait keeps going until
                // a toast ends with this link.
                host.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(link));
                // The failing link is also kept in failedPath.
                assertEquals(link, activity.failedPath);
            }
        }
    }

    private AlertDialog showInfo(AudioplayerActivity activity, AudioItem track)
    {
        // The earlier dialog is kept so the wait below only ends on a new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        firstRow(activity, track).performLongClick();
        host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before && activity.showingTrackInfo);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void longPressShowsTheTrackInfo()
    {
        AudioplayerActivity activity = start(Audioplayer_1622735740_e555e8826e.class);
        // Artist and genre are set but no album.
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Organist");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_GENRE, "Baroque");

        AlertDialog tagged = showInfo(activity, new AudioItem("/music/tagged.mp3", "Tagged", "", "audio"));
        // The message lists the title, each tag found, then the path, one per line.
        assertEquals("Tagged\nThe Organist\nBaroque\n/music/tagged.mp3", shadowOf(tagged).getMessage().toString());
        assertTrue(tagged.isShowing());
        tagged.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the dialog clears showingTrackInfo once the main looper has run.
        assertFalse(activity.showingTrackInfo);

        AlertDialog untagged = showInfo(activity, new AudioItem("/music/plain.mp3", "Plain", "", "audio"));
        // With no tags found, only the title and path are shown.
        assertEquals("Plain\n/music/plain.mp3", shadowOf(untagged).getMessage().toString());
        untagged.dismiss();

        // A remote address gives the same two lines, title and path.
        AlertDialog remote = showInfo(activity, new AudioItem("http://127.0.0.1/a.mp3", "Remote", "", "audio"));
        assertEquals("Remote\nhttp://127.0.0.1/a.mp3", shadowOf(remote).getMessage().toString());
    }

    @Test
    public void longPressOnAnUnreadableTrackShowsAToast()
    {
        AudioplayerActivity activity = start(Audioplayer_1622735740_e555e8826e.class);
        // The retriever throws for this path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"), new IllegalArgumentException());

        firstRow(activity, new AudioItem("/music/broken.mp3", "Broken", "", "audio")).performLongClick();

        // The failure shows the unable_to_get_track_info text as a toast, and no dialog is marked
        // as showing.
        host.await(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.showingTrackInfo);
    }
}
