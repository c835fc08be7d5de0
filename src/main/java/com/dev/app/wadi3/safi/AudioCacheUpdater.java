package com.dev.app.wadi3.safi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the current one (SET_DOWNLOADED): KEY
 * becomes downloaded, with status DOWNLOADED and file PATH, in the map of AUDIO_CACHE_FILENAME,
 * which is then saved. It broadcasts SAVED or ERROR with the request's extras. It is started with
 * startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(IdGenerator.next(), AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.dev.app.wadi3.safi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.dev.app.wadi3.safi.extra.KEY");
        String result = "ERROR";
        try
        {
            // The registered map if there is one, else the file, else a new map.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheLoader.read(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.dev.app.wadi3.safi.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        }
        catch (IOException e)
        {
        }
        Intent broadcast = new Intent("com.dev.app.wadi3.safi.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
