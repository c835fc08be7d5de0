/*
 * IntentService that loads, expands and saves a static current playlist on its worker thread and
 * reports each outcome through local broadcasts. Every state change goes through setStatus, which
 * sets the status field and commits the value to private SharedPreferences, so the static helpers
 * can query progress from any ContextWrapper without a service instance. LOAD reads a file through
 * Playlist.PlaylistLoader. EXPAND builds a new playlist from resource string arrays through
 * Playlist.PlaylistExpander and may then save it, and SAVE writes the current playlist. CANCEL is
 * acted on in onStartCommand on the main thread, which sets the cancelled flag and cancels the
 * active loader and expander before stopSelf.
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

public class Audio477200_PlaylistManager extends IntentService {
    /**
     * Local broadcast actions, each sent with category DEFAULT; error and not-loaded broadcasts
     * carry the status name in the STATUS extra.
     */
    private static final String BROADCAST_EXPANDED = "com.dev.app.wadi3.safi.Audio477200.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_LOADED = "com.dev.app.wadi3.safi.Audio477200.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.dev.app.wadi3.safi.Audio477200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.dev.app.wadi3.safi.Audio477200.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_SAVED = "com.dev.app.wadi3.safi.Audio477200.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Name of the preferences file that stores the last status, by enum name, under key STATUS.
     */
    private static final String PREFERENCES_NAME = "com.dev.app.wadi3.safi.Audio477200.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";
    /**
     * Static, so a playlist set by one service instance stays reachable through getCurrentPlaylist
     * after that instance stops; EXPAND and SAVE act on whatever it holds when they run.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile; once set it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced by each EXPAND and kept afterwards, so later cancel checks and onDestroy see the
     * last one built.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced by each load and each save, so cancellation always targets the most recent reader
     * or writer.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio477200_PlaylistManager() {
        super("Audio477200_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the age check in loadPlaylist, because maxAgeMillis <= 0
     * short-circuits the test, so the file is read whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.dev.app.wadi3.safi.Audio477200.PlaylistManager.action.LOAD",
                null, context, Audio477200_PlaylistManager.class);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path; every other path returns null and leaves the
     * reason in status as STALE, ERROR_LOADING, CANCELLED_LOADING or NOT_FOUND.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before open, so age is measured from the moment loading began.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled()) {
                    if (!this.loader.hasFailed()) {
                        // Example: with maxAgeMillis 86400000 and a timestamp two days old, age is
                        // 172800000, which exceeds the limit and gives STALE; a timestamp in the
                        // future gives a negative age and is also STALE.
                        long age = currentTimeMillis - this.loader.timestamp;
                        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                            playlist = this.loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears of the playlist here, before onHandleIntent runs
                            // its cancel checks or sends the loaded broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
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
     * Returns UNKNOWN when there are no preferences or no stored key; otherwise Enum.valueOf turns
     * back the name written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(PREFERENCE_STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Prefix shared by the LOAD, EXPAND, SAVE and CANCEL action strings and by every broadcast
     * action.
     */
    public static String getActionPrefix() {
        return "com.dev.app.wadi3.safi.Audio477200.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. On success it
     * sends BROADCAST_SAVED with the filename, and an IOException gives ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any reading loader with a writer for this playlist, so onDestroy and CANCEL act
        // on the write.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
        }
    }

    /**
     * commit writes synchronously, so the new status is stored before the caller's next step and
     * readStatus sees it at once.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREFERENCE_STATUS, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers must call setStatus first; filename and playlist id are
     * attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status, which stays as written until the next setStatus, even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding.
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Every broadcast uses broadcaster, so it must be set here before any intent is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader busy reading or writing is marked CANCELLED unless the status is SAVING; a pending
     * or running expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one intent at a time on the IntentService worker thread; CANCEL reaches here too but
     * does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dev.app.wadi3.safi.Audio477200.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before the filename is checked, so isLoadingOrExpanding reports true as
                // soon as this intent runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME");
                // A null or empty filename ends with ERROR_LOADING; a null filename adds no
                // FILENAME extra to the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Default maximum age is one day
                Playlist loadedPlaylist = loadPlaylist(filename, intent.getLongExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
                // A cancelled expander left from an earlier EXPAND also counts. Any cancellation
                // overrides the status loadPlaylist set, even FRESH.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_LOADED);
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast, so receivers calling getCurrentPlaylist get
                        // the new playlist.
                        setCurrentPlaylist(loadedPlaylist);
                        loadedIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                    }
                    return;
                } else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING, so an outdated or missing
                    // file yields this broadcast rather than an error broadcast.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status sent here tells why no playlist was loaded.
                    notLoadedIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else if ("com.dev.app.wadi3.safi.Audio477200.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expand;
                // With no current playlist, control skips to ERROR_EXPANDING with neither filename
                // nor playlist id.
                if (playlist == null) {
                    expand = null;
                } else {
                    String playlistId = playlist.id;
                    // Resource ids of four string arrays passed to addTracks; each defaults to 0
                    // when absent.
                    int filesResId = intent.getIntExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check; with the flag set, savePlaylist then
                    // rejects it and ends with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before any work, so a CANCEL that arrives earlier stops the build;
                    // the error broadcast carries the playlist id.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expand = null;
                        return;
                    } else if (playlist == null) {
                        expand = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expand = null;
                        } else {
                            // The expander copies id, name, description, created, author and image
                            // from the current playlist, then build returns a new playlist with
                            // the added tracks.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander == null) {
                                expand = null;
                            } else {
                                this.expander.description = playlist.description;
                                this.expander.created = playlist.created;
                                this.expander.author = playlist.author;
                                this.expander.image = playlist.image;
                                expand = this.expander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                            }
                        }
                    }
                    // A cancelled expander gives CANCELLED_EXPANDING; otherwise a null result
                    // gives ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expand != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService, currentPlaylist and the broadcast all get the expanded
                            // copy.
                            AudioService.onPlaylistExpanded(expand);
                            if (expand != null) {
                                intent = new Intent();
                                intent.setAction(BROADCAST_EXPANDED);
                                intent.addCategory("android.intent.category.DEFAULT");
                                setCurrentPlaylist(expand);
                                intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.PLAYLIST_ID", expand.id);
                                this.broadcaster.sendBroadcast(intent);
                            }
                            // The save runs after the expanded broadcast, so receivers get
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED, and the final status is
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expand, filename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached only when currentPlaylist was null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.dev.app.wadi3.safi.Audio477200.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set again inside savePlaylist; a null current playlist or a missing
                // filename ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME"));
            } else if ("com.dev.app.wadi3.safi.Audio477200.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is still busy with an earlier intent. The intent is still passed to super, which queues it
     * for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dev.app.wadi3.safi.Audio477200.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for any loader still
                // reading or writing and any expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
