package com.dev.app.wadi3.safi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Status is mirrored
 * to SharedPreferences so the static queries below work from any component, even when no instance
 * is running.
 */
public class Audio477203_PlaylistManager extends IntentService {
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager localBroadcaster;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelRequested;

    public Audio477203_PlaylistManager() {
        super("Audio477203_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check in loadPlaylist off, so a load started here accepts a
     * file of any age.
     */
    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.action.LOAD", null, context, Audio477203_PlaylistManager.class);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", str);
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
                    // With the one-day default of 86400000 ms, a file written 90000000 ms ago is
                    // stale.
                    long ageMillis = currentDate - playlistLoader.timestamp;
                    // A file dated in the future or older than the allowed age counts as stale
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    newPlaylist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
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
     * Reads the persisted status rather than the field, so callers need no service instance.
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dev.app.wadi3.safi.Audio477203.PlaylistManager", 0);
        return sharedPreferences != null && sharedPreferences.contains("STATUS") ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
    }

	public static String getActionPrefix() {
		return "com.dev.app.wadi3.safi.Audio477203.PlaylistManager.";
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist rootPlaylist, String str) {
        if (rootPlaylist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(rootPlaylist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.write(this, str);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", str);
            localBroadcaster.sendBroadcast(intent);
        } catch (IOException e2) {
			e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
        }
    }

    /**
     * The field is set first because broadcastError reads it. commit() writes synchronously, so a
     * getStatus call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dev.app.wadi3.safi.Audio477203.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers must call setStatus before this.
     */
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS", status.name());
        if (str != null) {
            intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", str);
        }
        if (str2 != null) {
            intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.PLAYLIST_ID", str2);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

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
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override 
	public void onDestroy() {
        boolean z = true;
        // A loader that is saving is not cancelled, so a write in progress can finish. An expander
        // is cancelled while it is preparing or expanding.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
            if (!playlistExpander.isRunning()) {
				z = playlistExpander.isPending();
			}
            if (z) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        int intExtra;
        long longExtra;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always sends 0.
                longExtra = intent.getLongExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(stringExtra, longExtra);
                // Cancellation is checked before the result, so a cancelled run reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelRequested || ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                } else if (loadPlaylist != null) {
					Intent intent2 = new Intent();
					intent2.setAction("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intent2.addCategory("android.intent.category.DEFAULT");
					// The playlist is published before the broadcast so that receivers calling
					// getCurrentPlaylist see it.
					Audio477203_PlaylistManager.currentPlaylist = loadPlaylist;
					intent2.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", stringExtra);
					intent2.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
					localBroadcaster.sendBroadcast(intent2);
                } else {
					Intent intent2 = new Intent();
					intent2.setAction("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent2.addCategory("android.intent.category.DEFAULT");
					intent2.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS", status.name());
					intent2.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", stringExtra);
					this.localBroadcaster.sendBroadcast(intent2);
                }
            } else if ("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist, playlist2 = currentPlaylist;
                if (playlist2 != null) {
                    String str = playlist2.id;
                    boolean z = false;
                    int intExtra2 = intent.getIntExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int intExtra3 = intent.getIntExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int intExtra4 = intent.getIntExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    intExtra = intent.getIntExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String stringExtra2 = intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the flag is true and the filename is not empty. A
                    // null filename passes this check, but savePlaylist then reports ERROR_SAVING.
                    if (!("".equals(stringExtra2) || !intent.getBooleanExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        z = true;
                    }
                    // A cancel that arrived before expansion starts skips the work entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2.id);
                        return;
                    } else {
                        Resources resources = playlist2 != null ? getResources() : null;
                        playlist = null;
                        if (resources != null) {
                            String[] stringArray;
                            String[] stringArray2;
                            String[] stringArray3;
                            String[] stringArray4;
                            playlistExpander = new Playlist.PlaylistExpander(playlist2.id, playlist2.name);
                            if (playlistExpander != null) {
                                stringArray = resources.getStringArray(intExtra2);
                                stringArray2 = resources.getStringArray(intExtra3);
                                stringArray3 = resources.getStringArray(intExtra4);
                                stringArray4 = resources.getStringArray(intExtra);
                                // Metadata is copied from the current playlist so that the built
                                // playlist keeps it.
                                Playlist.PlaylistExpander abstractExpander = playlistExpander;
								abstractExpander.description = playlist2.description;
								playlistExpander.author = playlist2.author;
								playlistExpander.image = playlist2.image;
                                abstractExpander.category = playlist2.category;
                                playlist = abstractExpander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                            }
                        }
                    }
                    // Cancellation wins over a built result, matching the load path.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, str);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent intent3 = new Intent();
                            intent3.setAction("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent3.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast so that receivers read the expanded
                            // playlist.
                            Audio477203_PlaylistManager.currentPlaylist = playlist;
                            intent3.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcaster.sendBroadcast(intent3);
                        }
                        if (z) {
                            // savePlaylist overwrites the EXPANDED status with SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, stringExtra2);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, str);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current, savePlaylist sets ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME"));
            } else if ("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running on the worker. The CANCEL intent is still queued and does nothing in
        // onHandleIntent.
        if (!(intent == null || !"com.dev.app.wadi3.safi.Audio477203.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // The flag is never cleared on this instance, so any later LOAD or EXPAND it handles
            // reports as cancelled.
            cancelRequested = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() with no id stops the service even while other intents are queued.
            stopSelf();
        }
        return super.onStartCommand(intent, i, i2);
    }
}
