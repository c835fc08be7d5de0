/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. Each step
 * records a PlaylistStatus both in the status field and in shared preferences, so the static
 * helpers can report progress to other components without a service instance. The loaded or
 * expanded playlist is kept in a static field, and EXPAND and SAVE read it as their input, so they
 * need a prior LOAD, EXPAND or setCurrentPlaylist. A CANCEL intent is handled in onStartCommand on
 * the main thread, where it sets a flag and cancels whatever loader or expander the worker is
 * using.
 */
package com.dev.app.wadi3.safi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio477203_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance and holds the last loaded or expanded playlist
     * for later EXPAND and SAVE requests.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last setStatus value; broadcastError and the not-loaded broadcast read
     * it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager localBroadcaster;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and not cleared afterwards, so it stays set for the rest of this
     * instance's life.
     */
    private volatile boolean cancelRequested;

    public Audio477203_PlaylistManager() {
        super("Audio477203_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.action.LOAD", null, context, Audio477203_PlaylistManager.class);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the stale check in loadPlaylist, so intents built here load a
        // file of any age.
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
     * status stays LOADING, so the caller's cancel check decides what gets reported.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = playlistLoader;
        Playlist newPlaylist = null;
        if (loader != null) {
            PlaylistStatus statusToSet;
            try {
                long currentDate = System.currentTimeMillis();
                playlistLoader.open(this, playlistFilename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // The clock is read before open(), so slow opening does not add to the age.
                    // For example, with a one-day max age (86400000 ms), a file stamped 90000000
                    // ms earlier is stale.
                    long ageMillis = currentDate - playlistLoader.timestamp;
                    // A file dated in the future or older than the allowed age counts as stale
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    newPlaylist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told before the playlist is returned, so it has the
                    // playlist before the caller broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(newPlaylist);
                    return newPlaylist;
                }
                if (!playlistLoader.isCancelled() && playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return newPlaylist;
            } catch (FileNotFoundException e2) {
                statusToSet = PlaylistStatus.NOT_FOUND;
            } catch (IOException e3) {
				e3.printStackTrace();
				statusToSet = PlaylistStatus.ERROR_LOADING;
			}
            setStatus(statusToSet);
        }
        return newPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so any context can query it. It yields
     * UNKNOWN when nothing is stored, and valueOf throws if the stored text is not a constant
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dev.app.wadi3.safi.Audio477203.PlaylistManager", MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains("STATUS") ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
    }

	/**
	 * Matches the start of every action and broadcast name used here; extras use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.dev.app.wadi3.safi.Audio477203.PlaylistManager.";
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist rootPlaylist, String filename) {
        // A null or empty filename still produces an ERROR broadcast; a null filename just leaves
        // out the FILENAME extra.
        if (rootPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so a CANCEL arriving during the write can mark it cancelled;
        // onDestroy leaves it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(rootPlaylist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.write(this, filename);
            // SAVED is recorded before the broadcast, so receivers that call getStatus already see
            // it.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", filename);
            localBroadcaster.sendBroadcast(intent);
        } catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        // The field is set first because broadcastError reads it; every caller here calls
        // setStatus just before broadcastError.
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dev.app.wadi3.safi.Audio477203.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                // commit writes synchronously, so the new status is visible to getStatus as soon
                // as this returns.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // Local broadcasts reach only receivers in this app's process.
        localBroadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers test the persisted status, so they reflect the last state any instance
     * recorded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onHandleIntent only runs after onCreate.
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override 
	public void onDestroy() {
        boolean cancelExpander = true;
        // Cuts off a read or write in progress unless a save is under way, so a write is not
        // abandoned on destroy.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
            // A running expander is always cancelled; an idle one is cancelled only if it is still
            // pending.
            if (!playlistExpander.isRunning()) {
				cancelExpander = playlistExpander.isPending();
			}
            if (cancelExpander) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        int trackTypesResId;
        long maxAgeMillis;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename check, so an empty name moves straight
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default is one day (86400000 ms); createLoadIntent
                // passes 0 instead.
                maxAgeMillis = intent.getLongExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is tested before the result, so a cancelled request reports
                // CANCELLED_LOADING even when a playlist came back.
                if (cancelRequested || ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory("android.intent.category.DEFAULT");
					// The static field is updated before the broadcast, so receivers calling
					// getCurrentPlaylist get the new playlist.
					Audio477203_PlaylistManager.currentPlaylist = loadedPlaylist;
					loadedIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", filename);
					loadedIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
					localBroadcaster.sendBroadcast(loadedIntent);
                } else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory("android.intent.category.DEFAULT");
					// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					notLoadedIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", filename);
					this.localBroadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so a later change to the static field does not
                // affect this expansion.
                Playlist expandedPlaylist, unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    boolean saveAfterExpanding = false;
                    int filesResId = intent.getIntExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME");
                    // Saving is chosen only when the flag is true and the filename is not "". A
                    // null filename with the flag set still chooses saving, and savePlaylist then
                    // reports ERROR_SAVING.
                    if (!("".equals(filename) || !intent.getBooleanExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        saveAfterExpanding = true;
                    }
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else {
                        Resources resources = unexpandedPlaylist != null ? getResources() : null;
                        expandedPlaylist = null;
                        if (resources != null) {
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (playlistExpander != null) {
                                // Four parallel string arrays, one entry per track, passed
                                // together to addTracks.
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the id, name and descriptive fields
								// of the unexpanded one.
								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.author = unexpandedPlaylist.author;
								playlistExpander.image = unexpandedPlaylist.image;
                                playlistExpander.category = unexpandedPlaylist.category;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during building takes priority over any result that build()
                    // returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // The static field is replaced before the broadcast so receivers see
                            // the expanded playlist.
                            Audio477203_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            localBroadcaster.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs after EXPANDED is broadcast, so listeners get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again unless its input is invalid, in which case it
                // moves to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME"));
            } else if ("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, so a CANCEL takes effect at once instead
        // of waiting behind the request the worker is handling.
        if (!(intent == null || !"com.dev.app.wadi3.safi.Audio477203.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelRequested = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it if the service is still
        // running.
        return super.onStartCommand(intent, flags, startId);
    }
}
