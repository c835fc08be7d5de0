/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests on the main thread in onStartCommand before they reach the queue.
 * Each step writes its status both to a volatile field and to SharedPreferences under "STATUS", so
 * the static query methods can read progress from other components without a service instance. The
 * static currentPlaylist is the state shared between requests: a load sets it, an expand reads it
 * and replaces it with the expanded playlist, and a save writes it out. Outcomes are sent as local
 * broadcasts carrying the filename, the playlist id or the status name.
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

public class Audio477209_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and onDestroy reads this field to decide whether to cancel the
	 * loader.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent reads the file
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Audio477209_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Holds the loader from the latest load or save, which lets onStartCommand and onDestroy mark
	 * it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a CANCEL start command sets this, and nothing in this class sets it back, so the load
	 * and expand handlers in this service instance treat it as cancelled from then on.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance, which IntentService stops once its queue is
	 * empty; the static getter and setter expose it to other code.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcaster;


	
	/**
	 * Reads the same preferences file and key that persistStatus writes and returns UNKNOWN when
	 * the key is absent; Enum.valueOf throws IllegalArgumentException if the stored string is not
	 * a PlaylistStatus name.
	 */
	final static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(
				"com.dev.app.wadi3.safi.Audio477209.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static final String getActionPrefix() {
		return "com.dev.app.wadi3.safi.Audio477209.PlaylistManager.";
	}
	
	static final void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio477209_PlaylistManager() {
		super("Audio477209_PlaylistManager");
	}

	/**
	 * Returns null on staleness, a missing file, an I/O error, cancellation or failure. Cancelled
	 * loads leave the persisted status unchanged; failed ones persist ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// The time is taken before open, so the age compares the request time with the
				// file's timestamp: with timestamp 1000, now 5000 and a max of 86400000, age 4000
				// passes; a timestamp later than now gives a negative age and is treated as STALE.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A load cancelled during open persists nothing here; onHandleIntent sees the
				// cancelled loader and persists CANCELLED_LOADING.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long age = now - loader.timestamp;
						// A non-positive maximum age disables the staleness check
						if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
							result = loader.read(this);
							persistStatus(PlaylistStatus.FRESH);
							// AudioService is told about the new playlist before onHandleIntent
							// sends the loaded broadcast.
							AudioService.onPlaylistLoaded(result);
						} else {
							persistStatus(PlaylistStatus.STALE);
							return null;
						}
					} else {
						persistStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				persistStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				persistStatus(PlaylistStatus.ERROR_LOADING);
			}

		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename never reaches the loader; the error broadcast then carries
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			persistStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			persistStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a cancel request or onDestroy now acts on this
			// write, not on an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.write(this, filename);
					persistStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					persistStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
			
	}
	
	private void persistStatus(PlaylistStatus status) {
		// The field is set before the commit, so broadcastError and the not-loaded broadcast read
		// the status just persisted; commit writes synchronously, so readStatus sees it once this
		// returns.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.dev.app.wadi3.safi.Audio477209.PlaylistManager", 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS",
						status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status held in the field, so every caller persists the specific error or cancel
	 * status before calling this; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * 
	 * Returns the current playlist.
	 */
	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * 
	 * Indicates whether an expansion is currently in progress.
	 */
	static final boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * 
	 * Indicates whether a playlist is currently being loaded or expanded.
	 */
	static final boolean isLoadingOrExpanding(ContextWrapper cw) {
		// Reads the persisted status rather than the field, so the answer comes from whichever
		// instance last wrote it.
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * 
	 * Indicates whether a playlist is currently being saved or expanded.
	 */
	static final boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every handler sends through it and onCreate runs before the first
		// onHandleIntent.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any activity
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isReading() || loader.isWriting()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Extras use a prefix different from the action strings, so senders and receivers must use
	 * these constants rather than build the keys.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.dev.app.wadi3.safi.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS";
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered with it in this
	 * process get them.
	 */
	static final String ACTION_BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				persistStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillis = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				if (filename == null || "".equals(filename)) {
					persistStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading, so a cancel that arrives mid-load replaces whatever
					// status loadPlaylist persisted, FRESH included, and the result is dropped.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						persistStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// A null result here means STALE, NOT_FOUND or ERROR_LOADING.
					if (playlist == null) {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STALE, NOT_FOUND or ERROR_LOADING here.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					} else {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only after a successful, uncancelled
							// load.
							Audio477209_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				persistStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from the last successful load or expand; without
				// one it ends in ERROR_EXPANDING.
				final Playlist playlist = Audio477209_PlaylistManager.currentPlaylist;
				boolean saveAfterExpanding;
				if (playlist == null) {
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist expandedPlaylist = null;
					final String playlistId = playlist.id;
					// All four resource ids must be supplied: a missing extra leaves 0, and
					// getStringArray throws Resources.NotFoundException for an id of 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the extra set
					// savePlaylist is still called and ends in ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
											false);
					if (cancelled) {
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);						
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// Copies the source playlist's metadata so the expanded playlist
								// keeps it alongside the same id and name.
								expander.author = playlist.author;
								expander.language = playlist.language;
								expander.category = playlist.category;
								expander.image = playlist.image;
								expandedPlaylist = expander.addTracks(
										files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// A cancel that arrives during addTracks or build takes priority over any
					// built playlist, which is then discarded.
					if (expander != null && expander.isCancelled()) {
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					} else if (expandedPlaylist != null) {
						// AudioService is notified first, then the shared playlist is replaced and
						// broadcast, and only then saved, so the save writes the expanded playlist
						// and its status overwrites EXPANDED.
						persistStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio477209_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						persistStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				persistStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist persists ERROR_SAVING and broadcasts the
				// error.
				savePlaylist(Audio477209_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles a cancel request immediately, before it is queued: stops any
	 * running load or expansion and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// This runs on the main thread while the worker may be inside a handler; the
				// handlers poll this flag and the loader and expander states after their long
				// steps.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// super is still called, so the CANCEL intent goes into the queue like any other, and
		// onHandleIntent takes no action for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
