package com.dev.app.wadi3.safi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and broadcasts
 * the results.
 */
public class Audio477215_PlaylistManager extends IntentService {
    /**
     * getActionPrefix() returns this same literal, so the two must change together. Extras use the
     * separate EXTRA_PREFIX, and receivers must read them with exactly these keys.
     */
    private static final String ACTION_PREFIX = "com.dev.app.wadi3.safi.Audio477215.PlaylistManager.";
    /**
     * This preferences file holds a single "STATUS" key. setStatus writes it and readStatus reads
     * it, so other components can query progress without binding to the service.
     */
    private static final String PREFERENCES_NAME = "com.dev.app.wadi3.safi.Audio477215.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.dev.app.wadi3.safi.PlaylistManager.extra.";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_OPERATION = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public Audio477215_PlaylistManager() {
        // IntentService handles queued intents one at a time, in arrival order, on one worker
        // thread with this name.
        super("Audio477215_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio477215_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check. When the extra is absent, onHandleIntent
        // uses a one-day default instead.
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return loadIntent;
    }

    /**
     * Loads the playlist stored in the given file.
     * @param filename the playlist file
     * @param maxAgeMillis the maximum age of the stored playlist in milliseconds;
     *        0 or less accepts a playlist of any age
     * @return the loaded playlist, or {@code null} if it was stale, missing,
     *         could not be read or the load was stopped
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stays null on the stale, missing, failed and stopped paths.
        Playlist playlist = null;
        // Create the loader member in case the user wants to cancel the load
        // operation.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // reports NOT_FOUND rather than ERROR_LOADING.
            try {
                // Remember when loading started to compute the playlist's age
                long loadStartMillis = System.currentTimeMillis();
                loader.open(this, filename);
                // If the read was stopped without throwing, no status is written here, so the
                // stored status stays LOADING.
                if ( ! loader.isCancelled() && ! loader.hasFailed()) {
                    // Example: start at 10000 and saved at 4000 gives an age of 6000. A negative
                    // age, with the save time after the start, is also treated as stale.
                    long age = loadStartMillis - loader.timestamp;
                    if (maxAgeMillis > 0L) {
                        // The caller specified a nonzero value: limit the playlist age
                        if (age < 0L || age > maxAgeMillis) {
                            // The stored playlist is stale/out-of-date
                            setStatus(PlaylistStatus.STALE);
                            // Nothing is broadcast here. onHandleIntent sends PLAYLIST_NOT_LOADED
                            // carrying the STALE status.
                            return null;
                        }
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // The playlist file does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Set the playlist status in preferences
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Static, so it outlives the service instance that set it for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given list to disk.
     * @param playlist the playlist to save
     * @param filename the name of the file to create and write to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Supply the playlist, which was passed to this method as parameter, to the loader
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                // Set the playlist status in preferences
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returns early so the error path below runs only on failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Failed to save the playlist, notify listeners
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError reads the status field, so ERROR_SAVING must be set before this call.
        broadcastError(filename, null);
    }

    /**
     * The field is updated first because broadcasts read it. commit() writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // An expansion also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.dev.app.wadi3.safi.Audio477215.PlaylistManager.";
    }

    // Set to true when a cancel request arrives; checked by the load and
    // expand operations before they report their results.
    private volatile boolean cancelled;

    // Used to cancel the load operation when the user cancels it before the playlist
    // completes loading. Also used for saving.
    private volatile Playlist.PlaylistLoader loader;

    // Used to cancel the expansion operation when the user cancels it before the playlist
    // is expanded.
    private volatile Playlist.PlaylistExpander expander;

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Cancel any load operation if it's still running so that this service can
        // stop itself quickly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Cancel any expand operation if it's still running so that this service can stop itself quickly
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Check which action we have
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the read so isLoadingOrExpanding reports true while the file is
                // being read.
                setStatus(PlaylistStatus.LOADING);
                // Load the playlist from the given file when it's not out-of-date/stale
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent always puts 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked before the success broadcast, so a cancelled load reports
                    // CANCELLED_LOADING even when a playlist was read.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // Notify listeners
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Preserve a reference to the loaded playlist
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Notify listeners that the playlist could not be loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    // Notify event listeners of an error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Reached when the filename extra is null or empty.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist using the given data from
                // resources and optionally save it to disk.
                setStatus(PlaylistStatus.EXPANDING);
                String[] filesArray, titleArray, descriptionArray, typeArray;
                String filename;
                boolean saveAfterExpanding;
                String expandedPlaylistId = null;
                // Get the current playlist
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Keep the original playlist ID for the broadcasts below
                    expandedPlaylistId = playlist.id;
                } else {
                    // Notify event listeners of an error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
                }
                // Get the resources to expand the playlist with.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Get the filename in which we'll save the expanded playlist
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Check if we need to save the expanded playlist
                saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Now expand the playlist if it wasn't cancelled and there is a playlist to expand
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Create the expander member in case the user wants to cancel the expand
                        // operation
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            filesArray = resources.getStringArray(filesResourceId);
                            titleArray = resources.getStringArray(titleResourceId);
                            descriptionArray = resources.getStringArray(descriptionsResourceId);
                            typeArray =  resources.getStringArray(typesResourceId);
                            // Copy the playlist's properties to the expander
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.language = playlist.language;
                            expander.version = playlist.version;
                            expandedPlaylist = expander.addTracks(filesArray, titleArray, descriptionArray, typeArray).build();
                        }
                    }
                }
                // Check the status after expanding the playlist
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Preserve a reference to the expanded playlist
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Check if we need to save the playlist
                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast. The status then moves to SAVING and
                        // ends at SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Notify event listeners of an error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Save the playlist to a file
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_OPERATION.equals(action)) {
                // Cancellation is handled in onStartCommand. By the time this intent reaches the
                // worker, the earlier operation has already finished.
                ;
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intercepted on the main thread so it can reach an operation that is still running.
            // Left to onHandleIntent, it would only be seen after that operation ended.
            if (ACTION_CANCEL_OPERATION.equals(action)) {
                // Mark the running operation as cancelled
                cancelled = true;
                // Cancel the load operation if it's running
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // Cancel the expand operation if it's running
                if (expander != null) {
                    expander.cancel();
                }
                // The intent is still passed to super below, so it is queued and later hits the
                // empty cancel branch.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
