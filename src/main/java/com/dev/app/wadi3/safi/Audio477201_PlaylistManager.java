/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and can reject it as too old, EXPAND builds a larger playlist from the current one
 * plus track arrays read from string-array resources, and SAVE writes the current playlist to a
 * file. Results go out as local broadcasts whose actions start with getActionPrefix(). Status
 * changes go through writeStatus, which mirrors them into shared preferences so the static is*
 * helpers can query them from other components. The static currentPlaylist links the steps: a
 * successful load or expand sets it, and expand and save read it, so EXPAND and SAVE need a
 * playlist set first. CANCEL is acted on in onStartCommand on the main thread, which sets volatile
 * flags and states that the worker checks after its steps.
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

/**
 * Loads, expands and saves playlists in the background. Progress is reported through
 * local broadcasts and a status kept in shared preferences.
 */
public class Audio477201_PlaylistManager extends IntentService {

    /**
     * Request actions handled by onHandleIntent; CANCEL is also intercepted in onStartCommand
     * before it is queued.
     */
    private static final String LOAD = "com.dev.app.wadi3.safi.Audio477201.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.dev.app.wadi3.safi.Audio477201.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.dev.app.wadi3.safi.Audio477201.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.dev.app.wadi3.safi.Audio477201.PlaylistManager.action.CANCEL";

    /**
     * Keys for intent extras, shared by the incoming request intents and the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.wadi3.safi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preference file and key holding the last status name; readStatus parses it back with
     * PlaylistStatus.valueOf.
     */
    private static final String SHARED_PREFS = "com.dev.app.wadi3.safi.Audio477201.PlaylistManager";
    private static final String PLAYLIST_STATUS_PREF_KEY = "STATUS";

    /**
     * 24 hours (24 × 60 × 60 × 1000 ms); used only when a LOAD intent lacks the max-age extra,
     * since createLoadIntent always sets 0.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The expander and loader are kept in fields so that onStartCommand and onDestroy, on the main
     * thread, can cancel work running on the worker thread; volatile makes those writes visible
     * across threads.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last written status; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast report it, so it must be written before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio477201_PlaylistManager() {
        super("Audio477201_PlaylistManager");
    }

    /**
     * Builds a LOAD request with max age 0, which makes loadPlaylist skip the staleness check and
     * accept a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Audio477201_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist or null, having recorded the outcome as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING; onHandleIntent turns null into a PLAYLIST_NOT_LOADED broadcast that carries
     * that status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before open, so a slow open makes the file look slightly younger,
                // not older.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.hasFailed() && !loader.isCancelled()) {
                    long age = now - loader.timestamp;
                    // A positive maxAge rejects files older than it or stamped in the future; e.g.
                    // maxAge 86400000 and a timestamp 90000000 ms before now give age 90000000 >
                    // 86400000, so STALE and null. Zero or negative maxAge accepts any age.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        writeStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The body is read only after the age check passes, and AudioService hears of
                    // the playlist before onHandleIntent sends PLAYLIST_LOADED.
                    playlist = loader.read(this);
                    writeStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so receivers can tell it apart from a read
                // failure.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component and returns UNKNOWN when nothing
     * has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS_PREF_KEY)) {
            status = PlaylistStatus.valueOf(
                prefs.getString(PLAYLIST_STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    /**
     * Common start of every action here; request actions add "action." and broadcasts add
     * "broadcast.".
     */
    public static String getActionPrefix() {
        return "com.dev.app.wadi3.safi.Audio477201.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio477201_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
     * filename, or an IOException each end in ERROR_SAVING plus an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so a CANCEL in onStartCommand can mark it; onDestroy
            // leaves it alone while the status is SAVING.
            loader =  new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // success stays false on both the skipped and the failed paths, so one check covers them.
        if (!success) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the status in memory and in the shared preferences, so other components can query it.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = null;
        prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_STATUS_PREF_KEY, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends broadcast.ERROR with the current status name; filename and playlist id are added only
     * when non-null, so receivers must allow them to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the in-memory field, so they reflect the last
     * write from any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast path in onHandleIntent and savePlaylist uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is under way, a loader still reading or writing has its state set to
        // CANCELLED; a running or pending expander is cancelled too.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started
     * the service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD.equals(action)) {
                // LOADING is written before validation, so even an empty filename shows as loading
                // until ERROR_LOADING replaces it.
                writeStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns and overrides whatever status
                    // loadPlaylist wrote; cancelled is never reset, so it stays true for this
                    // instance's remaining intents.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the current one that EXPAND and SAVE
                                // act on.
                                Audio477201_PlaylistManager.setCurrentPlaylist(playlist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                            return;
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status here is the value loadPlaylist wrote, e.g. STALE or
                            // NOT_FOUND, telling receivers why nothing was loaded.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist.PlaylistExpander playlistExpander = null;
                String playlistId = null;
                // Expansion starts from the current playlist; without one the request fails with
                // ERROR_EXPANDING and no id.
                Playlist playlist = Audio477201_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Resource ids default to 0 when the extra is absent; the four arrays read
                    // from them are passed together to addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag set and a filename other than empty; a
                    // null filename passes this test, and savePlaylist then ends in ERROR_SAVING.
                    boolean andSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a CANCEL that arrived earlier
                    // skips the work entirely.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field rather than a local so a CANCEL on the main
                            // thread can reach it while addTracks or build runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist takes the source's folder, file type,
                                // version and language.
                                expander.assetPath = playlist.folder;
                                expander.fileType = playlist.fileType;
                                expander.version = playlist.version;
                                expander.language = playlist.language;
                                playlistExpander = expander.addTracks(files, titles, descriptions, trackTypes);
                                expandedPlaylist = playlistExpander.build();
                            }
                        }
                    }

                    // A cancel that lands during the build is detected here and wins over a
                    // non-null result.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the current playlist is replaced and the
                        // broadcast sent, and saving, if asked, comes last so PLAYLIST_SAVED
                        // follows PLAYLIST_EXPANDED.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio477201_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (andSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // SAVING is written here and again inside savePlaylist; a null current playlist or
                // missing filename ends in ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio477201_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before IntentService queues it,
        // so a CANCEL reaches work already running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander still active.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
