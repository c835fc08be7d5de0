/*
 * Runs playlist work on the IntentService's single worker thread: onHandleIntent dispatches LOAD,
 * EXPAND and SAVE intents in arrival order, while onStartCommand handles CANCEL at once on the
 * main thread by raising the cancelled flag, cancelling the current loader and expander, and
 * stopping the service. Each step records its PlaylistStatus both in the volatile field and,
 * through setStatus, in private SharedPreferences, so the static helpers such as readStatus and
 * isLoadingOrExpanding can query it from other components. Outcomes go out as local broadcasts
 * carrying the filename, playlist id or status name. The static lastPlaylist links the actions:
 * LOAD stores the loaded playlist, EXPAND reads and replaces it, and SAVE writes it, so EXPAND and
 * SAVE need a prior LOAD or setLastPlaylist call.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * {@link Playlist}s in a background thread.
 */
public class Audio477211_PlaylistManager extends IntentService {
	
	/**
	 * These action strings select the branch taken in onHandleIntent; ACTION_CANCEL is also caught
	 * earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.dev.app.wadi3.safi.Audio477211.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.dev.app.wadi3.safi.Audio477211.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.dev.app.wadi3.safi.Audio477211.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.dev.app.wadi3.safi.Audio477211.PlaylistManager.action.CANCEL";

	/**
	 * Request extras; a missing MAX_AGE_MILLISECS defaults to one day in onHandleIntent, while 0
	 * turns the age check in loadPlaylist off.
	 */
	private static final String EXTRA_FILENAME = "com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * String-array resource ids read by EXPAND and passed to Resources.getStringArray; absent
	 * extras default to 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Broadcast actions, all sent through LocalBroadcastManager, so only receivers registered in
	 * this app's process get them.
	 */
	private static final String ACTION_BROADCAST_PREFIX = "com.dev.app.wadi3.safi.Audio477211.PlaylistManager.broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    /**
     * Extras attached to broadcasts; STATUS holds PlaylistStatus.name(), which readers can turn
     * back with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_BROADCAST_PREFIX = "com.dev.app.wadi3.safi.PlaylistManager.extra.";
    private static final String EXTRA_BROADCAST_PLAYLIST_ID = EXTRA_BROADCAST_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_BROADCAST_FILENAME = EXTRA_BROADCAST_PREFIX + "FILENAME";
    private static final String EXTRA_BROADCAST_STATUS = EXTRA_BROADCAST_PREFIX + "STATUS";
    
    /**
     * Name of the {@link SharedPreferences} file in which the current {@link PlaylistStatus} is stored,
     * so that other components of the app can read it.
     */
    private static final String PLAYLIST_MANAGER_PREFS_FILENAME = "com.dev.app.wadi3.safi.Audio477211.PlaylistManager";
    
    /**
     * This key holds the status of the {@link Playlist} currently managed by
     * the {@link Audio477211_PlaylistManager} in the private {@link SharedPreferences} whose filename is {@link #PLAYLIST_MANAGER_PREFS_FILENAME}
     */
    private static final String STATUS_KEY_NAME = "STATUS";
    
	/**
	 * This is the name of the {@link SharedPreferences} value holding the status of the {@link Audio477211_PlaylistManager}
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * The status of the {@link Playlist} currently managed by the {@link Audio477211_PlaylistManager} 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Static, so it outlives a single service instance between intents; written by LOAD, by a
     * successful EXPAND and by setLastPlaylist.
     */
    private static Playlist lastPlaylist;
	
	/**
	 * Set in onCreate; every broadcast path assumes it is non-null.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Loader of the latest load or save, which onStartCommand and onDestroy may mark cancelled
	 * from another thread while it is in use.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Expander of the latest EXPAND, cancelled by onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates an IntentService. 
	 */
	public Audio477211_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio477211_PlaylistManager");
	}
	
	/**
	 * Creates an intent that makes this service load the playlist stored in the given file,
	 * without a maximum age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio477211_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, unlike the one-day default
		// applied when the extra is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. If
	 * reading the header is cancelled, the status stays as the caller set it; if it fails, the
	 * status becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before opening, so the age counts from the start of the load;
				// a timestamp later than now gives a negative age, which is treated as stale.
				final long now = System.currentTimeMillis();
				loader.open(Audio477211_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// Example: with maxAgeMillis 86400000 and a header written 90000000 ms ago,
					// age exceeds the limit, so the status becomes STALE and the tracks are never
					// read.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						status = PlaylistStatus.STALE;
						setStatus(status);
						result = null;
					} else {
						// The tracks are read only after the header passes, then FRESH is recorded
						// and the playlist is handed to AudioService before it is returned.
						result = loader.read(Audio477211_PlaylistManager.this);
						status = PlaylistStatus.FRESH;
						setStatus(status);
						AudioService.onPlaylistLoaded(result);
					}
				} else {
					if (loader.hasFailed()) {
						status = PlaylistStatus.ERROR_LOADING;
						setStatus(status);
					}
					result = null;
				}
			} catch (final FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
				result = null;
			} catch (final IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
				result = null;
			}
		}
		return result;
	}

    /**
     * Returns UNKNOWN until a status has been written; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	final SharedPreferences sp = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_KEY_NAME)) {
			final String statusStr = sp.getString(STATUS_KEY_NAME, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}
		return result;
	}

	/**
	 * The returned text is the common start of every ACTION_ and ACTION_BROADCAST_ string in this
	 * class, but not of the extra keys.
	 */
	public static String getActionPrefix() {
        return "com.dev.app.wadi3.safi.Audio477211.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on.
     */
    static void setLastPlaylist(final Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends as ERROR_SAVING with an
     * error broadcast; an IOException is printed and ends the same way; success ends as SAVED with
     * a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
    	boolean success = false;
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			status = PlaylistStatus.SAVING;
			setStatus(status);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				// Write the playlist to the given file
				try {
					loader.write(Audio477211_PlaylistManager.this, filename);
					success = true;
					status = PlaylistStatus.SAVED;
					setStatus(status);
			        final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_BROADCAST_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (!success) {
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
		}
	}

    /**
     * PREF_STATUS and STATUS_KEY_NAME hold the same key text, so readStatus reads what is written
     * here; commit is synchronous, so the value is stored before this method returns.
     */
    private void setStatus(final PlaylistStatus statusToWrite) {
		status = statusToWrite;
		final SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor spEditor = sp.edit();
			if (spEditor != null) {
				spEditor.putString(PREF_STATUS, statusToWrite.name());
				spEditor.commit();
			}
		}
	}

    /**
     * The status name is taken from the field, so callers set the status first; the filename and
     * id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_BROADCAST_STATUS, status.name());
    	if (filename != null) {
	    	broadcastIntent.putExtra(EXTRA_BROADCAST_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component without a reference to the service.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus statusRead = readStatus(contextWrapper);
		return statusRead == PlaylistStatus.LOADING || statusRead == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus statusRead = readStatus(contextWrapper);
		return statusRead == PlaylistStatus.SAVING || statusRead == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because onHandleIntent and its helpers broadcast
		// through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // A loader that is still reading or writing is marked cancelled, except while the status
        // is SAVING, in which case the write is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
        // A pending or running expansion is cancelled so it does not go on after the service is
        // destroyed.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
    	}
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String filename, playlistId;
			Playlist tmpPlaylist;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so readers see the load in
				// progress from the start.
				status = PlaylistStatus.LOADING;
				setStatus(status);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing the limit is one day (24 × 60 × 60 × 1000 = 86400000
				// ms).
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				tmpPlaylist = null;
				if (filename == null || "".equals(filename)) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
				} else {
					tmpPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns, through the flag, the
					// loader state or an expander left from an earlier EXPAND, and it replaces any
					// status loadPlaylist set with CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						status = PlaylistStatus.CANCELLED_LOADING;
						setStatus(status);
						broadcastError(filename, null);
					} else {
						if (tmpPlaylist != null) {
							if (tmpPlaylist != null) {
						        final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// lastPlaylist is replaced before the broadcast goes out, so
								// receivers that call getLastPlaylist get the new playlist.
								lastPlaylist = tmpPlaylist;
								broadcastIntent.putExtra(EXTRA_BROADCAST_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, tmpPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
					        // NOT_LOADED carries the status set by loadPlaylist, for example
					        // STALE, NOT_FOUND or ERROR_LOADING.
					        final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_BROADCAST_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_BROADCAST_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND works on lastPlaylist; without one it ends as ERROR_EXPANDING with an
				// error broadcast that has no filename or id.
				status = PlaylistStatus.EXPANDING;
				setStatus(status);
				tmpPlaylist = lastPlaylist;
				if (tmpPlaylist != null) {
					playlistId = tmpPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);

					// Saving needs a non-empty filename and the extra set to true; a null filename
					// passes this test, and savePlaylist then ends as ERROR_SAVING.
					final boolean saveAfterExpanding = 
							!("".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					Playlist expandedPlaylist;

					// A cancel that arrives before expansion starts ends the request here, without
					// creating an expander.
					if (cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, tmpPlaylist.id);
						expandedPlaylist = null;
						return;
					} else if (tmpPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander copies the source playlist's id, name, author, album,
							// image and year, then builds a playlist from four parallel string
							// arrays.
							expander = new Playlist.PlaylistExpander(tmpPlaylist.id, tmpPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = tmpPlaylist.author; 
								expander.album = tmpPlaylist.album; 
								expander.image = tmpPlaylist.image; 
								expander.year = tmpPlaylist.year; 
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}

					// Cancellation is checked first, so a cancelled expansion ends as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistId);
					} else {
						status = PlaylistStatus.EXPANDED;
						setStatus(status);
						// AudioService is told before the broadcast is sent and before
						// lastPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
					        final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save runs on the same worker thread, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever lastPlaylist holds at this moment, which may come from an
				// earlier LOAD, EXPAND or setLastPlaylist.
				status = PlaylistStatus.SAVING;
				setStatus(status);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because in onHandleIntent it would only be
			// reached after all queued intents finish.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on to IntentService, so it is queued as well and
		// reaches the empty CANCEL branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
