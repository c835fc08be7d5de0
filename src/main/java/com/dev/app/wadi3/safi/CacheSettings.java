package com.dev.app.wadi3.safi;

import android.os.Environment;

/**
 * When the audio cache may be used. The app has no settings screen, so these follow the device.
 */
public final class CacheSettings
{
    /**
     * The cache folder (AudioCacheMap.getDirectory) is on external storage: it can be used while
     * that storage is mounted.
     */
    public static boolean isCacheEnabled()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether queued tracks are downloaded again when a screen syncs with the cache. There is no
     * setting for it, so it is always on.
     */
    public static boolean isAutoDownloadEnabled()
    {
        return true;
    }
}
