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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background
 * thread and reporting the results through local broadcasts.
 */
public class Audio477205_PlaylistManager extends IntentService {
    /**
     * Every request action starts with this prefix, which getActionPrefix() exposes.
     * onHandleIntent and onStartCommand compare the full strings with equals(), so they must match
     * exactly.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX 
           = "com.dev.app.wadi3.safi.Audio477205.PlaylistManager.";
    private static final String ACTION_LOAD 
           = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND 
           = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE 
           = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL 
           = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
    
    /** An extra for the filename containing the playlist to load, expand or save (a String). */
    private static final String EXTRA_FILENAME
           = "com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME";
    /** An extra for the maximum age, in milliseconds, of the playlist to load (a long number). */
    private static final String EXTRA_MAX_AGE_MILLISECS
           = "com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** An extra for the ID of the playlist that was loaded or expanded, or that an error
     *  concerns (a String). */
    private static final String EXTRA_PLAYLIST_ID
           = "com.dev.app.wadi3.safi.PlaylistManager.extra.PLAYLIST_ID"; 
    /** An extra for the resource ID of the playlist category's filenames string array 
     * (an int). */
    private static final String EXTRA_FILES_RES_ID
           = "com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID";
    /** An extra for the resource ID of the playlist category's titles string array (an int). */
    private static final String EXTRA_TITLES_RES_ID
           = "com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID";
    /** An extra for the resource ID of the playlist category's descriptions string array 
     * (an int). */
    private static final String EXTRA_DESCRIPTIONS_RES_ID
           = "com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** An extra for the resource ID of the playlist category's track types string array (an int). */
    private static final String EXTRA_TRACK_TYPES_RES_ID
           = "com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** An extra for whether to save the playlist after expanding it (a boolean). */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
           = "com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions use a separate "broadcast." prefix, so they can never equal a request
     * action.
     */
    private static final String BROADCAST_ACTION_PREFIX
           = "com.dev.app.wadi3.safi.Audio477205.PlaylistManager.broadcast.";
    /** A broadcast message action that a playlist has been successfully loaded. */
    private static final String BROADCAST_PLAYLIST_LOADED
           = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    /** A broadcast message action that a playlist was not loaded. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
           = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    /** A broadcast message action that a playlist has been successfully saved. */
    private static final String BROADCAST_PLAYLIST_SAVED
           = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    /** A broadcast message action that a playlist has been successfully expanded. */
    private static final String BROADCAST_PLAYLIST_EXPANDED
           = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    /** A broadcast message action that a playlist loading/saving/expanding error has occurred. */
    private static final String BROADCAST_ERROR
           = BROADCAST_ACTION_PREFIX + "ERROR";

    /** An extra for the playlist manager status (a String). */
    private static final String EXTRA_STATUS
           = "com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS";

    /** The preference file name. */
    private static final String PLAYLIST_MANAGER_PREFS = "com.dev.app.wadi3.safi.Audio477205.PlaylistManager";
    
    /** The current status of the playlist manager. */
    private volatile PlaylistStatus status;

    // Loads or saves a playlist on a background thread.
    private volatile Playlist.PlaylistLoader playlistLoader;

    // Expands a playlist on a background thread.
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Broadcasts playlist loading/saving/expansion messages.
    private LocalBroadcastManager broadcastManager;

    // The playlist that has been loaded or expanded.
    private static Playlist loadedPlaylist;

    // Whether playlist loading or expansion has been cancelled.
    private volatile boolean cancelRequested;

    /**
     * Builds and returns an intent for loading the specified playlist.
     *
     * @param context The Context to build the intent with. 
     * @param filename The file name of the playlist to load.
     * @return The intent for loading the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio477205_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 matters because onHandleIntent defaults a missing max age to one day. Omitting
        // this extra would turn the age check on.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Disable the max age check
        return intent;
    }

    /**
     * Loads the playlist identified by <CODE>filename</CODE>. If <CODE>maxAgeMillisecs</CODE> is 
     * > 0, the playlist's age must be no greater than this limit, otherwise the method returns
     * null and sets the status to <CODE>STALE</CODE>. Returns null if the playlist could not 
     * be loaded or the loading was cancelled.
     * 
     * @param filename The file name of the playlist to load.
     * @param maxAgeMillisecs If > 0, the maximum age in milliseconds of the playlist.
     * @return The loaded playlist, or null if the playlist could not be loaded or the
     *         <br>loading was cancelled or the loaded playlist is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        try {
            playlistLoader = new Playlist.PlaylistLoader();
            if (playlistLoader != null) {
                // The time is taken before load(), so age is measured from when loading began. For
                // example, timestamp 1,000 and now 5,000 give an age of 4,000 ms, which is STALE
                // for a max age of 3,600.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // If loading was neither cancelled nor failed, return the playlist unless a
                // maximum age is given and the playlist is older than it (or dated in the
                // future), in which case set the status to STALE and return null.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A negative age (a timestamp later than now) counts as stale unless the check
                    // is disabled with a max age of 0 or less.
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                       playlist = playlistLoader.read(this);
                       setStatus(PlaylistStatus.FRESH);
                       // Pass the loaded playlist to the audio service.
                       AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                       setStatus(PlaylistStatus.STALE);
                }
                else if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // This catch must stay before the IOException catch, since FileNotFoundException is
            // its subclass and NOT_FOUND would otherwise never be set.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null means cancelled, failed, stale or thrown. A cancelled load leaves the status
        // unchanged here.
        return playlist;
    }

    /**
     * Reads and returns the current status of the playlist manager.
     *
     * @param contextWrapper A context wrapper, such as an activity or service.
     *
     * @return The current status of the playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned until setStatus has stored a value. valueOf throws
        // IllegalArgumentException if the stored name is no longer a PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE. The file name and the "STATUS" key must match those used
        // in setStatus.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
           status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
       return PLAYLIST_MANAGER_ACTION_PREFIX;
    }
    
    /** Sets the loaded playlist to <CODE>playlist</CODE>. */
    static void setLoadedPlaylist(Playlist playlist) {
        // The field is static, so it is shared with every caller in the process and outlives this
        // service instance.
        loadedPlaylist = playlist;
    }
    
    /** Saves playlist to the file identified by <CODE>filename</CODE>. */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
               return;
            try {
                // On success the early return skips the error handling below. An IOException falls
                // through to it.
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast a message that the playlist has been saved.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
       // The status is also stored in the preferences so that readStatus() can read it.
       this.status = status;
       SharedPreferences prefs =
             getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
       if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
             // commit() writes synchronously on the calling thread, here the worker thread.
             editor.putString("STATUS", status.name());
             editor.commit();
          }
       }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read at this point, so callers must call setStatus before
        // broadcastError for the extra to be right.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist ID are added only when non-null, so receivers must allow either
        // one to be absent.
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Returns the currently loaded playlist. */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /** Returns true if the current playlist manager is expanding a playlist, otherwise false. */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the stored preference rather than the instance field, so they work
        // without a reference to the service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /** Returns true if the current playlist manager is loading or expanding a playlist, otherwise
        false. */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Returns true if the current playlist manager is saving or expanding a playlist, otherwise
        false. */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio477205_PlaylistManager() {
        // This names the worker thread, which handles queued intents one at a time in arrival
        // order.
        super("Audio477205_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through broadcastManager, so nothing may broadcast before onCreate
        // has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
    @Override
    public void onDestroy() {
        // Unless a playlist is being saved, cancel a playlist load that is still pending or
        // running.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
            && (playlistLoader.isReading() || playlistLoader.isWriting()))
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        // If there is a playlist being expanded, cancel expanding it.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the service's worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs on the worker thread. A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age defaults to one day. createLoadIntent always passes 0 to
                // disable the check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                             DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is reported as ERROR_LOADING without attempting a load.
                if (filename != null && !"".equals(filename)) {
                    // Cancellation is tested before the null check below. A cancelled load is
                    // therefore reported through BROADCAST_ERROR with CANCELLED_LOADING, not as
                    // PLAYLIST_NOT_LOADED.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // If the loading was cancelled, set the status to indicate this and
                    // broadcast an error.
                    if (cancelRequested || playlistLoader != null && playlistLoader.isCancelled()
                       || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                   if (playlist != null) {
                       // Broadcast a message that the playlist has been loaded.
                       Intent broadcastIntent = new Intent();
                       broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                       // loadedPlaylist is set before broadcasting, so receivers calling
                       // getLoadedPlaylist() already see the new playlist.
                       loadedPlaylist = playlist;
                       broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                       broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                       broadcastManager.sendBroadcast(broadcastIntent);
                   }
                }
                else {
                    // Broadcast a message that a playlist was not loaded.
                    Intent broadcastIntent 
                       = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING. This lets receivers
                    // tell why nothing was loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load, expansion or
                // setLoadedPlaylist call. With none, ERROR_EXPANDING is broadcast with no ID.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                   String playlistId = playlist.id;
                   String[] files = null;
                   String[] titles = null;
                   String[] descriptions = null;
                   String[] trackTypes = null;
                   boolean savePlaylist = false;
                   // All four resource IDs must be supplied and valid. A missing one defaults to
                   // 0, and getStringArray throws Resources.NotFoundException for an unknown ID.
                   int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                   int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                   int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                   int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                   String filename = intent.getStringExtra(EXTRA_FILENAME);
                   // A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
                   if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                      savePlaylist = true;
                   Playlist expandedPlaylist;
                   // cancelRequested is written by onStartCommand on the main thread, which is why
                   // it is volatile. Checking it here skips the resource reads once a cancel has
                   // arrived.
                   if (cancelRequested) {
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, playlist.id);
                      expandedPlaylist = null;
                      return;
                   }
                   else if (playlist != null) {
                      Resources resources = this.getResources();
                      if (resources != null) {
                         playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                         if (playlistExpander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            // The metadata is copied so that the expanded playlist keeps the
                            // source's description, language, category and cover image.
                            playlistExpander.description = playlist.description;
                            playlistExpander.language = playlist.language;
                            playlistExpander.category = playlist.category;
                            playlistExpander.image = playlist.image;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                  .build();
                         }
                         else
                            expandedPlaylist = null;
                      }
                      else 
                         expandedPlaylist = null;
                   }
                   else 
                      expandedPlaylist = null;
                   
                   // If the expansion was cancelled, set the status to indicate this, broadcast
                   // an error and return.
                   if (playlistExpander != null && playlistExpander.isCancelled()) {
                      // A cancel that arrives during addTracks or build wins over the result, so
                      // neither the EXPANDED broadcast nor the save follows.
                      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                      broadcastError(null, playlistId);
                      return;
                   }
                   
                   if (expandedPlaylist != null) {
                      setStatus(PlaylistStatus.EXPANDED);
                      // Pass the expanded playlist to the audio service.
                      AudioService.onPlaylistExpanded(expandedPlaylist);
                      if (expandedPlaylist != null) {
                          Intent broadcastIntent 
                                = new Intent();
                          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                          // As with loading, loadedPlaylist is replaced before broadcasting. The
                          // save below writes the expanded playlist.
                          loadedPlaylist = expandedPlaylist;
                          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                          broadcastManager.sendBroadcast(broadcastIntent);
                      }
                      if (savePlaylist)
                          savePlaylist(expandedPlaylist, filename);
                   } 
                   else {
                      setStatus(PlaylistStatus.ERROR_EXPANDING);
                      broadcastError(null, playlistId);
                   }                
                }
                else {
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
                   broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and handles a null playlist or filename itself.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued. A cancel therefore takes effect
     * while an earlier intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel loading or expanding the current playlist and stop the
        // playlist manager service when an action cancel intent is received:
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
           // Set a flag to this effect that the loader can use to check if a cancel was
           // requested.
           cancelRequested = true;
           // The loader and expander fields are volatile because the worker thread writes them and
           // this thread reads them.
           if (playlistLoader != null)
              playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
           if (playlistExpander != null)
               playlistExpander.cancel();
           // stopSelf() without a start ID stops the service even while intents are queued.
           // onDestroy then cancels any pending or running loader or expander.
           stopSelf();
        }
        // The super call queues every intent for onHandleIntent, including the cancel intent,
        // which does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
