/*
 * Tests a playlist manager service under Robolectric by starting it with load, expand, save and
 * cancel intents, then checking the broadcasts it sends back, the current playlist it holds and
 * the status it records. Each test goes through run, which clears the received list, starts the
 * intent through the shared Host and waits until the last broadcast's action ends with the
 * expected suffix. Action and broadcast names are built by prefixing a manager-specific string, so
 * loadExpandAndSave can repeat one scenario against three more manager classes. assertPlaysOn then
 * checks that AudioService goes on to the following track of the playlist just loaded or expanded.
 */
package com.sellevel.orgenremix.altamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Manager class that most tests start; PREFIX, taken from it, begins every action and
     * broadcast name used with it.
     */
    private static final Class<?> E555 = Audioplayer_1622735740_e555e8826e_PlaylistManager.class;
    private static final String PREFIX = Audioplayer_1622735740_e555e8826e_PlaylistManager.getPrefix();

    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initializers run in textual order, so host is already set when listen uses it here.
     */
    private final List<Intent> broadcasts = listen(PREFIX);

    private List<Intent> listen(String prefix)
    {
        // Only these five broadcast kinds are recorded, so run's lastAction must be the suffix of
        // one of them or the wait never ends.
        return host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
            prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    /**
     * Starts the manager with the intent and returns its last broadcast once the work is done.
     */
    private Intent run(List<Intent> received, Intent intent, String lastAction)
    {
        // Clearing first keeps a broadcast from an earlier run from satisfying this run's wait.
        received.clear();
        host.start(intent);
        // Only the last entry is tested, so earlier broadcasts of the same run stay in the list,
        // such as PLAYLIST_EXPANDED ahead of PLAYLIST_SAVED.
        host.await(() -> !received.isEmpty() && received.get(received.size() - 1).getAction().endsWith(lastAction));
        return received.get(received.size() - 1);
    }

    private static Intent intent(Class<?> manager, String action)
    {
        // Explicit intent aimed at the given manager class, so the same action string reaches the
        // manager being tested.
        return new Intent(action, null, RuntimeEnvironment.getApplication(), manager);
    }

    private static Intent expandIntent(Class<?> manager, String prefix, String filename)
    {
        // Sets all four resource arrays, the target filename and save-after-expanding, so a
        // successful expand ends with a PLAYLIST_SAVED broadcast.
        return intent(manager, prefix + "action.EXPAND")
            .putExtra(Audioplayer_1622735740_e555e8826e_PlaylistManager.EXTRA_FILES_RES_ID, R.array.sample_files)
            .putExtra(Audioplayer_1622735740_e555e8826e_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.sample_titles)
            .putExtra(Audioplayer_1622735740_e555e8826e_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.sample_descriptions)
            .putExtra(Audioplayer_1622735740_e555e8826e_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.sample_track_types)
            .putExtra(Audioplayer_1622735740_e555e8826e_PlaylistManager.EXTRA_FILENAME, filename)
            .putExtra(Audioplayer_1622735740_e555e8826e_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * Gives id, title and author but no tracks; the expand tests check that these three fields
     * survive expansion.
     */
    private static Playlist outline()
    {
        Playlist outline = new Playlist();
        outline.id = "outline";
        outline.title = "Outline";
        outline.author = "Someone";
        return outline;
    }

    private static String status(Intent broadcast)
    {
        return broadcast.getStringExtra(Audioplayer_1622735740_e555e8826e_PlaylistManager.EXTRA_STATUS);
    }

    private void writeFile(String name, String text) throws IOException
    {
        // Mode 0 is Context.MODE_PRIVATE, which replaces any file of that name in the app's
        // private files directory.
        try (FileOutputStream out = app.openFileOutput(name, 0))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws IOException
    {
        Playlist saved = outline();
        saved.tracks.add(new AudioItem("/music/a.mp3", "A", "first", "audio"));
        // Written under "saved", the same name the load intent below asks for.
        new Playlist.PlaylistLoader(saved).write(app, "saved");

        Intent loaded = run(broadcasts, Audioplayer_1622735740_e555e8826e_PlaylistManager.createLoadIntent(app, "saved"), "PLAYLIST_LOADED");

        assertEquals("outline", loaded.getStringExtra(Audioplayer_1622735740_e555e8826e_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = Audioplayer_1622735740_e555e8826e_PlaylistManager.getCurrentPlaylist();
        assertEquals("Someone", current.author);
        assertEquals("/music/a.mp3", current.tracks.get(0).path);
        // A successful load is expected to leave the status FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1622735740_e555e8826e_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws IOException
    {
        // The test expects a file with timestamp 0 to be reported STALE, and text that is not a
        // playlist to be reported ERROR_LOADING.
        writeFile("old", "{\"timestamp\":0,\"id\":\"old\",\"tracks\":[]}");
        writeFile("garbled", "not a playlist");
        Intent stale = intent(E555, PREFIX + "action.LOAD")
            .putExtra(Audioplayer_1622735740_e555e8826e_PlaylistManager.EXTRA_FILENAME, "old");

        assertEquals("STALE", status(run(broadcasts, stale, "PLAYLIST_NOT_LOADED")));
        assertEquals("NOT_FOUND", status(run(broadcasts,
            Audioplayer_1622735740_e555e8826e_PlaylistManager.createLoadIntent(app, "none"), "PLAYLIST_NOT_LOADED")));
        // An empty filename ends in an ERROR broadcast, while the garbled file below ends in
        // PLAYLIST_NOT_LOADED, both carrying ERROR_LOADING.
        assertEquals("ERROR_LOADING", status(run(broadcasts,
            Audioplayer_1622735740_e555e8826e_PlaylistManager.createLoadIntent(app, ""), "ERROR")));

        assertEquals("ERROR_LOADING", status(run(broadcasts,
            Audioplayer_1622735740_e555e8826e_PlaylistManager.createLoadIntent(app, "garbled"), "PLAYLIST_NOT_LOADED")));
        // After each of the four outcomes, no busy flag is expected to remain set.
        assertFalse(Audioplayer_1622735740_e555e8826e_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audioplayer_1622735740_e555e8826e_PlaylistManager.isExpanding(app));
        assertFalse(Audioplayer_1622735740_e555e8826e_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void expandBuildsTheTracksAndSavesThePlaylist()
    {
        // Expand fills in the current playlist, so one is set first;
        // expandAndSaveWithoutAPlaylistFail covers the case without one.
        Audioplayer_1622735740_e555e8826e_PlaylistManager.setCurrentPlaylist(outline());

        run(broadcasts, expandIntent(E555, PREFIX, "expanded"), "PLAYLIST_SAVED");

        // Index 0 works because run keeps every broadcast since its clear, and the expand
        // broadcast comes before the save broadcast.
        assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
        Playlist current = Audioplayer_1622735740_e555e8826e_PlaylistManager.getCurrentPlaylist();
        assertEquals("outline", current.id);
        assertEquals("Outline", current.title);
        assertEquals("Someone", current.author);
        // Four tracks, "Night" at index 2 and "m3u" at index 3 are the values expected from the
        // sample resource arrays.
        assertEquals(4, current.tracks.size());
        assertEquals("Night", current.tracks.get(2).title);
        assertEquals("m3u", current.tracks.get(3).type);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1622735740_e555e8826e_PlaylistManager.readStatus(app));
        assertFalse(Audioplayer_1622735740_e555e8826e_PlaylistManager.isSavingOrExpanding(app));

        // Clearing the current playlist makes the following load read back the file "expanded"
        // that the save wrote.
        Audioplayer_1622735740_e555e8826e_PlaylistManager.setCurrentPlaylist(null);
        run(broadcasts, Audioplayer_1622735740_e555e8826e_PlaylistManager.createLoadIntent(app, "expanded"), "PLAYLIST_LOADED");
        assertEquals(4, Audioplayer_1622735740_e555e8826e_PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail()
    {
        // Without a playlist set in this test, expand is expected to end with ERROR carrying
        // ERROR_EXPANDING, and a plain save with ERROR_SAVING.
        assertEquals("ERROR_EXPANDING", status(run(broadcasts, expandIntent(E555, PREFIX, "none"), "ERROR")));
        assertEquals("ERROR_SAVING", status(run(broadcasts, intent(E555, PREFIX + "action.SAVE")
            .putExtra(Audioplayer_1622735740_e555e8826e_PlaylistManager.EXTRA_FILENAME, "none"), "ERROR")));
    }

    @Test
    public void cancelStopsTheLoad() throws IOException
    {
        new Playlist.PlaylistLoader(outline()).write(app, "saved");
        // CANCEL is started with no wait, ahead of the load, and the load is then expected to end
        // in ERROR with CANCELLED_LOADING.
        host.start(intent(E555, PREFIX + "action.CANCEL"));

        Intent error = run(broadcasts, Audioplayer_1622735740_e555e8826e_PlaylistManager.createLoadIntent(app, "saved"), "ERROR");

        assertEquals("CANCELLED_LOADING", status(error));
    }

    @Test
    public void audioServiceGoesOnWithTheNextTrackOfTheLoadedPlaylist() throws IOException
    {
        Playlist saved = outline();
        // Two tracks, so the first has a next track for the service to move on to.
        for (String name : new String[] {"/music/a.mp3", "/music/b.mp3"})
        {
            saved.tracks.add(new AudioItem(name, name, "", "audio"));
        }
        new Playlist.PlaylistLoader(saved).write(app, "saved");
        run(broadcasts, Audioplayer_1622735740_e555e8826e_PlaylistManager.createLoadIntent(app, "saved"), "PLAYLIST_LOADED");

        assertPlaysOn(host, AudioService.createPlayIntent(app, "/music/a.mp3"), "/music/b.mp3");
    }

    /**
     * Starts AudioService with the play intent, lets its track end, and checks that the next plays.
     */
    static void assertPlaysOn(Host host, Intent play, String next)
    {
        // The shadow player needs media info for each data source it plays; MediaInfo(1000, 0)
        // gives a 1000 ms duration and no preparation delay.
        for (String path : new String[] {play.getStringExtra(AudioService.EXTRA_PATH), next})
        {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        AudioService service = host.start(play);
        assertTrue(service.player.isPlaying());
        // Idling 1500 ms on the main looper runs past the 1000 ms duration, so the first track
        // completes and the service has time to start the next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        // The same player object is checked, so the service is expected to reuse it for the next
        // track.
        assertEquals(DataSource.toDataSource(next), shadowOf(service.player).getDataSource());
        assertTrue(service.player.isPlaying());
    }

    /**
     * Manager, prefix, playlist setter and getter, and load intent are passed in because each
     * manager class has its own static ones.
     */
    private void loadExpandAndSave(Class<?> manager, String prefix, Consumer<Playlist> setCurrent, Supplier<Playlist> current,
                                   Intent load) throws IOException
    {
        // A separate listener is needed because the broadcasts field records only names that start
        // with PREFIX.
        List<Intent> received = listen(prefix);
        setCurrent.accept(outline());
        run(received, expandIntent(manager, prefix, "playlist"), "PLAYLIST_SAVED");
        assertEquals(4, current.get().tracks.size());
        // Playing track 1 must lead to track 2, so the service follows the playlist this manager
        // just expanded.
        assertPlaysOn(host, AudioService.createPlayIntent(app, current.get().tracks.get(1).path), current.get().tracks.get(2).path);

        setCurrent.accept(null);
        // The caller's load intent names "playlist", the file the expand above saved.
        run(received, load, "PLAYLIST_LOADED");
        assertEquals("Night", current.get().tracks.get(2).title);

        // Text that is not a playlist is expected to give PLAYLIST_NOT_LOADED with ERROR_LOADING,
        // as for the first manager.
        writeFile("garbled", "not a playlist");
        assertEquals("ERROR_LOADING", status(run(received,
            intent(manager, prefix + "action.LOAD").putExtra(Audioplayer_1622735740_e555e8826e_PlaylistManager.EXTRA_FILENAME, "garbled"),
            "PLAYLIST_NOT_LOADED")));
    }

    @Test
    public void the420650993aManagerLoadsExpandsAndSaves() throws IOException
    {
        // Each of these three tests passes its class's own prefix accessor, static playlist setter
        // and getter, and a load intent for "playlist".
        loadExpandAndSave(Audioplayer_1622735737_420650993a_PlaylistManager.class,
            Audioplayer_1622735737_420650993a_PlaylistManager.getActionPrefix(),
            Audioplayer_1622735737_420650993a_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1622735737_420650993a_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1622735737_420650993a_PlaylistManager.createLoadIntent(app, "playlist"));
    }

    @Test
    public void theF1e4eee848ManagerLoadsExpandsAndSaves() throws IOException
    {
        loadExpandAndSave(Audioplayer_1622735740_f1e4eee848_PlaylistManager.class,
            Audioplayer_1622735740_f1e4eee848_PlaylistManager.getActionPrefix(),
            Audioplayer_1622735740_f1e4eee848_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1622735740_f1e4eee848_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1622735740_f1e4eee848_PlaylistManager.createLoadIntent(app, "playlist"));
    }

    @Test
    public void theAacae5edfdManagerLoadsExpandsAndSaves() throws IOException
    {
        loadExpandAndSave(Audioplayer_1622736607_aacae5edfd_PlaylistManager.class,
            Audioplayer_1622736607_aacae5edfd_PlaylistManager.getActionPrefix(),
            Audioplayer_1622736607_aacae5edfd_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1622736607_aacae5edfd_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1622736607_aacae5edfd_PlaylistManager.createLoadIntent(app, "playlist"));
    }
}
