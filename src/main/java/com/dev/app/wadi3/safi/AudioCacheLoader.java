package com.dev.app.wadi3.safi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file (FILENAME) from the app's private files, registers the map with
 * AudioCacheService.putCache and then broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService
{
    /** Version of the map file format that read and AudioCacheSaver.write share. */
    static final int VERSION = 1;
    private static final String EXTRA_MERGE_AND_DELETE = "com.dev.app.wadi3.safi.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try
        {
            AudioCacheService.putCache(filename, read(this, filename));
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dev.app.wadi3.safi.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads a map file: the version, the item count, then for each item its key, file name,
     * downloaded flag, status name and progress. An unknown status reads as NONE, and DOWNLOADING
     * as QUEUED, since a download does not outlive the process that saved it.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try
        {
            if (in.readInt() != VERSION)
                throw new IOException("unknown format: " + filename);
            AudioCacheMap map = new AudioCacheMap(null);
            for (int count = in.readInt(); count > 0; count--)
            {
                String key = in.readUTF();
                map.setFilePath(key, in.readUTF());
                map.setDownloaded(key, in.readBoolean());
                map.setStatus(key, readStatus(in.readUTF()));
                map.setProgress(key, in.readInt());
            }
            return map;
        }
        finally
        {
            in.close();
        }
    }

    private static CacheItem.Status readStatus(String name)
    {
        try
        {
            CacheItem.Status status = CacheItem.Status.valueOf(name);
            return status == CacheItem.Status.DOWNLOADING ? CacheItem.Status.QUEUED : status;
        }
        catch (IllegalArgumentException e)
        {
            return CacheItem.Status.NONE;
        }
    }
}
