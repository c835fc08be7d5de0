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
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.</p>
 */
public class Audio477214_PlaylistManager extends IntentService {
    /** action prefix */
    private static final String ACTION_PREFIX = "com.dev.app.wadi3.safi.Audio477214.PlaylistManager.";
    /** action for initially loading a new {@link Playlist} */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /** action for saving an already-loaded {@link Playlist} */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /** action for expanding a newly-loaded {@link Playlist} with resource arrays */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /** action to cancel a current task */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /** name of the int extra for an Intent to specify a resource id
     * for a resource consisting of an array of filenames */
    private static final String EXTRA_FILES_RES_ID =
		    "com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID";
    /** name of the int extra for an Intent to specify a resource id
     * for a resource consisting of an array of item titles */
    private static final String EXTRA_TITLES_RES_ID =
		    "com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID";
    /** name of the int extra for an Intent to specify a resource id
     * for a resource consisting of an array of item descriptions */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
		    "com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** name of the int extra for an Intent to specify a resource id
     * for a resource consisting of an array of item track types */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
		    "com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** name of the String extra for an Intent to specify a filename */
    private static final String EXTRA_FILENAME =
		    "com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME";
    /** name of the long extra for an Intent to specify the maximum age
     * in milliseconds of a playlist to use it */
    private static final String EXTRA_MAX_AGE_MILLISECS =
		    "com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** name of the boolean extra for an Intent to specify
     * whether an expanded playlist should then be saved */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
		    "com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** category for a general notification broadcast */
    private static final String BROADCAST_CATEGORY =
    		"android.intent.category.DEFAULT";
    /** action for a broadcast indicating an error */
    private static final String ACTION_BROADCAST_ERROR =
    		ACTION_PREFIX + "broadcast.ERROR";
    /** action for a broadcast indicating a playlist has been loaded */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /** action for a broadcast indicating a playlist has not been loaded */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** action for a broadcast indicating a playlist has been expanded */
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
		    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** action for a broadcast indicating a playlist has been saved */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    /** id of the last-loaded playlist */
    private static final String EXTRA_PLAYLIST_ID =
		    "com.dev.app.wadi3.safi.PlaylistManager.extra.PLAYLIST_ID";
    /** name of extra containing the name of the state of the playlist loader */
    private static final String EXTRA_STATUS =
		    "com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS";
    /** name of the key for a shared (static) preference to contain the
     * last-known status of instances of this class */
    private static final String PREF_STATE =
    		"STATUS";
    /** status of the playlist service */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** current playlist */
    private static Playlist currentPlaylist;
    /** local-broadcast manager (for this application or package) */
    private LocalBroadcastManager broadcastManager;
    /** the PlaylistLoader (used to check the loading status) */
    private volatile Playlist.PlaylistLoader loader;
    /** the PlaylistExpander (used to check the expanding status) */
    private volatile Playlist.PlaylistExpander expander;
    /** whether a cancel request has been received */
    private volatile boolean cancelled;

	/**
	 * <p>Best to create an Intent to load a playlist.</p>
	 * @param context the context in which the activity is running
	 * @param filename the filename of the playlist
	 */
    static Intent createLoadIntent(Context context, String filename) {
        // Built with this class as the component, so the intent always starts this service and no
        // other.
        Intent intent = new Intent(ACTION_LOAD, null,
        		context, Audio477214_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a playlist of any age. Without this extra,
        // onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
        		0L);
		return intent;
	}//createLoadIntent()

    /**
     * <p>Loads a playlist from a file and records whether it is fresh,
     * stale, missing or could not be read.</p>
     * @param filename the filename of the playlist
     * @param maxAgeMillisecs maximum age of a playlist in milliseconds for us
     * to reuse it (0 or less for any age)
     * @return the playlist or null if it wasn't loaded
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns a playlist only when the read finished and the age test passed. If the loader
		// was cancelled, no status is set here and the caller's LOADING remains; if it failed,
		// the status is ERROR_LOADING.
		Playlist p = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
   		        long lastModifiedMillis = System.currentTimeMillis();
    			loader.open(this, filename);
	 		    if (!loader.isCancelled() &&
	            	!loader.hasFailed()) {
	 		    	// the load wasn't cancelled and didn't fail
   		          lastModifiedMillis -= loader.timestamp;
	   		      // A negative age (lastModified later than now) counts as stale unless any age is
	   		      // allowed.
	   		      if (maxAgeMillisecs <= 0L ||
	                lastModifiedMillis >= 0L && lastModifiedMillis <= maxAgeMillisecs) {
	   		    	// the playlist has been recently updated
		 		    p = loader.read(this);
		 	        setStatus(PlaylistStatus.FRESH);
		 	       // AudioService is told before onHandleIntent sends its PLAYLIST_LOADED
		 	       // broadcast.
		 	       AudioService.onPlaylistLoaded(p);
	   		      } else {
	   		    	// the playlist is stale
	   		        setStatus(PlaylistStatus.STALE);
	    			p = null;
	   		      }
	 		    } else if (loader.hasFailed()) {
	 		      setStatus(PlaylistStatus.ERROR_LOADING);
	 		    }
		      } catch (FileNotFoundException fne) {
	          // This catch must stay ahead of IOException, since FileNotFoundException is a
	          // subclass and would otherwise be reported as ERROR_LOADING.
	          setStatus(PlaylistStatus.NOT_FOUND);
		      } catch (IOException ioe) {
	          ioe.printStackTrace();
		      setStatus(PlaylistStatus.ERROR_LOADING);
		      }
    	}
    	return p;
    }//loadPlaylist()
    
    /**
     * <p>Gets the last-known status of instances of this class (regardless
     * of whether or not they're running)</p>
     * @param context
     * @return the last-known status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus state = PlaylistStatus.UNKNOWN;
    	
        // The preferences file name is ACTION_PREFIX without its trailing dot. It must match the
        // name used in setStatus, or this reads a different file.
        SharedPreferences prefs = context.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),
        		Context.MODE_PRIVATE);
        if (prefs != null &&
        	prefs.contains(PREF_STATE)) {
        	String name = prefs.getString(
        			PREF_STATE,
        			PlaylistStatus.UNKNOWN.name());
        	// valueOf throws IllegalArgumentException if the stored name is not a StatusEnum
        	// constant, so only names written by setStatus belong under this key.
        	state = PlaylistStatus.valueOf(name);
        }
    	return state;
    }//readStatus()

    /**
     * <p>Get the prefix for all actions (for extended classes that
     * need to register broadcast listeners).</p>
     * @return the action prefix
     */
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}//getActionPrefix()

	/**
     * <p>Set the current {@link Playlist}.
     * A load or expand operation will correctly set it.</p>
     * @param playlist the new playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	// it is set at the end of a load or a expand operation, so no point writing it to a file
		currentPlaylist = playlist;
    }//setCurrentPlaylist()

    /**
     * @return the current {@link Playlist}
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
    }//getCurrentPlaylist()

    /**
     * @param context
     * @return whether the last-known status is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
		// This reads the persisted status, so it can answer while no instance is running.
		return readStatus(context) == PlaylistStatus.EXPANDING;
    }//isExpanding()

    /**
     * @param context
     * @return whether the last-known status is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand
		// can end with a save.
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
    }//isLoadingOrExpanding()

    /**
     * @param context
     * @return whether the last-known status is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = readStatus(context);
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }//isSavingOrExpanding()
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is rejected before any write is attempted.
        if (playlist == null ||
            filename == null ||
            "".equals(filename)) {
            // the operation setup wasn't correct
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This reuses the loader field for writing, which is why onDestroy leaves the loader alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(
            playlist);
        if (loader != null) {
            try {
                loader.write(
                    this, filename);
                // SAVED is only set when write returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(BROADCAST_CATEGORY);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
            
        }
    }//savePlaylist()

	
    /**
     * <p>Sets the current status of this instance and saves it in
     * shared preferences so any other running instance of this class
     * (or other client) can check the status.</p>
     * @param newStatus the new status
     */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first so broadcastError in this instance sees the new value at
		// once.
		status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),
        		Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
        	    edit.putString(PREF_STATE, newStatus.name());
        	    // commit() writes synchronously, so a readStatus call made right after this
        	    // returns sees the new value.
        	    edit.commit();
            }
        }
	}//setStatus()
    
    /**
     * Callers set the status first. EXTRA_STATUS carries the status at the moment of sending, and
     * null arguments are simply left out of the intent.
     */
    private void broadcastError(String filenameDesc, String playlistId) {
    	// there was some error so tell the Activity
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filenameDesc != null) {
            intent.putExtra(EXTRA_FILENAME, filenameDesc);
        }
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(intent);
    }//broadcastError()
    
    @Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(
				 this);
	}//onCreate()
	
    /**
     * <p>Stop loading first if still loading.</p>
     */
    @Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy; only loading or pending loads are
		// stopped.
		if (status != PlaylistStatus.SAVING &&
		    loader != null &&
		    (loader.isReading() ||
		     loader.isWriting())) {
            // stop loading
			loader.state =
	            Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null &&
		    (expander.isRunning() ||
		     expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}//onDestroy()

	/**
	 * <p>Creates an IntentService for loading a playlist.</p>
	 */
	public Audio477214_PlaylistManager() {
		// The name is used for the worker thread that runs onHandleIntent.
		super("Audio477214_PlaylistManager");
	}//Audio477214_PlaylistManager

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time in arrival order, so a LOAD queued
		// behind an EXPAND waits for it.
		if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        final long maxAgeMillisecs = intent
		        		.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
		        		DateUtils.DAY_IN_MILLIS);
	            if (filename == null ||
	                "".equals(filename)) {
		            setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	                return;
	            }
		        final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	           
		        // A cancel arrives through onStartCommand on another thread, so the flags are
		        // rechecked once the load returns.
		        if (cancelled ||
		            (loader != null &&
		             loader.isCancelled()) ||
		            (expander != null &&
		             expander.isCancelled())) {
		            setStatus(PlaylistStatus.CANCELLED_LOADING);
		        	broadcastError(filename, null);
		        } else {
	        	  // not cancelled and could still be loading or it loaded OK
					// create an Intent for broadcast
	                if (playlist != null) {
						Intent loadedIntent = new Intent();
	                	loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
	                	loadedIntent.addCategory(BROADCAST_CATEGORY);
	                	// cheat
						currentPlaylist = playlist;
	                	loadedIntent.putExtra(EXTRA_FILENAME, filename);
	                	loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
	                			playlist.id);
	                	// send the Intent
	                    broadcastManager.sendBroadcast(loadedIntent);
	                } else {
	                    Intent notLoadedIntent = new Intent();
	                	notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	                	notLoadedIntent.addCategory(BROADCAST_CATEGORY);
	                	// EXTRA_STATUS tells receivers whether the file was stale, missing or
	                	// unreadable.
	                	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	                	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	                	// send the Intent
	                    broadcastManager.sendBroadcast(notLoadedIntent);
	                }
		        }
		    } else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever LOAD or setCurrentPlaylist last stored and reads no
				// file.
				Playlist playlist = currentPlaylist;
				// there should be a playlist to expand
		    	if (playlist != null) {
		            // The id is kept so error broadcasts still name the playlist that was being
		            // expanded.
		            final String oldPlaylistId = playlist.id;
		    		// All four resource ids must be supplied. The default 0 is not a valid
		    		// resource id, and getStringArray throws Resources.NotFoundException for it.
		    		final int filesResId = intent
		    				.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		final int titlesResId = intent
		    				.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		final int descriptionsResId = intent
		    				.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		final int trackTypesResId = intent
		    				.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		final String filename = intent
		    				.getStringExtra(EXTRA_FILENAME);
		    		// A null filename passes this test; savePlaylist then rejects it with
		    		// ERROR_SAVING.
		    		final boolean savePlaylist =
		    			!"".equals(filename) &&
		    		    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		Playlist newPlaylist = null;
		    		// The cancelled flag is never reset, so once a cancel arrives every later
		    		// EXPAND on this instance fails here.
		    		if (cancelled) {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlist.id);
		    			return;
		    		} else if (playlist != null) {
		            	Resources res = getResources();
		            	if (res != null) {
		            		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		            		if (expander != null) {
				            	final String[] files = res.getStringArray(
				            			filesResId);
				            	final String[] titles = res.getStringArray(
				            			titlesResId);
				            	final String[] descriptions = res.getStringArray(
				            			descriptionsResId);
				            	final String[] types = res.getStringArray(
				            			trackTypesResId);
				            	// These copy the metadata that is not passed to the expander's
				            	// constructor.
				            	expander.description = playlist.description;
				            	expander.author = playlist.author;
				            	expander.category = playlist.category;
				            	expander.license = playlist.license;
		    		            newPlaylist = expander
		    		              .addTracks(files, titles, descriptions, types)
		    		              .build();
		            		}
		            	}
		    		}
		    		if (expander != null &&
		    		    expander.isCancelled()) {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, oldPlaylistId);
		    		} else if (newPlaylist != null) {
			            setStatus(PlaylistStatus.EXPANDED);
		    			AudioService.onPlaylistExpanded(newPlaylist);
		                if (newPlaylist != null) {
							Intent expandedIntent = new Intent();
		                	expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
		                	expandedIntent.addCategory(BROADCAST_CATEGORY);
		                	// cheat
							currentPlaylist = newPlaylist;
		                	expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
		                                 newPlaylist.id);
		    	    		// send the Intent
		                    broadcastManager.sendBroadcast(expandedIntent);
		                }
		    			// The save runs after the EXPANDED broadcast and moves the status on to
		    			// SAVING, then to SAVED or ERROR_SAVING.
		    			if (savePlaylist) {
		    				savePlaylist(newPlaylist, filename);
		    			}
		    		} else {
			            setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, oldPlaylistId);
		    		}
		    	} else {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null,
		    				null);
		    	}
		    } else if (ACTION_SAVE.equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
	            // Saves currentPlaylist as it is now; if nothing has been loaded, savePlaylist
	            // reports ERROR_SAVING.
	            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// handled in onStartCommand()
		    }
		}
	} //onHandleIntent()

	/**
	 * <p>Stops saving if it hasn't completed or loading if it hasn't loaded.</p>
	 */
	@Override
	public int onStartCommand(Intent intent,
						      int flags,
						      int startId) {
		
	    // A cancel runs here on the main thread, not when the worker reaches it in the queue.
	    if (intent != null &&
	        ACTION_CANCEL.equals(intent.getAction())) {
	    	cancelled = true;
			if (loader != null) {
				// stop loading
				loader.state =
	                Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
		    }
			// Stops the service, which runs onDestroy; the flags above have already told any
			// running task to stop.
			stopSelf();
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent,
		                            flags, startId);
	}//onStartCommand()

}//Audio477214_PlaylistManager
