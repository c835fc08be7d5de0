/*
 * Runs an Android service that keeps the audio cache map for one current cache file, starts
 * downloads into it, and reports results to listeners through local broadcasts. Download requests
 * go to FileDownloader, and its broadcasts update three things: item status in the map, a set of
 * pending URLs, and a counter that holds the service in the foreground until the last download
 * ends, when unsaved changes are saved. Saves run in AudioCacheSaver and loads in
 * AudioCacheLoader. The saver gets only a file name, so maps are published in a static registry
 * keyed by file name, and load results are looked up there too; one in-flight name per kind blocks
 * duplicate requests. Results for downloads tied to another cache file are passed through
 * AudioCacheUpdater. A change stamp, set by status changes and finished loads and compared with
 * the stamp of the last successful save, decides whether a save is needed.
 */
package com.dev.app.wadi3.safi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheItemHolder
{
    /**
     * Registry of cache maps by cache file name, shared by every instance through the static
     * field. It is created lazily, so it stays null until the first putCache with a non-empty
     * name. ConcurrentHashMap accepts no null keys or values, so putCache removes the entry
     * instead of storing a null map, and getCache guards against the registry not existing yet.
     */
    private static Map<String, AudioCacheMap> caches = null;
    /**
     * Registers or unregisters a map under a cache file name. A non-null map replaces any earlier
     * entry, a null map removes it, and a null or empty name is ignored. For example,
     * putCache("a", m) followed by putCache("a", null) leaves no entry for "a".
     */
    public static void putCache(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0) return;
        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (caches != null)
        {
            if (cache != null)
                caches.put(filename, cache);
            else
                caches.remove(filename);
        }
    }
    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under that name. switchCache treats null as the signal to create and load a fresh
     * map.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename == null || filename.length() <= 0) return null;
        return caches != null ? caches.get(filename) : null;
    }
    /**
     * Cache file whose entries cacheMap holds; empty means no file is selected yet. It is assigned
     * only at the end of switchCache, and save and load commands that carry no name fall back to
     * it.
     */
    private String currentFileName = "";
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file AudioCacheSaver is writing, or empty when no save is running. startSaver
     * sets it and refuses another save of the same name while it is set. The saver receiver clears
     * it on SAVED, CANCELLED or ERROR for that name and ignores results for any other name.
     */
    private String savingFileName;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file AudioCacheLoader is reading for a normal load, or empty. loadCache sets it
     * and drops a repeat request for the same name, and loader results are matched against it.
     * Merge loads started by loadAndMerge leave it untouched.
     */
    private String loadingFileName;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of download requests keeping the service in the foreground. download increments it
     * before going foreground. It is decremented by each terminal event for a counted URL and by
     * each download call that does not leave its URL pending. At every decrement it is clamped to
     * zero, and reaching zero saves unsaved changes and drops the foreground notification.
     */
    private int activeDownloads;
    /**
     * URLs handed to the downloader whose final result has not arrived yet. The set is null rather
     * than empty: each removal site sets it back to null once it empties, and isPending returns
     * false for a null set.
     */
    private Set<String> pendingDownloads;
    /**
     * Cache file waiting to be loaded once the running save ends. The saver receiver starts that
     * load on any outcome of the save, and loadCache and the loader receiver clear it when that
     * file is loaded.
     */
    private String pendingFileName = "";

    /**
     * Receives FileDownloader broadcasts, each carrying the cache file name its download was
     * started under. An event is applied to the current map when that name is currentFileName or
     * when the current map already knows the URL, so items shared with another cache file still
     * update here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean isCurrentFile = (filename != null && filename.equals(currentFileName));
            // DOWNLOADING is tested with a plain if, so the if/else-if chain after it is still
            // evaluated but cannot match the same action.
            if ("com.dev.app.wadi3.safi.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                if (isCurrentFile || cacheMap.isKnown(fromUri))
                {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marking the URL pending here lets the later DOWNLOADED, CANCELLED or ERROR
                    // event for it pass the isPending check and release one count of
                    // activeDownloads.
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.dev.app.wadi3.safi.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || cacheMap.isKnown(fromUri))
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The autoplay flag and PendingIntent travel with the request built in
                        // download and come back on this broadcast. The PendingIntent is fired
                        // only when the flag is set and the intent is present; a cancelled
                        // PendingIntent is ignored.
                        boolean autoplay = intent.getBooleanExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }
                        // Whether this download counts toward activeDownloads is read before the
                        // URL is removed below, because isPending would return false afterwards.
                        // For the current file it counts even when the URL was never marked
                        // pending.
                        boolean isPending = (isCurrentFile || isPending(fromUri));
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Listeners get DOWNLOADED only after the map has been updated and the
                        // pending set trimmed, so a query made in response sees the new state.
                        broadcastDownloaded(fromUri, toPath);
                        if (isPending)
                        {
                            activeDownloads--;
                            // When the last counted download ends, unsaved changes are written
                            // through saveCurrent and the foreground notification is removed. For
                            // example, with two active downloads the first DOWNLOADED leaves the
                            // count at 1 and nothing is saved yet.
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started under a different cache file also has to be recorded in
                    // that file's stored map. The result is therefore passed to AudioCacheUpdater
                    // with the file name, URL key and saved path, but only when all three are
                    // non-empty. This runs whether or not the current map knows the URL, and the
                    // updater reports back through AudioCacheUpdaterReceiver.
                    if (!isCurrentFile)
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && filename.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            toPath != null && toPath.length() > 0)
                        {
                            Intent cacheUpdaterServiceIntent = new Intent("com.dev.app.wadi3.safi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All extras of the downloader broadcast, including the autoplay flag
                            // and PendingIntent, are copied first; the three puts after this
                            // override the file, key and path entries.
                            if (intent != null)
                                cacheUpdaterServiceIntent.putExtras(intent.getExtras());
                            cacheUpdaterServiceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            cacheUpdaterServiceIntent.putExtra("com.dev.app.wadi3.safi.extra.KEY", fromUri);
                            cacheUpdaterServiceIntent.putExtra("com.dev.app.wadi3.safi.extra.PATH",  toPath);
                            // On Android O and later, a service started through
                            // startForegroundService has to call startForeground soon after
                            // starting; on older versions it starts as a plain service.
                            ContextCompat.startForegroundService(AudioCacheService.this, cacheUpdaterServiceIntent);
                        }
                    }
                }
            }
            else if ("com.dev.app.wadi3.safi.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // PROGRESS only refreshes the shared notification; it changes no map state and no
                // counters.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                    (isCurrentFile || cacheMap.isKnown(fromUri)))
                {
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra("com.dev.app.wadi3.safi.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The notification text is the last path segment of toPath, split on '/' or,
                    // when there is none, on '\\'. For example, "/x/audio/song.mp3" gives
                    // "song.mp3", and a path with neither separator is shown whole. A null path
                    // leaves the text empty.
                    String fileName = "";
                    if (toPath != null)
                    {
                        fileName = toPath;
                        int separatorIndex = fileName.lastIndexOf('/');
                        if (separatorIndex < 0) separatorIndex = fileName.lastIndexOf('\\');
                        if (separatorIndex >= 0)
                            fileName = fileName.substring(separatorIndex+1);
                    }
                    // The builder is the single shared one from getNotificationBuilder, so this
                    // text also stays on later notifications built from it. Byte counts are
                    // narrowed to int for the bar; for example, 250 of 1000 bytes shows it a
                    // quarter full.
                    NotificationCompat.Builder notificationBuilder = getNotificationBuilder().setContentText(fileName).
                    setProgress((int)totalBytes, (int)progressBytes, false);
                    final Notification downloadingNotification = notificationBuilder.build();
                    // Uses the same notification id as startForeground in download, so this
                    // replaces the foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, downloadingNotification);
                }
            }
            else if ("com.dev.app.wadi3.safi.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // CANCELLED sets the item's status. If the download counts toward activeDownloads,
                // it also removes the URL from the pending set and releases one count, with the
                // same zero handling as DOWNLOADED.
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || cacheMap.isKnown(fromUri))
                    {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean isPending = (isCurrentFile || isPending(fromUri));
                        if (isPending)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.dev.app.wadi3.safi.FileDownloader.broadcast.ERROR".equals(action))
            {
                // ERROR is reported to listeners in one of two ways. With a message, it is an
                // ERROR broadcast carrying the message and the URL in EXTRA_FILE; without one, it
                // is broadcastError, whose EXTRA_FILE is empty. Pending and counter handling match
                // CANCELLED.
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || cacheMap.isKnown(fromUri))
                    {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            broadcastIntent.putExtra(EXTRA_FILE, fromUri);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            broadcastError();
                        }
                        boolean isPending = (isCurrentFile || isPending(fromUri));
                        if (isPending)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Relays a DOWNLOADING event to app listeners with the source URL and the target path.
     */
    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH,  toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * CacheItemHolder writes go to whichever map is current; once onDestroy has set cacheMap to
     * null they are dropped without effect.
     */
    @Override
    public final void setStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }
    @Override
    public final void setProgress(String key, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }
    @Override
    public final void setDownloaded(String key, boolean downloaded)
    {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, downloaded);
    }
    /**
     * Receives AudioCacheSaver results and uses only those for savingFileName. SAVED, CANCELLED
     * and ERROR all clear savingFileName and then start the load of pendingFileName if one is
     * waiting, so a waiting load runs whether or not the save succeeded.
     */
    public class AudioCacheSaverReceiver extends  BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dev.app.wadi3.safi.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra((EXTRA_FILENAME));
                if (filename != null && filename.equals(savingFileName))
                {
                    // Only a successful save moves lastSaveTime forward. After CANCELLED or ERROR,
                    // hasUnsavedChanges stays true, so the next saveCurrent tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Cleared before the waiting load starts, so a new save of the same file is
                    // accepted from here on.
                    savingFileName = "";
                    /// is there any pending cache to load?
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        /// load it
                        loadCache(pendingFileName);
                        /// no more pending (which is being loaded)
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.dev.app.wadi3.safi.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra((EXTRA_FILENAME));
                if (filename != null && filename.equals(savingFileName))
                {
                    // Listeners get CANCELLED with the cache file name, the same action used for a
                    // cancelled load.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    /// is there any pending cache to load?
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        /// load it
                        loadCache(pendingFileName);
                        /// no more pending (which is being loaded)
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.dev.app.wadi3.safi.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra((EXTRA_FILENAME));
                if (filename != null && filename.equals(savingFileName))
                {
                    // A save error is reported with broadcastError, so listeners get no file name
                    // with it.
                    broadcastError();
                    savingFileName = "";
                    /// is there any pending cache to load?
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        /// load it
                        loadCache(pendingFileName);
                        /// no more pending (which is being loaded)
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Millisecond wall-clock stamps. lastChangeTime is set on each map status change and on each
     * finished load or merge; lastSaveTime is set on each SAVED from the saver. Both start at 0,
     * so a new instance has nothing to save until something changes.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Starts a save of the current map under currentFileName only when it changed since the last
     * successful save. startSaver also returns without saving when currentFileName is empty or a
     * save of that file is already running.
     */
    private void saveCurrent()
    {
        if (hasUnsavedChanges())
        {
            long now = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }
    /**
     * Receives AudioCacheLoader results. Broadcasts flagged with EXTRA_MERGE_AND_DELETE answer
     * loadAndMerge and fold another file into the current map; all others complete a normal load
     * of currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dev.app.wadi3.safi.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0)
                {
                    /// a merge has just occurred?
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                    {
                        /// set up different map
                        if (filename.length() > 0 && !filename.equals(currentFileName))
                        {
                            // The loaded source map is looked up in the static registry by its
                            // file name. If none is registered, or the name is currentFileName,
                            // the event changes nothing.
                            AudioCacheMap altMap = getCache(filename);
                            if (altMap != null)
                            {
                                // This service's listeners are attached so that deletions and
                                // status changes in the map about to become current are reported
                                // like any other.
                                altMap.deleteListener = mapDeleteListener;
                                altMap.statusListener = statusListener;
                                // The current map's entries are merged into the loaded map, which
                                // then becomes cacheMap and is registered under currentFileName.
                                // For example, merging file B while A is current leaves A's
                                // registry entry pointing at the combined map.
                                if (altMap != cacheMap && cacheMap != null)
                                    altMap.merge(cacheMap);
                                cacheMap = altMap;
                                putCache(currentFileName, cacheMap);
                                /// the source file has been merged into altMap, delete it
                                File dbAltFile = getFileStreamPath(filename);
                                // The source file's data is now held under the current file, so
                                // its stored copy is deleted in the background; the callback
                                // ignores whether the deletion worked.
                                String dbAltPath = dbAltFile.getAbsolutePath();
                                if (dbAltFile.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.Callback()
                                    {
                                        @Override
                                        public void onComplete(boolean result)
                                        {
                                        }
                                    }).execute(dbAltPath);
                                }
                                /// store in sharedPrefs that this file doesn't exist anymore
                                markNotFound(AudioCacheService.this, filename);
                                // With the source map dropped from the registry, a later getCache
                                // for that name returns null, so switchCache would create and load
                                // a new map for it.
                                if (caches != null && filename.length() > 0 && caches != null)
                                    caches.remove(filename);
                                // Stamping a change makes hasUnsavedChanges true, so the next
                                // saveCurrent writes the merged map to the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else
                    {
                        // A normal load is applied only when its file is still the current one;
                        // results for any other name are not applied.
                        if (filename.equals(currentFileName))
                        {
                            // switchCache with merging folds any entries recorded while the load
                            // ran into the loaded map. If no map is registered, it calls
                            // loadCache, which returns at once because loadingFileName still
                            // equals this name. loadingFileName is cleared only after this call,
                            // which keeps that guard in effect.
                            switchCache(filename, true);
                            if (filename.equals(pendingFileName))
                                pendingFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.dev.app.wadi3.safi.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // A cancelled load is reported only when it matches the load in progress, which is
                // then marked finished.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.dev.app.wadi3.safi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // For a merge source, the missing file is recorded in preferences so loadAndMerge
                // will not ask for it again. For the normal load in progress, listeners get a
                // generic error.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.dev.app.wadi3.safi.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Loader errors are reported only for the normal load in progress. A failed merge
                // sends nothing and leaves no not-found mark, so loadAndMerge may request that
                // file again.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    /// in MERGE_AND_DELETE no error sent
                }
                else if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Records, in the private preferences file named after this class, that a cache file does not
     * exist. The key is "notfound_" plus the file name, and loadAndMerge reads the same key. apply
     * writes in the background; null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor e = sp.edit();
                if (e != null)
                {
                    e.putBoolean("notfound_" + fileName, true);
                    e.apply();
                }
            }
        }
    }
    /**
     * Starts AudioCacheSaver for a file; the intent carries only the file name, so the map is
     * first published in the static registry under that name. Nothing happens for an empty name, a
     * null map, or a name already being saved. savingFileName is set before the service starts, so
     * a second call made in the meantime is dropped.
     */
    private void startSaver(final String cacheFileName, AudioCacheMap cacheMap)
    {
        if (cacheFileName == null || cacheFileName.length() <= 0) return;
        if (cacheMap == null) return;
        if (cacheFileName.equals(savingFileName)) return;
        Intent audioCacheSaverServiceIntent = new Intent(this, AudioCacheSaver.class);
        putCache(cacheFileName, cacheMap);
        audioCacheSaverServiceIntent.putExtra(EXTRA_FILENAME, cacheFileName);
        savingFileName = cacheFileName;
        ContextCompat.startForegroundService(this, audioCacheSaverServiceIntent);
    }
    /**
     * Makes filename the current file. If the registry has no map for it, an empty map with this
     * service's listeners is registered, becomes current, and a load is requested; the previous
     * map is not merged in that case. Otherwise the registered map gets the listeners, optionally
     * receives the previous map's entries, and becomes current. currentFileName changes last in
     * both branches.
     */
    private void switchCache(final String filename, boolean saveCurrentToCacheMap)
    {
        AudioCacheMap altMap = getCache(filename);
        if (altMap == null)
        {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusListener;
            putCache(filename, cacheMap);
            loadCache(filename);
        }
        else
        {
            altMap.deleteListener = mapDeleteListener;
            altMap.statusListener = statusListener;
            // Merging is skipped when both references are the same map, for example when a load
            // finishes for a map that the first branch created and registered.
            if (saveCurrentToCacheMap && cacheMap != null && altMap != cacheMap)
                altMap.merge(cacheMap);
            cacheMap = altMap;
        }
        currentFileName = filename;
    }

    /**
     * Receives AudioCacheUpdater results for downloads recorded in a cache file other than the
     * current one. Each outcome releases the URL from the pending set and from the active count if
     * it is still pending. SAVED also fires autoplay and tells listeners the file is downloaded.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dev.app.wadi3.safi.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.dev.app.wadi3.safi.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.dev.app.wadi3.safi.extra.PATH");
                    // Autoplay is handled here as well, because the updater request carries all of
                    // the downloader's extras, including the flag and PendingIntent.
                    boolean autoplay = intent.getBooleanExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    {
                        // isPending returning true means pendingDownloads is non-null, so the set
                        // is used here without a further null check.
                        if (isPending(key))
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                            broadcastDownloaded(key, path);
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                        else
                        {
                            // A URL that is no longer pending, for example one already released
                            // when the downloader's DOWNLOADED arrived, still gets a DOWNLOADED
                            // broadcast.
                            broadcastDownloaded(key, path);
                        }
                    }
                }
            }
            else if ("com.dev.app.wadi3.safi.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.dev.app.wadi3.safi.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    {
                        // Cancellation from the updater only releases the pending URL and the
                        // counter; no broadcast is sent.
                        if (isPending(key))
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.dev.app.wadi3.safi.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.dev.app.wadi3.safi.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    {
                        // An updater error is handled like a cancellation: pending URL and counter
                        // are released and listeners get nothing.
                        if (isPending(key))
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Requires the change stamp to be strictly later, so a change and a save in the same
     * millisecond count as saved. With lastChangeTime 1500 and lastSaveTime 1200 this returns
     * true.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Set in onCreate. Every notification to listeners and every helper result handled here goes
     * through this in-process LocalBroadcastManager.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Called by the map when it deletes an item's file. Success sends DELETED with the key and
     * path; failure sends an ERROR for the key with a localized message that includes the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleted(String key, String path, boolean success)
        {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Map of the current cache file. The field initializer provides a map before onCreate runs;
     * onDestroy sets it to null, after which the queries below return their defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Each bind returns a new ServiceBinder holding this instance, so a bound client can call
     * public methods such as selectFile and download directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }
    /**
     * Sets up the notification channel, makes sure a usable current map exists, and registers the
     * four result receivers. Each receiver is registered only if its field is null, and the saver
     * and loader tracking names are reset when theirs are registered.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android O and later require a channel for notifications. The id "audio_cache" matches
        // the one used by getNotificationBuilder, and the channel is low importance, hidden on the
        // lock screen, with no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared EMPTY instance is replaced by a fresh map, so the status
        // listener is never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapDeleteListener);
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null)
        {
            // The filters list CATEGORY_DEFAULT, so helper broadcasts that carry that category
            // still match. Only broadcasts sent through the local manager in this process reach
            // these receivers.
            IntentFilter downloaderFilter = new IntentFilter("com.dev.app.wadi3.safi.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dev.app.wadi3.safi.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dev.app.wadi3.safi.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dev.app.wadi3.safi.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dev.app.wadi3.safi.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);

        }
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.dev.app.wadi3.safi.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dev.app.wadi3.safi.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dev.app.wadi3.safi.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.dev.app.wadi3.safi.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dev.app.wadi3.safi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dev.app.wadi3.safi.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dev.app.wadi3.safi.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.dev.app.wadi3.safi.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dev.app.wadi3.safi.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dev.app.wadi3.safi.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }
    /**
     * Unregisters the receivers first so no further helper results change state, then saves, then
     * detaches the listeners and drops the map. savingFileName is cleared before saveCurrent so
     * startSaver does not skip the final save as a duplicate. saveCurrent must run before cacheMap
     * becomes null, because startSaver returns on a null map.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Dispatches start commands by action. DOWNLOAD and DELETE call the same methods that bound
     * clients use. START_NOT_STICKY tells the system not to recreate the service after killing it
     * unless new start intents are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals(ACTION_START))
        {
            /// nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            // As with LOAD below, a missing name falls back to currentFileName; with no current
            // file either, the empty name reaches startSaver, which ignores it.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            /// by default (if filename isn't set) save the currently open cache
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // Without EXTRA_ONLY_IF_CHANGED the save is unconditional; with it, the save runs only
            // when hasUnsavedChanges is true.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            boolean doSaveCache = !onlyIfChanged || hasUnsavedChanges();
            if (doSaveCache)
                saveCache(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            // An empty name with no current file reaches loadCache unchanged, and loadCache
            // ignores it.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            loadCache(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
            /// nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            // Takes the request flags from the intent; the boolean result of download is not
            // reported back to the sender.
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.dev.app.wadi3.safi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY_INTENT");
            download(fromURI, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(fromURI);
        }
        return START_NOT_STICKY;
    }
    /**
     * Saves the current map under the given name, which need not be currentFileName.
     */
    private void saveCache(String cacheFileName)
    {
        startSaver(cacheFileName, cacheMap);
    }

    /**
     * Switches to another cache file, and selecting the current file does nothing. When no file
     * was selected before, entries already collected in the current map are merged into the new
     * file's map. Otherwise the current map is registered and saved under its old name first, and
     * the switch then happens without merging, so the old file's entries stay with the old file.
     * If cacheMap is null, the switch happens directly.
     */
    public final void selectFile(final String filename)
    {
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (filename.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    switchCache(filename, true);
                    return;
                }
                putCache(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            switchCache(filename, false);
        }
    }
    /**
     * These queries read the current map and return false, or an empty path for getFilePath, once
     * the map is gone.
     */
    public final boolean isKnown(String url)
    {
        return cacheMap != null ? cacheMap.isKnown(url) : false;
    }
    public final boolean isInCache(String url)
    {
        return cacheMap != null ? cacheMap.isInCache(url) : false;
    }
    public final String getFilePath(String url)
    {
        return cacheMap != null ? cacheMap.getFilePath(url) : "";
    }

    /**
     * False for a null set or a null URL; the set is null whenever nothing is pending.
     */
    final boolean isPending(String url)
    {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }
    /**
     * Creates the set on first use. ArraySet keeps one copy per URL, so adding a pending URL again
     * changes nothing.
     */
    private void addPending(String url)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(url);
    }
    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean downloadFile(String url)
    {
        return download(url, false, false, null);
    }
    /**
     * Requests a download for a URL; a URL already pending returns true with nothing changed.
     * Otherwise the service goes foreground and the count rises before any check. The
     * do/while(false) block is left at the first decisive case: cached file present, caching
     * disabled, or download started. The count is then released again unless the URL is now
     * pending. Trace on an idle service with a cached file: count 0 to 1, ALREADY_IN_CACHE
     * broadcast, URL not pending, count back to 0, saveCurrent, stopForeground, result true.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(url))
            return true;
        boolean result = false;
        // The first notification has empty text; PROGRESS broadcasts fill in the file name later.
        final String fileName = "";
        /// manage notification and keep the service alive (while download is running)
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder().setContentText(fileName);
        final Notification progressNotification = notificationBuilder.build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, progressNotification);
        do
        {
            if (cacheMap == null || url == null || url.length() <= 0)
                break;

            /// check if it is in cache
            if (!overwrite && cacheMap.isInCache(url))
            {
                // A cached entry counts only if its file still exists. Otherwise, and always when
                // overwrite is set, the code goes on to download again.
                String toPath = cacheMap.getFilePath(url);
                File fileToCheck = new File(toPath);
                if (fileToCheck.exists())
                {
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_ALREADY_IN_CACHE);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, url);
                    broadcastIntent.putExtra(EXTRA_TO_PATH,  toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    result = true;
                    break;
                }
            }
            // With caching turned off in CacheSettings, nothing is queued and the result is false;
            // the count is then released below.
            if (!CacheSettings.isCacheEnabled())
                break;
            cacheMap.setStatus(url, CacheItem.Status.QUEUED);
            // The return value of mkdirs is ignored; it is also false when the directory already
            // exists.
            File audioDir = new File(cacheMap.getDirectory());
            audioDir.mkdirs();
            // The target path is created and stored in the map before the request is built, and
            // the request reads it back from the map.
            String toPath = cacheMap.createFilePath(url);
            cacheMap.setFilePath(url, toPath);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            /// set from, to
            downloadIntent.putExtra(EXTRA_FROM_URI, url);
            downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(url));
            /// audio files only
            downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.ACCEPT_HEADER", "audio/*");
            /// set flags
            downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", autoplay);
            // The cache file name goes with the request, so the downloader's broadcasts can be
            // matched against currentFileName even if the user switches files before they arrive.
            downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,  currentFileName);
            downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY_INTENT", autoplayIntent);
            downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.OVERWRITE", false);
            ArrayList<String> unacceptables = new ArrayList<String>();
            unacceptables.add("text/html");
            downloadIntent.putStringArrayListExtra("com.dev.app.wadi3.safi.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
            startService(downloadIntent);
            // The URL is marked pending only after startService; being pending is what keeps the
            // count held after the block.
            addPending(url);
            result = true;
            break;
        } while (false);
        // Only a started download leaves the URL pending, so every other path undoes the increment
        // made above.
        if (!isPending(url))
        {
            activeDownloads--;
            if (activeDownloads <= 0)
            {
                activeDownloads = 0;
                saveCurrent();
                stopForeground(true);
            }
        }
        return result;
    }
    /**
     * Creates one builder on first use and returns the same instance afterwards. Callers change
     * its text, so each notification shows the last setContentText. setOnlyAlertOnce stops
     * repeated progress updates from alerting again, and setOngoing keeps the notification from
     * being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Asks the downloader to cancel a URL whose item is QUEUED or DOWNLOADING; any other status, a
     * null map or an empty URL does nothing. The status and counter change only when the
     * downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String url)
    {
        if (cacheMap == null || url == null || url.length() <= 0)
            return;
        CacheItem.Status status = cacheMap.getStatus(url);
        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING)
            return;
        Intent cancelDownloadIntent = new Intent("com.dev.app.wadi3.safi.FileDownloader.action.CANCEL", null /*dataUri*/, getApplicationContext(), FileDownloader.class);
        cancelDownloadIntent.putExtra(EXTRA_FROM_URI, url);
        cancelDownloadIntent.putExtra("com.dev.app.wadi3.safi.extra.TIMESTAMP", System.currentTimeMillis());
        cancelDownloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,  currentFileName);
        startService(cancelDownloadIntent);
    }
    /**
     * Removes the cached file for a URL. Returns false for a null map, an empty URL, caching
     * disabled, or a URL not in cache. Otherwise it returns true once the work is done or started,
     * even though the background delete may still fail. If the recorded path is empty, nothing
     * changes.
     */
    public final boolean deleteCached(final String url)
    {
        boolean result = false;
        do
        {
            if (cacheMap == null || url == null || url.length() <= 0)
                break;
            if (!CacheSettings.isCacheEnabled())
            {
                break;
            }
            if (!cacheMap.isInCache(url))
                break;
            final String oldPath = cacheMap.getFilePath(url);
            if (oldPath != null && oldPath.length() > 0)
            {
                // A file that is already gone is just marked not downloaded and READY, without a
                // DELETED broadcast.
                if (!(new File(oldPath)).exists())
                {
                    cacheMap.setDownloaded(url, false);
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                }
                else
                {
                    // Deletion runs as a FileDeleteTask. Its callback updates the map and
                    // broadcasts DELETED on success, or sends an ERROR for the URL with the path
                    // on failure; it uses cacheMap as it is when the task completes.
                    new FileDeleteTask(new FileDeleteTask.Callback()
                    {
                        @Override
                        public void onComplete(boolean result)
                        {
                            if (result)
                            {
                                cacheMap.setDownloaded(url, false);
                                cacheMap.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, oldPath);
                            }
                            else
                            {
                                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, oldPath));
                            }
                        }
                    }).execute(oldPath);
                }
            }
            result = true;
        } while (false);
        return result;
    }
    /**
     * An absent map yields CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String url)
    {
        return cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty();
    }
    /**
     * Actions accepted by onStartCommand; START and SET_ITEM do nothing beyond starting the
     * service.
     */
    public static final String ACTION_START = "com.dev.app.wadi3.safi.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.dev.app.wadi3.safi.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.dev.app.wadi3.safi.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.dev.app.wadi3.safi.AudioCache.action.SET_ITEM";

    /**
     * DOWNLOAD and DELETE are private, so only code in this class can name them for start intents.
     */
    private static final String ACTION_DOWNLOAD = "com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.dev.app.wadi3.safi.AudioCache.action.DELETE";
    /**
     * Broadcast actions sent to listeners through the local broadcast manager.
     */
    public static final String ACTION_DOWNLOADING = "com.dev.app.wadi3.safi.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DELETED = "com.dev.app.wadi3.safi.AudioCache.broadcast.DELETED";
    public static final String EXTRA_FROM_URI = "com.dev.app.wadi3.safi.extra.FROM_URI";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dev.app.wadi3.safi.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TO_PATH = "com.dev.app.wadi3.safi.extra.TO_PATH";
    public static final String ACTION_DOWNLOADED = "com.dev.app.wadi3.safi.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_ALREADY_IN_CACHE = "com.dev.app.wadi3.safi.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_LOADED = "com.dev.app.wadi3.safi.AudioCache.broadcast.LOADED";
    public static final String ACTION_CANCELLED = "com.dev.app.wadi3.safi.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.dev.app.wadi3.safi.AudioCache.broadcast.ERROR";
    public static final String ACTION_STATUS_CHANGE = "com.dev.app.wadi3.safi.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_ERROR_MESSAGE = "com.dev.app.wadi3.safi.extra.ERROR_MESSAGE";
    public static final String ACTION_SAVED = "com.dev.app.wadi3.safi.AudioCache.broadcast.SAVED";
    public static final String EXTRA_FILENAME = "com.dev.app.wadi3.safi.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.dev.app.wadi3.safi.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_STATUS = "com.dev.app.wadi3.safi.extra.STATUS";
    /**
     * Optional extra listener, notified after each status broadcast when set.
     */
    private StatusListener clientListener;
    /**
     * Attached to every map that becomes current. Each status change stamps lastChangeTime, which
     * marks unsaved work, then broadcasts STATUS_CHANGE with the status name and the key in
     * EXTRA_FILE, then forwards to clientListener.
     */
    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChangeFor(key, status);
            if (clientListener != null)
                clientListener.onStatusChanged(key, status);
        }
    };
    /**
     * Flag set on loader requests from loadAndMerge; loader broadcasts that carry it are handled
     * as merge results.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.dev.app.wadi3.safi.extra.MERGE_AND_DELETE";

    /**
     * Each broadcast helper adds CATEGORY_DEFAULT, so a listener's filter must list that category
     * to match.
     */
    final void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ACTION_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ACTION_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Generic error with an empty EXTRA_FILE, used when there is no message or no file name to
     * report.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    private void broadcastStatusChangeFor(String key, CacheItem.Status status)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Error tied to a URL or key, with a message for the user.
     */
    final void broadcastErrorFor(final String key, final String message)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Sent for cancelled saves and loads alike, with the cache file name.
     */
    final void broadcastCancelled(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastDownloaded(final String fromUri, final String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH,  toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    final void broadcastDeleted(final String fromUri, final String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ACTION_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH,  toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Starts AudioCacheLoader for a normal load; empty names and a repeat of the load in progress
     * are ignored. loadingFileName is set so the result can be matched. A matching pendingFileName
     * is cleared because that file is being loaded now.
     */
    final void loadCache(String cacheFileName)
    {
        if (cacheFileName == null || cacheFileName.length() <= 0) return;
        if (cacheFileName.equals(loadingFileName)) return;
        Intent audioCacheLoaderServiceIntent = new Intent(this, AudioCacheLoader.class);
        audioCacheLoaderServiceIntent.putExtra(EXTRA_FILENAME, cacheFileName);
        loadingFileName = cacheFileName;
        // Uses plain startService, unlike saves, which use startForegroundService.
        startService(audioCacheLoaderServiceIntent);
        if (cacheFileName.equals(pendingFileName))
            pendingFileName = "";
    }

    public static final String EXTRA_PROGRESS_BYTES = "com.dev.app.wadi3.safi.extra.PROGRESS_BYTES";

    public static final String EXTRA_FILE = "com.dev.app.wadi3.safi.extra.FILE";

    /**
     * Asks the loader to read another cache file, merge it into the current one, and delete the
     * source afterwards. Files marked not found and the current file are skipped. The request
     * leaves loadingFileName untouched, so it can run alongside a normal load; its result arrives
     * at the loader receiver with EXTRA_MERGE_AND_DELETE set.
     */
    public final void loadAndMerge(String sourceFileName)
    {
        if (sourceFileName.length() <= 0)
            return;
        boolean providedAlreadyNotFound = false;
        if (sourceFileName.length() > 0)
        {
            // Reads the flag written by markNotFound from the same preferences file.
            SharedPreferences sp = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (sp != null)
                providedAlreadyNotFound = sp.getBoolean("notfound_" + sourceFileName, false);
        }
        if (providedAlreadyNotFound || sourceFileName.equals(currentFileName))
        {
            /// same file
            /// or file already not found
            return;
        }
        /// else load and merge
        Intent audioCacheLoaderServiceIntent = new Intent(this, AudioCacheLoader.class);
        audioCacheLoaderServiceIntent.putExtra(AudioCacheService.EXTRA_FILENAME, sourceFileName);
        audioCacheLoaderServiceIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(audioCacheLoaderServiceIntent);
    }
}
