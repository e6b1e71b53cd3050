/*
 * Exercises AudioCacheService under Robolectric against a LocalServer on the loopback address.
 * Each test gets a fresh Host, which clears the static cache maps and broadcast manager, then a
 * running server and a service built and created directly, whose CacheServiceApi comes from its
 * binder. Calls on the api record started-service intents, and Host.await runs those while idling
 * the main looper. The service's local broadcasts pile up in broadcasts, which tests clear and
 * search for the last intent of an action. The checks cover downloads, cache hits, overwrite,
 * offline, failure, cancel, delete, saving and merging cache files, a switch during a download and
 * least-recently-used eviction.
 */
package com.sellevel.orgenremix.altamusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Served as audio/mpeg; the checks only compare these bytes, so they need not be playable.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes(StandardCharsets.UTF_8);

    /**
     * Field initializers run in textual order, so Host clears the old LocalBroadcastManager
     * instance before broadcasts registers its receiver with a new one.
     */
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast of these actions is appended here in arrival order; nothing removes them
     * except an explicit clear.
     */
    private final List<Intent> broadcasts = host.listen(
        AudioCacheService.BROADCAST_CACHE_STATUS_CHANGE, AudioCacheService.BROADCAST_SAVED_FILE,
        AudioCacheService.BROADCAST_CACHE_ERROR, AudioCacheService.BROADCAST_DOWNLOADING,
        AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED,
        AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ITEM_LOADED);
    private LocalServer server;
    private AudioCacheService service;
    private CacheServiceApi api;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException
    {
        // A new server per test on a free port, so paths served in one test never answer in
        // another.
        server = new LocalServer();
        // Built here and not through Host: startCommand below calls this instance directly, while
        // intents the api records are run by Host in a service instance it builds itself.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The binder is a ServiceBinder, so the cast only fixes its type parameter.
        api = ((ServiceBinder<CacheServiceApi>) service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown()
    {
        // Stops the server at once, ending any handler still blocked on a slow response.
        server.close();
    }

    /**
     * Scans the whole list so a later match replaces an earlier one; null when no broadcast of the
     * action has arrived.
     */
    private Intent last(String action)
    {
        Intent found = null;
        for (Intent intent : broadcasts)
        {
            if (intent.getAction().equals(action))
            {
                found = intent;
            }
        }
        return found;
    }

    private void awaitBroadcast(String action)
    {
        // Host.await also runs started services, so the download or load that sends the broadcast
        // happens inside this wait, failing after ten seconds.
        host.await(() -> last(action) != null);
    }

    /**
     * Serves the file, downloads it and then clears the broadcasts, so checks after it see only
     * what later calls send.
     */
    private String download(String name) throws IOException
    {
        String uri = server.serve("/" + name, "audio/mpeg", AUDIO);
        // True means the request was taken, which needs an active network.
        assertTrue(api.requestDownload(uri));
        awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
        broadcasts.clear();
        return uri;
    }

    private void writeCacheFile(String name, String key) throws IOException
    {
        // A map with a null listener holding one DOWNLOADED item, written into the app's files
        // directory where switchFile and requestLoad look for cache files by name.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        map.write(app.getFileStreamPath(name));
    }

    private void startCommand(Intent intent)
    {
        // Flags 0 and start id 1 for every call; the id is not otherwise used by these checks.
        service.onStartCommand(intent, 0, 1);
    }

    @Test
    public void downloadCachesTheFileAndSendsTheAutoplayIntent() throws Exception
    {
        // The download is driven through the same command path a started intent would take, with
        // autoplay asked for.
        String uri = server.serve("/morning.mp3", "audio/mpeg", AUDIO);
        CountDownLatch autoplayed = new CountDownLatch(1);
        // The receiver only counts down, so the latch shows whether the autoplay PendingIntent was
        // sent at all.
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                autoplayed.countDown();
            }
        }, new IntentFilter("autoplay"), Context.RECEIVER_NOT_EXPORTED);
        // setPackage makes the implicit broadcast reach the not-exported receiver registered
        // above.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0,
            new Intent("autoplay").setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);

        startCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
            .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
            .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
            .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        // The foreground notification is up when onStartCommand returns, before the download has
        // finished.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);

        // The service asks for any audio type in its Accept header.
        assertEquals("audio/*", server.lastAccept);
        assertTrue(api.isItemCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(uri).status);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(api.getItemPath(uri)).toPath()));
        assertEquals(uri, last(AudioCacheService.BROADCAST_CACHE_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("DOWNLOADED", last(AudioCacheService.BROADCAST_CACHE_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_STATUS));
        // Once done, foreground is stopped and the notification manager holds none.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        host.await(() -> autoplayed.getCount() == 0);
    }

    @Test
    public void cachedItemIsNotDownloadedAgainAndLeavesNoNotification() throws Exception
    {
        // The download helper has already run and cleared the broadcasts, so only the second
        // request's reply is looked for.
        String uri = download("evening.mp3");
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(api.requestDownload(uri));
        // A cache hit starts no service; the reply comes as a broadcast carrying the requested
        // uri.
        assertNull(shadowOf(app).getNextStartedService());
        awaitBroadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);

        assertEquals(uri, last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void overwriteReplacesTheCachedFile() throws Exception
    {
        String uri = download("night.mp3");
        byte[] newer = "newer audio".getBytes(StandardCharsets.UTF_8);
        // HttpServer refuses a second context on the same path, so the old one is removed before
        // the newer body is served.
        server.server.removeContext("/night.mp3");
        server.serve("/night.mp3", "audio/mpeg", newer);

        startCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
            .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
            .putExtra(AudioCacheService.EXTRA_OVERWRITE, true));
        awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);

        assertArrayEquals(newer, Files.readAllBytes(new File(api.getItemPath(uri)).toPath()));
    }

    @Test
    public void offlineRequestDownloadsNothingAndLeavesNoNotification()
    {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, requestDownload returns false and neither starts a service nor
        // posts a notification.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertFalse(api.requestDownload(server.url("/morning.mp3")));

        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void failedDownloadsBroadcastTheirMessageAndKeepNoFile()
    {
        // Nothing is served at this path, so the server answers 404.
        String missing = server.url("/missing.mp3");
        // Served with status 200 but an HTML type, which the service rejects as not audio.
        String page = server.serve("/page.mp3", "text/html; charset=utf-8", "<html/>".getBytes(StandardCharsets.UTF_8));

        for (String uri : new String[] {missing, page})
        {
            broadcasts.clear();
            api.requestDownload(uri);
            awaitBroadcast(AudioCacheService.BROADCAST_CACHE_ERROR);

            Intent error = last(AudioCacheService.BROADCAST_CACHE_ERROR);
            assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
            // The message names the cause: the status code for the missing path, the content type
            // for the page; uri == missing holds because uri is the same String object taken from
            // the array.
            assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE),
                error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains((uri == missing) ? "404" : "text/html"));
            assertEquals(CacheItem.Status.ERROR, api.getItem(uri).status);
            assertFalse(new File(api.getItemPath(uri)).exists());
            assertFalse(api.isItemCached(uri));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesThePartialFile()
    {
        CountDownLatch release = new CountDownLatch(1);
        // Sends 1000 bytes and flushes, then holds the response open for up to ten seconds,
        // keeping the download in progress while cancel is sent.
        server.server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            try
            {
                release.await(10, TimeUnit.SECONDS);
                exchange.getResponseBody().write(new byte[1000]);
            }
            catch (InterruptedException | IOException e)
            {
                // the client is gone
            }
            exchange.close();
        });
        String uri = server.url("/long.mp3");
        api.requestDownload(uri);
        // Waits until the .part file has bytes, so the cancel arrives while the body is still
        // being read.
        host.await(() -> new File(api.getItemPath(uri) + ".part").length() > 0);

        api.cancelDownload(uri);
        // Runs the cancel intent that cancelDownload recorded.
        host.runStartedServices();
        // Lets the handler finish; by then the download must already be cancelled.
        release.countDown();
        host.await(() -> api.getItem(uri).status == CacheItem.Status.CANCELLED);

        // Both the partial file and the final file are gone after cancelling.
        assertFalse(new File(api.getItemPath(uri) + ".part").exists());
        assertFalse(new File(api.getItemPath(uri)).exists());
        assertFalse(api.isItemCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelThatTheDownloadOutlivesLeavesTheNextDownloadAlone() throws Exception
    {
        // Nothing is served here yet, so the first download fails with a 404 and ends in ERROR
        // while its cancel is still pending.
        String uri = server.url("/later.mp3");
        api.requestDownload(uri);
        api.cancelDownload(uri);
        host.await(() -> api.getItem(uri).status == CacheItem.Status.ERROR);

        server.serve("/later.mp3", "audio/mpeg", AUDIO);
        api.requestDownload(uri);
        // Waits until the second download leaves the queued and downloading states, whatever state
        // it ends in.
        host.await(() -> api.getItem(uri).status != CacheItem.Status.QUEUED
            && api.getItem(uri).status != CacheItem.Status.DOWNLOADING);

        // The earlier cancel must not have cancelled this later download.
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(uri).status);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(api.getItemPath(uri)).toPath()));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception
    {
        String uri = download("dawn.mp3");
        String path = api.getItemPath(uri);

        startCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        awaitBroadcast(AudioCacheService.BROADCAST_DELETED);

        // DELETED carries the removed file's path in EXTRA_TO_PATH.
        assertEquals(path, last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(api.isItemCached(uri));
    }

    @Test
    public void savedFileLoadsBackWithItsItems() throws Exception
    {
        String uri = download("dusk.mp3");
        // A queued item of size 7 with no file, to show that state and size survive a save and a
        // load.
        api.setItemStateAndSize("http://example.invalid/queued.mp3", 7, CacheItem.Status.QUEUED);

        startCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved"));
        awaitBroadcast(AudioCacheService.BROADCAST_SAVED_FILE);
        assertTrue(app.getFileStreamPath("saved").exists());

        // Dropping the registered map for this name makes switchFile read the saved file from disk
        // instead.
        AudioCacheService.putCache("saved", null);
        api.switchFile("saved");
        awaitBroadcast(AudioCacheService.BROADCAST_ITEM_LOADED);

        assertTrue(AudioCacheService.getCache("saved").isCached(uri));
        assertEquals(7, api.getItem("http://example.invalid/queued.mp3").size);
        assertEquals(CacheItem.Status.QUEUED, api.getItem("http://example.invalid/queued.mp3").status);
    }

    @Test
    public void itemsSetBeforeTheFirstSwitchAreMergedIntoTheLoadedFile() throws Exception
    {
        // The file already holds one item before any switch.
        writeCacheFile("first", "http://example.invalid/saved.mp3");

        // Set on the service's current map before any file has been switched to.
        api.setItemState("http://example.invalid/early.mp3", CacheItem.Status.QUEUED);
        api.switchFile("first");
        awaitBroadcast(AudioCacheService.BROADCAST_ITEM_LOADED);

        assertTrue(api.hasItem("http://example.invalid/saved.mp3"));
        assertTrue(api.hasItem("http://example.invalid/early.mp3"));
    }

    @Test
    public void requestLoadMergesAnotherFileAndDeletesIt() throws Exception
    {
        // No file named current exists, so the switch ends in a CACHE_ERROR broadcast that is
        // awaited before going on.
        api.switchFile("current");
        awaitBroadcast(AudioCacheService.BROADCAST_CACHE_ERROR);
        writeCacheFile("other", "http://example.invalid/other.mp3");
        api.setItemState("http://example.invalid/mine.mp3", CacheItem.Status.READY);

        api.requestLoad("other");
        awaitBroadcast(AudioCacheService.BROADCAST_ITEM_LOADED);
        // The merged file is deleted after loading.
        host.await(() -> !app.getFileStreamPath("other").exists());

        assertTrue(api.hasItem("http://example.invalid/other.mp3"));
        assertTrue(api.hasItem("http://example.invalid/mine.mp3"));
        // With the file gone, a second load of it starts no service.
        api.requestLoad("other");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFinishingAfterASwitchIsMarkedInItsOwnFile() throws Exception
    {
        api.switchFile("before");
        // No such file exists, so the switch reports CACHE_ERROR.
        awaitBroadcast(AudioCacheService.BROADCAST_CACHE_ERROR);
        String uri = server.serve("/late.mp3", "audio/mpeg", AUDIO);
        // The failing and the good download are recorded and their intents taken without running
        // them, so the switch below happens first.
        api.requestDownload(server.url("/missing.mp3"));
        Intent failing = shadowOf(app).getNextStartedService();
        api.requestDownload(uri);
        Intent download = shadowOf(app).getNextStartedService();

        // Recorded and run before both downloads, so they finish after the current file has
        // changed.
        api.switchFile("after");
        host.runStartedServices();
        host.start(failing);
        host.start(download);
        awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);

        // The finished item is marked in the file that was current when it was requested, and the
        // map now current does not hold it.
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("before")).isCached(uri));
        assertFalse(api.hasItem(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception
    {
        // A static path that getPath resolves file names against; set before any item is given a
        // file.
        AudioCacheMap.directory = app.getFilesDir().getPath();
        List<String> deleted = new ArrayList<>();
        // Room for two items; the listener records each deleted key with its success flag, here
        // written as "b true".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        for (String key : new String[] {"a", "b"})
        {
            map.setFileName(key, key + ".mp3");
            map.setCached(key, true);
            Files.write(new File(map.getPath(key)).toPath(), AUDIO);
        }
        // Reading a touches it, leaving b as the least recently used of the two.
        map.getItem("a");

        // Adding a third item pushes the map over its size of two, so b is dropped and its file
        // deleted.
        map.setStatus("c", CacheItem.Status.QUEUED);
        // The deletion is waited for rather than checked at once.
        host.await(() -> !deleted.isEmpty());

        assertEquals("[b true]", deleted.toString());
        assertFalse(map.hasItem("b"));
        assertTrue(map.hasItem("a"));
        assertFalse(app.getFileStreamPath("b.mp3").exists());
    }
}
