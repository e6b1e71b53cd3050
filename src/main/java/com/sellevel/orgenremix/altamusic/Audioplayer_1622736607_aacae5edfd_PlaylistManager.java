/*
 * Runs playlist work on a background worker, one queued request at a time: loading a stored
 * playlist file, expanding the current playlist with tracks from string-array resources, and
 * saving it back to a file. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so other components can check progress through the static readStatus
 * helpers without a reference to this service. Results go out as local broadcasts carrying the
 * filename, playlist id or status. A loaded or expanded playlist becomes the static current
 * playlist, which later EXPAND and SAVE requests work on. Cancel requests are caught in
 * onStartCommand and reach the worker through the volatile cancelled flag and the loader and
 * expander fields.
 */
package com.sellevel.orgenremix.altamusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass for handling asynchronous Playlist loading,
 * expansion and saving requests.
 * <p/>
 * <p>A helper method is provided for creating the load intent.
 */
public class Audioplayer_1622736607_aacae5edfd_PlaylistManager extends IntentService {

    /**
     * action to load a playlist
     */
    private static final String ACTION_LOAD =
            "com.sellevel.orgenremix.altamusic.Audioplayer_1622736607_aacae5edfd.PlaylistManager.action.LOAD";
    /**
     * action to expand the current playlist
     */
    private static final String ACTION_EXPAND =
            "com.sellevel.orgenremix.altamusic.Audioplayer_1622736607_aacae5edfd.PlaylistManager.action.EXPAND";
    /**
     * action to save the current playlist
     */
    private static final String ACTION_SAVE =
            "com.sellevel.orgenremix.altamusic.Audioplayer_1622736607_aacae5edfd.PlaylistManager.action.SAVE";
    /**
     * action to cancel the running work
     */
    private static final String ACTION_CANCEL =
            "com.sellevel.orgenremix.altamusic.Audioplayer_1622736607_aacae5edfd.PlaylistManager.action.CANCEL";
    /**
     * broadcast sent when error occurred
     */
    private static final String BROADCAST_ERROR =
            "com.sellevel.orgenremix.altamusic.Audioplayer_1622736607_aacae5edfd.PlaylistManager.broadcast.ERROR";
    /**
     * broadcast sent when playlist loaded
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.sellevel.orgenremix.altamusic.Audioplayer_1622736607_aacae5edfd.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * broadcast sent when no playlist could be loaded
     **/
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.sellevel.orgenremix.altamusic.Audioplayer_1622736607_aacae5edfd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * broadcast sent when playlist expanded
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.sellevel.orgenremix.altamusic.Audioplayer_1622736607_aacae5edfd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * broadcast sent when playlist saved
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.sellevel.orgenremix.altamusic.Audioplayer_1622736607_aacae5edfd.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * name of the shared preferences holding the status
     */
    private static final String PREFS_NAME =
            "com.sellevel.orgenremix.altamusic.Audioplayer_1622736607_aacae5edfd.PlaylistManager";
    /**
     * preference key of the status
     */
    private static final String STATUS = "STATUS";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
     * cover them. The filename extra is read from LOAD, EXPAND and SAVE requests and echoed back
     * in the saved, loaded, not-loaded and error broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILENAME";
    /**
     * Staleness limit in milliseconds; 0 turns the age check off, and a LOAD intent without this
     * extra gets one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.sellevel.orgenremix.altamusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries status.name() in error and not-loaded broadcasts, taken from the status field at the
     * moment of sending.
     */
    private static final String EXTRA_STATUS =
            "com.sellevel.orgenremix.altamusic.PlaylistManager.extra.STATUS";
    /**
     * Identifies the playlist in loaded and expanded broadcasts and, where one is known, in error
     * broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.sellevel.orgenremix.altamusic.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource id of the string array of track files for EXPAND; it falls back to 0, which names
     * no resource, so callers must supply it.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.sellevel.orgenremix.altamusic.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Resource id of the string array of track titles, read alongside the files array.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.sellevel.orgenremix.altamusic.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Resource id of the string array of track descriptions, also required for EXPAND.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.sellevel.orgenremix.altamusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Resource id of the string array of track types, also required for EXPAND.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.sellevel.orgenremix.altamusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the EXPAND filename is not the empty string; the expanded playlist is
     * then written to that file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.sellevel.orgenremix.altamusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * the Playlist instance created and managed by this class
     */
    private static Playlist currentPlaylist;

    /**
     * used to load playlist outline
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * used to expand playlist
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * status of the current playlist
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * used to send broadcasts notifying others when playlist loaded, etc.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * used to cancel playlist load, etc.
     */
    private volatile boolean cancelled;

    /**
     * Creates the PlaylistManager IntentService.
     */
    public Audioplayer_1622736607_aacae5edfd_PlaylistManager() {
        // The name handed to the superclass names the worker thread that runs onHandleIntent.
        super("Audioplayer_1622736607_aacae5edfd_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service perform action LOAD with the given
     * playlist file name, without a maximum age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        // Explicit intent aimed at this service class, so it can only start this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1622736607_aacae5edfd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 disables the staleness check in loadPlaylist, replacing the one-day default
        // that applies when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, failed or cancelled. Status is
     * set for stale, missing, unreadable and failed; it is left as is when the loader is cancelled
     * without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can set its mode
        // to CANCEL while open() runs on the worker thread.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before open(), so the age is measured from when loading began.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // Age is checked only when maxAge is positive; a negative age means a
                    // timestamp ahead of the clock and also counts as stale. Example: maxAge
                    // 86400000 and a timestamp 90000000 ms before now give age 90000000, which
                    // exceeds maxAge, so STALE is set and null returned.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent decides
                        // whether the load was cancelled and before the static current playlist is
                        // replaced.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is told apart from other read failures so receivers of the
                // not-loaded broadcast get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * read the stored status of the manager
     *
     * @param contextWrapper
     * @return the current status of the manager
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been stored yet, e.g. before the service has
        // handled any intent.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(STATUS))) {
            // A stored string that is not a PlaylistStatus name makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Shared prefix of every ACTION_ and BROADCAST_ string above, which lets callers match or
     * build those names; the EXTRA_ keys do not start with it.
     */
    public static String getActionPrefix() {
        return "com.sellevel.orgenremix.altamusic.Audioplayer_1622736607_aacae5edfd.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that EXPAND and SAVE work on; LOAD and EXPAND also overwrite it
     * on success.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input is reported as ERROR_SAVING with an error broadcast; the filename is
        // attached to it only when non-null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // A loader wrapping the playlist does the writing; storing it in the field lets
            // onStartCommand reach it, while onDestroy leaves it alone during SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // The saved broadcast goes out only after write returns without an
                    // IOException.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory copy, read by broadcastError and the not-loaded broadcast, in step with
     * the persisted copy, read by the static status queries.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus ps) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString(key, ps.name());
                // commit blocks the worker thread until the value is written, rather than writing
                // in the background as apply would.
                ed.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so each caller sets its error status first; filename
     * and playlist id are optional and omitted when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param contextWrapper
     * @return whether the playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) ==
                PlaylistStatus.EXPANDING);
    }

    /**
     * @param contextWrapper
     * @return whether the playlist is currently being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, not the instance field, so the answer is available without a
        // reference to the running service.
        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * @param contextWrapper
     * @return whether the playlist is currently being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * obtain a local broadcast instance so broadcasts can be sent to notify the caller
     * of the results of the asynchronous Playlist loading and expanding
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * cancel any loader or expander still running when the service is destroyed
     */
    @Override
    public void onDestroy() {
        // A loader that is reading or writing is cancelled when the service goes away, except
        // while status is SAVING; a pending or running expansion is cancelled too.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null)
                && ((loader.isReading()) || (loader.isWriting()))) {
            loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCEL;
        }

        if (expander != null) {
            if ((expander.isPending()) || (expander.isRunning())) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Performs the various asynchronous actions.
     *
     * @param intent the action to perform
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so status queries see the
                // request as in progress at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // one day by default
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // An empty or missing filename fails fast with ERROR_LOADING and an error
                // broadcast, without creating a loader.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is tested first, so a cancelled run reports CANCELLED_LOADING
                    // through the error broadcast even if a playlist came back, and
                    // currentPlaylist keeps its old value. The expander field may still hold the
                    // one from an earlier EXPAND on this instance.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            currentPlaylist = newPlaylist;
                            intent1.putExtra(EXTRA_FILENAME, filename);
                            intent1.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                    } else {
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        intent1.putExtra(EXTRA_STATUS, status.name());
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent1);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored even when there is no current playlist; that case ends in
                // ERROR_EXPANDING below.
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot of the static field, so a setCurrentPlaylist call from another
                // thread cannot swap the playlist midway.
                final Playlist current = currentPlaylist;

                if (current != null) {
                    final String playlistId = current.id;
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (("".equals(filename)) ? false :
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist newPlaylist = null;

                    // A cancel that arrived before expansion starts ends the request here, with no
                    // expander built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the copied fields carry over its remaining metadata.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);

                            if (expander != null) {
                                // Each resource id must name a string-array resource;
                                // getStringArray throws Resources.NotFoundException otherwise.
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                expander.description = current.description;
                                expander.artwork = current.artwork;
                                expander.author = current.author;
                                expander.category = current.category;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander takes precedence over any result, so the built playlist
                    // is dropped and the error broadcast carries the old id.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before the static playlist is replaced and the
                        // expanded broadcast sent.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }

                        // Saving runs after the broadcast and overwrites EXPANDED with SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // A null result, for example when getResources gave null, is reported as
                        // ERROR_EXPANDING with the old id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so both optional extras
                    // are omitted.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE works on whatever playlist is current when the request reaches the worker,
                // not when it was sent.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * onStartCommand runs on the main thread for each start request, before the intent is queued,
     * so a cancel takes effect while the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if ((intent != null) &&
                (ACTION_CANCEL.equals(intent.getAction()))) {
            // Nothing shown here resets the flag, so once set it stays set for this service
            // instance and any later LOAD or EXPAND on it reports cancellation.
            cancelled = true;

            if (loader != null) {
                loader.mode = Playlist.PlaylistLoader.LoaderMode.CANCEL;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf ends the service, which leads to onDestroy and its own cancellation of
            // running work.
            stopSelf();
        }

        // The cancel intent is still passed to super and queued, reaching onHandleIntent later,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startID);
    }
}
