package com.dev.app.wadi3.safi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Saves the map registered under FILENAME (AudioCacheService.getCache) to the app's private
 * files, through a temporary file that replaces the old one, and broadcasts SAVED or ERROR with
 * FILENAME. It is started with startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(IdGenerator.next(), notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        try
        {
            if (map != null)
            {
                write(this, filename, map);
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
        }
        Intent broadcast = new Intent("com.dev.app.wadi3.safi.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes a map file in the format that AudioCacheLoader.read reads.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException
    {
        File temp = context.getFileStreamPath(filename + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(temp.getName(), MODE_PRIVATE)));
        try
        {
            Map<String, CacheItem> items = map.snapshot();
            out.writeInt(AudioCacheLoader.VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
        finally
        {
            out.close();
        }
        if (!temp.renameTo(context.getFileStreamPath(filename)))
            throw new IOException("unable to replace " + filename);
    }

    /**
     * The notification of the saver and the updater while they run in the foreground, on the
     * channel that AudioCacheService creates.
     */
    static Notification notification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
