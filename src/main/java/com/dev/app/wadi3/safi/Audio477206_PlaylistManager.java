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
 * IntentService runs LOAD, EXPAND and SAVE one at a time on a single worker thread. CANCEL is
 * handled in onStartCommand on the main thread, so it can reach work that is already running. The
 * status is also written to shared preferences, so the static helpers can read it from other
 * components.
 */
public class Audio477206_PlaylistManager extends IntentService {	
	// Intent actions
	private static final String ACTION_PREFIX = "com.dev.app.wadi3.safi.Audio477206.PlaylistManager.";
	private static final String ACTION_LOAD 		= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND 		= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE 		= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL 		= ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR 	= ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * This prefix differs from ACTION_PREFIX. Senders and receivers match these exact strings, so
	 * both sides must use these constants.
	 */
	private static final String EXTRA_PREFIX = "com.dev.app.wadi3.safi.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Appwide shared preferences
	private static final String SHARED_PREFS_NAME = "com.dev.app.wadi3.safi.Audio477206.PlaylistManager";
	private static final String SP_STATUS = "STATUS";
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * This is static, so it outlives each service instance and is shared between intents and
	 * callers of setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Create a Load intent
	 * 
	 * @param context Context the intent is created for
	 * @param filename Name of file to load playlist from
	 * @return The load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio477206_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		
		// A maximum age of 0 disables the age check
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}

	/**
	 * Load a playlist from file
	 * @param filename Name of file to load playlist from
	 * @param maxAgeMilliSecs If an argument greater than 0 is passed,
	 * 		  invalidate the playlist if it is older than this many milliseconds
	 * @return The playlist or null if load fails
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before open, so the time spent opening does not count toward
				// the age.
				long currentTime = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
				// If cancelled or failed, bail out.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// Check if playlist is out-of-date
				if (maxAgeMilliSecs > 0) {
					long creationTime = loader.timestamp;     
					long playlistAge = 0;
					
					playlistAge = currentTime - creationTime;
					
					// Example: with maxAge 86400000 and creationTime 90000000 ms before now, the
					// age of 90000000 exceeds the limit and the playlist is STALE.
					if ( (playlistAge < 0) // Handle case where device's clock was reset
						  || (playlistAge > maxAgeMilliSecs) ) { // Playlist older than max age
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
	
				// The read happens only after the cancel, failure and age checks have passed.
				// FRESH is set only if the read does not throw.
				result = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// On any exception the result stays null, and the caller reports NOT_LOADED.
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Save a playlist to file
	 * 
	 * @param playlist The playlist to save
	 * @param filename The name of the file to save it in.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null or empty filename is rejected. The error broadcast then carries ERROR_SAVING, and
		// it leaves out the filename when that is null.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Assigning the field lets onDestroy see this loader. onDestroy leaves it running while
		// the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader != null) {
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
								
				// Notify listeners that the playlist was saved
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Set the current playlist to work with
	 * @param p The playlist to use
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Set the status and save it to SharedPrefs.
	 * 
	 * @param status The new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError and the NOT_LOADED broadcast read status
		// right after this call. commit writes synchronously, so getStatus sees the new value once
		// this returns.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SP_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Get playlist status saved from last load or expand
	 * 
	 * @param context ContextWrapper
	 * @return PlaylistStatus object
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is the result when nothing has been stored yet. A stored name must match a
		// PlaylistStatus constant, or valueOf throws IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(SP_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}

	/**
	 * Let caller know if there was an error or a cancellation
	 * by sending the status in an extra. 
	 * If filename or playlist ID is given, send it in an extra too.
	 * 
	 * @param filename filename of playlist
	 * @param playlistId ID of playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by name, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * @return true if Playlist Manager is currently expanding 
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reads the persisted value, which can still show EXPANDING after the service has
		// stopped mid-operation.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if Playlist Manager is currently loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * @return true if Playlist Manager is currently saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	
	public Audio477206_PlaylistManager() {
		// The name is used for the worker thread.
		super("Audio477206_PlaylistManager");	
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Broadcasts stay inside this app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save is not cancelled on destroy, so a write in progress can finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			// Cancel load operation
			if ( loader.isReading() || loader.isWriting() ) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && ( expander.isPending() || expander.isRunning() )) {
			// Cancel expand
			expander.cancel();
		}
		

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;
		String playlistId = null;

		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before validation, so a bad filename moves the status from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// The one-day default applies only when the extra is absent. createLoadIntent
				// always puts 0, which skips the age check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); /* One day */
	
				if ( (filename == null) || ("".equals(filename)) ) {
					// Invalid filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
		
				// The result is discarded if the cancelled flag, the loader or the expander shows
				// a cancellation.
				Playlist result = loadPlaylist(filename, maxAgeMillisecs);

				// If cancelled, report the cancellation instead of the result
				if ( (!cancelled) && ((loader == null) || (!loader.isCancelled())) && // Not cancelled by a new load 
						((expander == null) || (!expander.isCancelled()))    // Not cancelled by a new expand
				   ) {
					// Notify listeners of (in)ability to load list
					if (result != null) {
						// List loaded
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only by a successful load that was not
							// cancelled.
							currentPlaylist = result;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// List not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist p = currentPlaylist;
				
				if (p != null) {
					// The id is kept for the error broadcasts below.
					playlistId = p.id;
					
					// Arrays of items to be used to expand the playlist
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. When the flag is set, savePlaylist then
					// reports ERROR_SAVING.
					boolean save = (!"".equals(filename)) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist result = null;

					if (cancelled) {
						// Aborting expand operation
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							
							if (expander != null) {
								// Get resources to expand list with
								String[] files = resources.getStringArray(filesArrayId);
								String[] titles = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								
								// The expander is created from only the id and title, so the rest
								// of the metadata is copied from the current playlist.
								expander.author = p.author;
								expander.description = p.description;
								expander.narrator = p.narrator;
								expander.image = p.image;

								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// If cancelled, report the cancellation instead of the result
					if ((expander != null) && (expander.isCancelled())) {
						// Aborting expand operation
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(result);
						
						if (result != null) {
							// Notify listeners that the playlist has been expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status goes from
						// EXPANDED to SAVING to SAVED.
						if (save) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing. Cancelling is handled in onStartCommand()
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
				// Cancel the work that is currently being done
				cancelled = true;
				if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        	}
				if (expander != null) {
	        		expander.cancel();
	        	}
				// onDestroy then cancels any loader or expander that is still running.
				stopSelf();
			}
    	}
        // The CANCEL intent is still queued, and it reaches onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
