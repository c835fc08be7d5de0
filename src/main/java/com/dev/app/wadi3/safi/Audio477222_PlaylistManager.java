/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. Each stage's
 * status is saved to shared preferences, so any component can query it through the static helpers,
 * and results go out as local broadcasts. LOAD reads a file through Playlist.PlaylistLoader, then
 * publishes the result to the static currentPlaylist and to AudioService. EXPAND builds a fuller
 * playlist from currentPlaylist plus four string-array resources and can then save it; SAVE writes
 * currentPlaylist to a file. CANCEL is acted on in onStartCommand on the main thread, and
 * onHandleIntent checks the volatile cancel state after each stage.
 */
package com.dev.app.wadi3.safi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio477222_PlaylistManager extends IntentService {

    /**
     * Every accepted action is this prefix plus LOAD, EXPAND, SAVE or CANCEL.
     */
    private static final String ACTION_PREFIX = "com.dev.app.wadi3.safi.Audio477222.PlaylistManager.";
    /**
     * Result actions are this prefix plus ERROR, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED or PLAYLIST_SAVED.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Static, so it outlives the service instance; EXPAND and SAVE work on whatever the last LOAD
     * or EXPAND stored here.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted STATUS; volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread between stages.
     */
    private volatile boolean cancelled;
    /**
     * Each load or save replaces this with a new loader, so a cancel always reaches the one
     * currently running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    public Audio477222_PlaylistManager() {

        super("Audio477222_PlaylistManager");

    }

    static Intent createLoadIntent(Context context, String filename) {

        // Explicit intent to this service with the LOAD action; a max age of 0 makes loadPlaylist
        // skip its freshness test.
        Intent loadIntent = new Intent(ACTION_PREFIX + "LOAD", null, context, Audio477222_PlaylistManager.class);
        loadIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", filename);
        // Always load the playlist
        loadIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;

    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
     * load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Stored in the field before open so that a CANCEL arriving during the read can mark this
        // loader cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // Taken before open so the age is measured from the request time, not from after
                // the file I/O.
                long requestStarted = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long playlistAge = requestStarted - loader.timestamp;

                    // Example: request at 100000, file timestamp 40000 gives age 60000, which is
                    // fresh under the default 86400000. A timestamp later than the request gives a
                    // negative age, which is stale unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {

                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent decides
                        // whether a cancel discards it.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {

                        setStatus(PlaylistStatus.STALE);

                    }

                } else if (loader.hasFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                }

            } catch (FileNotFoundException e) {

                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return playlist;

    }

    /**
     * Reads the same preference file and key that setStatus writes, so it works from any component
     * even when the service is not running. It returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        SharedPreferences sharedPreferences = null;
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        sharedPreferences = contextWrapper.getSharedPreferences(
                "com.dev.app.wadi3.safi.Audio477222.PlaylistManager",
                Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {

            // valueOf throws IllegalArgumentException for any string that is not a constant name;
            // setStatus stores name() for this reason.
            playlistStatus = PlaylistStatus.valueOf(
                    sharedPreferences.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()));

        }

        return playlistStatus;

    }

    public static String getActionPrefix() {

        return ACTION_PREFIX;

    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;

    }

    /**
     * Updates the field and the shared preferences together, so the static query helpers agree
     * with the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        SharedPreferences sharedPreferences = null;
        SharedPreferences.Editor sharedPrefsEditor = null;

        sharedPreferences = getSharedPreferences(
                "com.dev.app.wadi3.safi.Audio477222.PlaylistManager",
                Context.MODE_PRIVATE);

        if (sharedPreferences != null) {

            sharedPrefsEditor = sharedPreferences.edit();

            if (sharedPrefsEditor != null) {

                sharedPrefsEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously before returning, so a status query made right after
                // this call already sees the new value.
                sharedPrefsEditor.commit();

            }

        }

    }

    /**
     * Every failure kind uses the same ERROR action, and the STATUS extra carries the current
     * status. Each caller calls setStatus first, so receivers get the specific reason.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent statusBroadcast = new Intent();

        statusBroadcast.setAction(
                BROADCAST_PREFIX + "ERROR");
        statusBroadcast.addCategory(
                Intent.CATEGORY_DEFAULT);
        statusBroadcast.putExtra(
                "com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            statusBroadcast.putExtra(
                    "com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            statusBroadcast.putExtra(
                    "com.dev.app.wadi3.safi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(statusBroadcast);

    }

    /**
     * Rejects a null playlist or a null or empty filename before touching storage. Otherwise it
     * writes through a loader that wraps the playlist and ends in SAVED with PLAYLIST_SAVED, or in
     * ERROR_SAVING with ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null
                || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;

        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the field so CANCEL can reach it, while onDestroy leaves it running because
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {

            try {

                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent resultBroadcast = new Intent();

                resultBroadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                resultBroadcast.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", filename);

                broadcaster.sendBroadcast(resultBroadcast);

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);

            }

        }

    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);

    }

    /**
     * Both checks read the persisted status, so they reflect the last stage reached even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return (
                playlistStatus == PlaylistStatus.LOADING
                        || playlistStatus == PlaylistStatus.EXPANDING);

    }

    /**
     * EXPANDING counts as saving as well as loading, so both isSavingOrExpanding and
     * isLoadingOrExpanding return true while expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return (
                playlistStatus == PlaylistStatus.SAVING
                        || playlistStatus == PlaylistStatus.EXPANDING);

    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Obtained here so it is set before any intent reaches onHandleIntent;
        // LocalBroadcastManager delivers only within this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Can run on the main thread while the worker is still busy. A save in progress is left to
     * finish, but an active read or write at any other status is flagged cancelled by setting its
     * state directly.
     */
    @Override
    public void onDestroy() {

        // If not in the middle of a save, cancel loading
        if (status != PlaylistStatus.SAVING) {

            if (loader != null && (loader.isReading() || loader.isWriting())) {

                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

            }

        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {

            expander.cancel();

        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            if (
                    (ACTION_PREFIX + "LOAD").equals(action)) {

                // LOADING is stored before the filename check, so isLoadingOrExpanding reports
                // true from the start of the request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours and applies only when the extra is absent;
                // createLoadIntent always supplies 0.
                long maxAgeMillis = intent.getLongExtra(
                        "com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;

                }

                // Try to load the playlist
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Any of three cancel signals overrides the status loadPlaylist set. A playlist
                // that was already read is then dropped without reaching currentPlaylist or a
                // PLAYLIST_LOADED broadcast.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;

                } else if (loader != null && loader.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;

                } else if (expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;

                }

                // A null playlist here means NOT_FOUND, STALE or ERROR_LOADING. The STATUS extra
                // tells receivers which one.
                if (playlist == null) {

                    Intent resultBroadcast = new Intent();

                    resultBroadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                    resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    resultBroadcast.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS", status.name());
                    resultBroadcast.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", filename);

                    broadcaster.sendBroadcast(resultBroadcast);

                    return;

                } else {

                    if (playlist != null) {

                        Intent resultBroadcast = new Intent();

                        resultBroadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                        resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before sending so that receivers calling getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;

                        resultBroadcast.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", filename);
                        resultBroadcast.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcaster.sendBroadcast(resultBroadcast);

                    }

                }

            } else if (
                    (ACTION_PREFIX + "EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                boolean saveAfterExpanding = false;
                String filename = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                // Expansion works on a snapshot of the current playlist, so a LOAD must have
                // succeeded first or this fails with ERROR_EXPANDING.
                Playlist unexpandedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                Resources resources = null;
                String[] tracks;
                String[] trackTitles = null;
                String[] trackDescriptions = null;
                String[] trackTypes = null;

                if (unexpandedPlaylist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;

                }

                // Captured now so cancel and error broadcasts can still name the playlist if
                // expansion produces nothing.
                String expandedPlaylistId = unexpandedPlaylist.id;

                // All four extras must name string-array resources; an absent extra leaves 0,
                // which getStringArray rejects with Resources.NotFoundException.
                filesResId = intent.getIntExtra(
                        "com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID",
                        0);
                titlesResId = intent.getIntExtra(
                        "com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                descriptionsResId = intent.getIntExtra(
                        "com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                trackTypesResId = intent.getIntExtra(
                        "com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);

                filename = intent.getStringExtra(
                        "com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME");

                // Saving needs the flag and a filename other than empty. A null filename still
                // passes this check, and savePlaylist then ends in ERROR_SAVING.
                if (!"".equals(filename)
                        && intent.getBooleanExtra(
                        "com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {

                    saveAfterExpanding = true;

                }

                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);

                    return;

                } else if (unexpandedPlaylist != null) {

                    resources = this.getResources();

                    if (resources != null) {

                        // Stored in the field so a CANCEL during addTracks can cancel it; the
                        // result is checked after build.
                        expander = new Playlist.PlaylistExpander(
                                unexpandedPlaylist.id,
                                unexpandedPlaylist.name);

                        if (expander != null) {

                            tracks = resources.getStringArray(filesResId);
                            trackTitles = resources.getStringArray(titlesResId);
                            trackDescriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            // Set the loaded playlist's metadata on the expanded playlist's metadata
                            expander.description = unexpandedPlaylist.description;
                            expander.created = unexpandedPlaylist.created;
                            expander.author = unexpandedPlaylist.author;
                            expander.category = unexpandedPlaylist.category;

                            // The four arrays are read by resource id and handed to the expander
                            // together; build returns the expanded playlist, or null, which leads
                            // to ERROR_EXPANDING.
                            expandedPlaylist = expander.addTracks(
                                    tracks,
                                    trackTitles,
                                    trackDescriptions,
                                    trackTypes).build();

                        }

                    }

                }

                if (expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);

                    return;

                }

                if (expandedPlaylist != null) {

                    // EXPANDED is stored and AudioService notified before currentPlaylist is
                    // replaced and the broadcast goes out.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {

                        Intent expandBroadcast = new Intent();

                        expandBroadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                        expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replacing the current playlist means a later SAVE writes the expanded
                        // version.
                        currentPlaylist = expandedPlaylist;

                        expandBroadcast.putExtra(
                                "com.dev.app.wadi3.safi.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);

                        broadcaster.sendBroadcast(expandBroadcast);

                    }

                    if (saveAfterExpanding) {

                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so after a save the stored status is no longer EXPANDED.
                        savePlaylist(expandedPlaylist, filename);

                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);

                    return;

                }

            } else if (
                    (ACTION_PREFIX + "SAVE").equals(action)) {

                // Set here, and set again inside savePlaylist when the inputs are valid; a null
                // currentPlaylist or empty filename turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME"));

            } else if (
                    (ACTION_PREFIX + "CANCEL").equals(action)) {

                // Cancelling is handled in onStartCommand

            }

        }

    }

    /**
     * Runs on the main thread before IntentService queues the intent, so CANCEL takes effect while
     * the worker is still busy with an earlier intent instead of waiting behind it. The CANCEL
     * intent is still passed to super and later reaches onHandleIntent, which does nothing with
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            if ((ACTION_PREFIX + "CANCEL").equals(action)) {

                // Nothing in this class clears the flag, so any later LOAD or EXPAND handled by
                // this same instance ends as cancelled.
                cancelled = true;

                if (loader != null) {

                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                }

                if (expander != null) {

                    expander.cancel();

                }

                // Asks the service to stop, which leads to onDestroy and its second round of
                // cancellation.
                stopSelf();

            }

        }

        return super.onStartCommand(intent, flags, startId);

    }

}
