/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome with a local broadcast. Every step is recorded as a PlaylistStatus,
 * both in a volatile field and in private SharedPreferences, so static helpers such as readStatus
 * can query progress without a service instance. A load stores its result in the static
 * currentPlaylist, and expand and save then read it, so they rely on an earlier load or on
 * setCurrentPlaylist. Cancel requests are handled in onStartCommand on the main thread, which
 * flags the in-flight loader or expander and stops the service.
 */
package com.dev.app.wadi3.safi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dev.app.wadi3.safi.Playlist.PlaylistExpander;
import com.dev.app.wadi3.safi.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio477219_PlaylistManager extends IntentService {

    /**
     * setStatus writes and readStatus reads this preferences file, so both must use this same name
     * for the status to be seen across components.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.dev.app.wadi3.safi.Audio477219.PlaylistManager";

    /**
     * Holds the PlaylistStatus constant name; readStatus passes it to valueOf, so only enum names
     * may be stored here.
     */
    private static final String STATE_KEY = "STATUS";

    public static final String ACTION_LOAD
            = "com.dev.app.wadi3.safi.Audio477219.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND
            = "com.dev.app.wadi3.safi.Audio477219.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE
            = "com.dev.app.wadi3.safi.Audio477219.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL
            = "com.dev.app.wadi3.safi.Audio477219.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED
            = "com.dev.app.wadi3.safi.Audio477219.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.dev.app.wadi3.safi.Audio477219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.dev.app.wadi3.safi.Audio477219.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED
            = "com.dev.app.wadi3.safi.Audio477219.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR
            = "com.dev.app.wadi3.safi.Audio477219.PlaylistManager.broadcast.ERROR";

    /**
     * The extra prefix lacks the Audio477219 segment used by the actions and broadcasts, so
     * getActionPrefix does not match the extras.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILENAME
            = "com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_STATUS
            = "com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID
            = "com.dev.app.wadi3.safi.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID
            = "com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID
            = "com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist survives this service stopping after its queue drains; loads and
     * expands replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read on the main thread by onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand and never reset, so once set, any later load or expand handled by
     * this instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields so onStartCommand and onDestroy, running on the main thread, can cancel
     * whatever the worker is doing.
     */
    private volatile PlaylistLoader playlistLoader;

    private volatile PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcaster;

    public Audio477219_PlaylistManager() {
        super("Audio477219_PlaylistManager");
    }

    /**
     * Without the age extra, onHandleIntent would apply a 24 hour limit; this intent loads the
     * file whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio477219_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, staleness, missing file or I/O error. Cancel leaves
     * the status as the caller set it (LOADING); loader failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Assigned to the field before open so that a cancel arriving meanwhile can mark this
        // loader cancelled.
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open, so the age is measured from the start of this call rather
                // than after the file is read.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;
                // Example: a timestamp 90,000 ms before now with a limit of 60,000 gives age
                // 90,000 > 60,000, so the result is STALE; a timestamp in the future gives a
                // negative age and is also STALE.
                long age = now - playlistLoader.timestamp;
                if (maxAgeMilliseconds > 0) {
                    if (age < 0 || age > maxAgeMilliseconds) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = playlistLoader.read(this);
                // FRESH is persisted before onHandleIntent sends the loaded broadcast, so
                // receivers that call readStatus see it.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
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
     * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
                .getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATE_KEY)) {
                status = PlaylistStatus
                        .valueOf(prefs.getString(STATE_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Shared prefix of the ACTION_ and BROADCAST_ strings, for instance "…PlaylistManager." before
     * "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.dev.app.wadi3.safi.Audio477219.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that a later expand or save acts on, without going through
     * a load.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from write all fall through to
     * ERROR_SAVING and an error broadcast; only success returns early after SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null) {
            if (filename != null) {
                if (!"".equals(filename)) {
                    setStatus(PlaylistStatus.SAVING);
                    // Stored in the field so a cancel or onDestroy can reach the loader while it
                    // writes.
                    playlistLoader = new PlaylistLoader(playlist);
                    if (playlistLoader == null) return;
                    try {
                        playlistLoader.write(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(intent);
                       return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus from any component sees the
     * new value; each status change therefore costs a disk write on the worker thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name travels with the error, so receivers can tell, for example,
     * CANCELLED_LOADING from NOT_FOUND; filename and id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio477219_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(Audio477219_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Audio477219_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the persisted status; after a successful load it is FRESH, so this returns
     * false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every branch of onHandleIntent may broadcast
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
       // A read or write is marked cancelled unless the status is SAVING, so a save in progress is
       // left to finish.
       if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            {
                if (playlistLoader.isReading() || playlistLoader.isWriting()) {
                    playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so even a request without a
                // filename passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default limit when the extra is absent: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAgeMillisecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // loadPlaylist returns null on cancel and leaves the status at LOADING, so
                    // this check turns that case into CANCELLED_LOADING; a cancelled expander from
                    // an earlier request also counts.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intentLoaded = new Intent();
                                intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is updated before the broadcast, so receivers
                                // calling getCurrentPlaylist get this playlist.
                                currentPlaylist = playlist;
                                intentLoaded.putExtra(EXTRA_FILENAME, filename);
                                intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(intentLoaded);
                            }
                        } else {
                            Intent intentNotLoaded = new Intent();
                            intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status may be STALE, NOT_FOUND or ERROR_LOADING.
                            intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(intentNotLoaded);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so the whole expand works on one playlist even if the
                // static field is replaced meanwhile.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    final String id = unexpandedPlaylist.id;
                    // Resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an invalid id, so all four extras must be
                    // supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" gives false whatever the flag; a missing filename with
                    // the flag true gives true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !""
                            .equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so a request queued after a cancel
                    // does no work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else {
                        if (unexpandedPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before building so onStartCommand or
                                // onDestroy can cancel it mid-build.
                                playlistExpander = new PlaylistExpander(unexpandedPlaylist.id,
                                        unexpandedPlaylist.name);
                                if (playlistExpander != null) {
                                    final String[] mediaFiles = resources
                                            .getStringArray(filesResId);
                                    final String[] trackTitles = resources
                                            .getStringArray(titlesResId);
                                    final String[] trackDescriptions = resources
                                            .getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources
                                            .getStringArray(trackTypesResId);
                                    // The constructor takes only id and name, so the remaining
                                    // metadata is copied across here.
                                    playlistExpander.description = unexpandedPlaylist.description;
                                    playlistExpander.image = unexpandedPlaylist.image;
                                    playlistExpander.author = unexpandedPlaylist.author;
                                    playlistExpander.category = unexpandedPlaylist.category;
                                    // The four arrays are passed as parallel lists of file, title,
                                    // description and type, one entry per track.
                                    playlist = playlistExpander
                                            .addTracks(mediaFiles, trackTitles,
                                                     trackDescriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancel takes precedence over a built playlist, so a playlist finished
                    // after cancel is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent intentExpanded = new Intent();
                            intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist means a later save writes the expanded
                            // version.
                            currentPlaylist = playlist;
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intentExpanded);
                        }
                        // Runs in the same call, so the status moves from EXPANDED through SAVING
                        // to SAVED or ERROR_SAVING before the next intent.
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no playlist loaded, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null current playlist here ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                // Stopping the service leads to onDestroy, which cancels any expander still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
