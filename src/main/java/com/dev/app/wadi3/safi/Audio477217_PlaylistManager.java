/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through in-process local broadcasts. Each
 * step records a PlaylistStatus in a volatile field and also in a private SharedPreferences file,
 * so other components can poll progress through readStatus and the is... helpers without binding
 * to the service. A loaded or expanded playlist is handed to AudioService and then kept in a
 * static field shared by every instance. Expand and save work on that stored playlist, so a
 * successful load or a setCurrentPlaylist call must come first. Cancel requests are caught in
 * onStartCommand on the main thread, where they flag the running loader or expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio477217_PlaylistManager extends IntentService {
    /**
     * Ends in a dot so that action, broadcast and preference names can be appended; PARAM_PREFIX
     * is the same string.
     */
    public final static String ACTION_PREFIX = "com.dev.app.wadi3.safi.Audio477217.PlaylistManager.";

    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Drops the trailing dot, giving "com.dev.app.wadi3.safi.Audio477217.PlaylistManager" as the
	 * preference file that setStatus writes and readStatus reads.
	 */
	private static final String PREFERENCE_FILENAME = Audio477217_PlaylistManager.ACTION_PREFIX.substring(0, Audio477217_PlaylistManager.ACTION_PREFIX.length() - 1);

	/**
	 * Key under which the enum name of the latest status is stored.
	 */
	private static final String PREFERENCE_STATUS = "STATUS";

	// /////////////////////////////////////////////////////////////////////////
	// actions and broadcast types
	// /////////////////////////////////////////////////////////////////////////

	public final static String PARAM_PREFIX = ACTION_PREFIX;

	/**
	 * Extras use this shorter prefix, so their full names have the form
	 * "com.dev.app.wadi3.safi.PlaylistManager.extra.X" and cannot be built from ACTION_PREFIX;
	 * senders should use these constants.
	 */
	public final static String EXTRA_PREFIX = "com.dev.app.wadi3.safi.";

	public final static String ACTION_LOAD = PARAM_PREFIX + "action.LOAD"; // request
																	// to load
																	// the
																	// playlist
																	// by
																	// filename
	public final static String ACTION_EXPAND = PARAM_PREFIX + "action.EXPAND"; // request
																// to expand
																// the
																// playlist
	public final static String ACTION_SAVE = PARAM_PREFIX + "action.SAVE"; // request
																// to save
																// named
																// playlist
	public final static String ACTION_CANCEL = PARAM_PREFIX + "action.CANCEL"; // request
																// to cancel
																// current
																// operation

	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME"; // playlist
																				// filename
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID"; // playlist
																					// ID
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID"; // resource
																						// ID
																						// of
																						// filenames
																						// provided
																						// for
																						// expanded
																						// playlist
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID"; // resource
																						// ID
																						// of
																						// titles
																						// provided
																						// for
																						// each
																						// file
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // resource
																								// ID
																								// of
																								// descriptions
																								// provided
																								// for
																								// each
																								// file
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID"; // resource
																							// ID
																							// of
																							// track
																							// types
																							// provided
																							// for
																							// each
																							// file
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read only by the load action. If the extra is missing the age limit defaults to one day, and
	 * zero or a negative value turns the age check off.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Holds the status enum name on error and not-loaded broadcasts.
	 */
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

	/**
	 * Builds an explicit intent for this service. Passing 0 means the file is read whatever its
	 * age, unlike a bare ACTION_LOAD intent, which gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio477217_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no maximum age
		return intent;
	}

	/**
	 * Static, so it outlives a service instance for as long as the process lives. It is written by
	 * load and expand on the worker thread and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Copy of the last status written, used by the broadcasts instead of rereading preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
	 * the write visible there. Nothing in this instance clears it again.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in fields so that onStartCommand and onDestroy can cancel the work in progress; each
	 * load or save replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set in onCreate, which runs before any onHandleIntent call.
	 */
	private LocalBroadcastManager broadcaster;

    public Audio477217_PlaylistManager() {
        super("Audio477217_PlaylistManager");
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed. No status is
     * written for a cancelled load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	this.loader = new Playlist.PlaylistLoader();
    	if (this.loader != null) {
	    	try {
	    		// The current time is taken before open, so the time spent opening does not add to
	    		// the file's age.
	    		final long now = System.currentTimeMillis();
	    		this.loader.open(this, filename);
	            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
	            	final long lastModifiedMillisecs = this.loader.timestamp;
	            	final long durationMillisecs = now - lastModifiedMillisecs;
	            	// Example: with the one-day limit of 86,400,000 ms, a file written two hours
	            	// ago gives a duration of 7,200,000, which is within the limit, so it is read
	            	// and marked FRESH. A timestamp in the future gives a negative duration and is
	            	// treated as STALE unless the limit is zero or less.
	            	if ((maxAgeMillisecs <= 0) || ((durationMillisecs >= 0) && (durationMillisecs <= maxAgeMillisecs))) {
	            		playlist = this.loader.read(this);
	            		setStatus(PlaylistStatus.FRESH);

	            		// AudioService gets the playlist here, before onHandleIntent checks for
	            		// cancellation and stores it.
	            		AudioService.onPlaylistLoaded(playlist);
	            	} else {
	            		setStatus(PlaylistStatus.STALE);
	            	}
	            } else if (this.loader.hasFailed()) {
	            	// A loader that was cancelled without failing writes no status here; the
	            	// caller then writes CANCELLED_LOADING.
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	    	} catch (FileNotFoundException ex) {
	    		// FileNotFoundException is a subclass of IOException, so it must be caught first
	    		// to get its own status.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException ex) {
	    		ex.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
    	return playlist;
	}

    /**
     * Returns UNKNOWN if no status has ever been written. A stored string that matches no constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREFERENCE_STATUS))) {
        	String statusString = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusString);
        }
		return status;
    }

	/**
	 * Sets the current playlist.
	 * @param playlist the new playlist
	 */
    static void setCurrentPlaylist(Playlist playlist) {
    	// Replaces the shared playlist that later EXPAND and SAVE requests act on.
    	Audio477217_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
     * filename, or an IOException all reach the tail, which writes ERROR_SAVING and sends an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

	        // Replaces the loader with one that writes this playlist, so onDestroy can see it;
	        // onDestroy leaves it alone while the status is SAVING.
	        this.loader = new Playlist.PlaylistLoader(playlist);
	        if (this.loader == null) {
	        	return;
	        }
	    	try {
	    		this.loader.write(this, filename);
	    		setStatus(PlaylistStatus.SAVED);

	    		Intent intent = new Intent();
	    		intent.setAction(Audio477217_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
	    		intent.addCategory(Intent.CATEGORY_DEFAULT);

	    		intent.putExtra(EXTRA_FILENAME, filename);

	    		broadcaster.sendBroadcast(intent);
	    		// Returning here skips the error tail below.
	    		return;
	    	} catch (IOException ex) {
	    		ex.printStackTrace();
	    	}
	    }
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
    }

    /**
     * The field is set first, then the value is persisted with commit, which writes at once, so a
     * component polling readStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
		        editor.putString(PREFERENCE_STATUS, status.name());
		    	editor.commit();
        	}
		}
    }

    /**
     * Takes the status from the field, so setStatus must be called before this. The filename and
     * ID extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio477217_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted value rather than the field, so any component with a
	 * context can call them even when no service instance exists. The value may be left over from
	 * an earlier run.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so writing the file is not cut off. Only a loader
        // that is reading or writing has its state set to CANCELLED.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isReading() || this.loader.isWriting())) {
        	this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
        	this.expander.cancel();
        }
		super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is written before the filename is checked.
            if (ACTION_LOAD.equals(action)) {
            	Audio477217_PlaylistManager.this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The default applies only when the extra is missing; createLoadIntent always sets
                // it to 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265c00L); // 24 * 60 * 60 * 1000L
                if ((filename == null) || ("".equals(filename))) {
                	Audio477217_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation wins even if the playlist was read. In that case the playlist is
                // not stored in currentPlaylist, although AudioService has already received it.
                if ((this.cancelled) ||
                	((this.loader != null) && this.loader.isCancelled()) ||
                	((this.expander != null) && this.expander.isCancelled())) {
                	Audio477217_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                } else if (playlist != null) {
                	if (playlist != null) {
	                	Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction(Audio477217_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	            		// The shared playlist is replaced only on this success branch.
	            		currentPlaylist = playlist;
                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	            		broadcaster.sendBroadcast(broadcastIntent);
                	}
                } else {
                	// Reached when loadPlaylist returns null without any cancel flag being set.
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(Audio477217_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            		// This is NOT_FOUND, STALE or ERROR_LOADING.
            		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                	broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	Audio477217_PlaylistManager.this.setStatus(PlaylistStatus.EXPANDING);

            	// This local variable hides the static field of the same name for the rest of the
            	// branch.
            	Playlist currentPlaylist = getCurrentPlaylist();
            	if (currentPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	Playlist playlist = null;	// this has become the expanded playlist
            	// The ID is taken before expansion, so error broadcasts name the original playlist
            	// even when no expanded one is built.
            	String playlistId = currentPlaylist.id;
            	// Each resource ID falls back to 0 when its extra is missing.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename is excluded here. A null filename still allows saving if
                // the flag is set, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checks for a cancel that arrived before any expansion work started.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                	Resources resources = getResources();
        			if (resources != null) {
				        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
				        if (this.expander != null) {
					        String[] files = resources.getStringArray(filesResId);
				            String[] titles = resources.getStringArray(titlesResId);

				            String[] descriptions = resources.getStringArray(descriptionsResId);
				            String[] trackTypes = resources.getStringArray(trackTypesResId);

				            // The header fields are copied from the current playlist so the
				            // expanded one keeps its metadata; the tracks come from the four
				            // resource arrays passed to addTracks.
				            this.expander.version = currentPlaylist.version;
				            this.expander.author = currentPlaylist.author;
				            this.expander.description = currentPlaylist.description;
				            this.expander.created = currentPlaylist.created;
				            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
				        }
        			}
                }

                // Cancellation of the expander is checked after build and takes priority over a
                // built playlist.
                if ((this.expander != null) && (this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);

                	// AudioService receives the expanded playlist; the static field is replaced
                	// only afterwards.
                	AudioService.onPlaylistExpanded(playlist);

                	if (playlist != null) {
	                	Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction(Audio477217_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	            		Audio477217_PlaylistManager.currentPlaylist = playlist;
	            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	            		broadcaster.sendBroadcast(broadcastIntent);
                	}

                    // The save runs after the EXPANDED broadcast, so receivers see the expansion
                    // first and then either PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding) {
                    	savePlaylist(playlist, filename);
                    }

                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVING is set here and again inside savePlaylist when its inputs are valid.
            	Audio477217_PlaylistManager.this.setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so it can flag a load or expansion that is still running
		// on the worker thread.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
			// Asks the service to stop, which also lets onDestroy cancel any remaining work.
			stopSelf();
		}
		// The cancel intent is still passed to super, which queues it for onHandleIntent, where
		// the ACTION_CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
    }
}
