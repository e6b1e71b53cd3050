/*
 * Runs queued download requests one by one on the IntentService worker thread. The worker skips
 * existing targets unless overwrite is set, and it rejects responses other than 200 as well as
 * listed content types. It then streams the body in blocks and renames the finished file into
 * place. Cancelling goes through the shared cancelled set: onStartCommand adds a URI at once on
 * the main thread, and the block loop consumes it.
 */
package com.sellevel.orgenremix.altamusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI over HTTP into a file per intent, on the IntentService worker thread. Each
 * broadcast carries the extras of the request (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT). A download is written to a ".part" file first, so a cancelled or failed one
 * leaves nothing behind.
 */
public class FileDownloader extends IntentService
{
    static final String ACTION_CANCEL = "com.sellevel.orgenremix.altamusic.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
     * ERROR.
     */
    static final String BROADCAST_PREFIX = "com.sellevel.orgenremix.altamusic.FileDownloader.broadcast.";
    static final String EXTRA_ACCEPT_HEADER = "com.sellevel.orgenremix.altamusic.extra.ACCEPT_HEADER";
    /**
     * The response type is lowercased and cut at the first ';' before matching against this list,
     * so 'Audio/MPEG; charset=x' is checked as 'audio/mpeg'.
     */
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.sellevel.orgenremix.altamusic.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.sellevel.orgenremix.altamusic.extra.PROGRESS_BYTES";
    /**
     * Taken from getContentLengthLong, which gives -1 when the server sends no length.
     */
    static final String EXTRA_TOTAL_BYTES = "com.sellevel.orgenremix.altamusic.extra.TOTAL_BYTES";

    /**
     * URIs whose cancel has arrived; written on the main thread by onStartCommand and read by the
     * worker between blocks.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so a cancel reaches the download in progress. The intent is
        // still queued behind the download it targets; its own turn drops it from cancelled.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent and a cancel intent's own turn both end here; the latter drops its URI
        // from cancelled, so a cancel that arrived after its download ended stops lingering there.
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
        {
            if (intent != null)
            {
                cancelled.remove(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            }
            return;
        }
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Without overwrite, an existing target counts as already downloaded and no connection is
        // made.
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && file.exists())
        {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");

        // For a target '/x/a.mp3' the bytes go to '/x/a.mp3.part' until the download is complete.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 fails; for example, 404 gives the message 'HTTP 404 Not
            // Found' and leads to the ERROR broadcast.
            if (code != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((type != null) && (unacceptable != null)
                && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
            {
                throw new IOException("Unacceptable content type " + type);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0)
                {
                    // remove consumes the cancel only once; the check comes after a block is read
                    // but before it is written, so that block is discarded.
                    if (cancelled.remove(uri))
                    {
                        // The stream is closed before the delete; the later close by
                        // try-with-resources is then a no-op.
                        out.close();
                        part.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // done is cumulative; with full 8192-byte blocks, a 1 MiB body sends 128
                    // PROGRESS broadcasts.
                    Intent progress = broadcastIntent(intent, "PROGRESS");
                    progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                    progress.putExtra(EXTRA_TOTAL_BYTES, total);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            // The rename runs only after both streams have closed, so the target never holds a
            // partial body.
            if (!part.renameTo(file))
            {
                throw new IOException("Cannot write " + file);
            }
            broadcast(intent, "DOWNLOADED");
        }
        catch (IOException e)
        {
            // Removing the .part file covers IOExceptions from connecting, reading and renaming
            // alike.
            part.delete();
            Intent error = broadcastIntent(intent, "ERROR");
            // The message is the exception's toString, for example 'java.io.IOException: HTTP 404
            // Not Found'.
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
            broadcastManager.sendBroadcast(error);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, String what)
    {
        broadcastManager.sendBroadcast(broadcastIntent(request, what));
    }

    private static Intent broadcastIntent(Intent request, String what)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers tell downloads apart by FROM_URI and
        // TO_PATH.
        intent.putExtras(request);
        return intent;
    }
}
