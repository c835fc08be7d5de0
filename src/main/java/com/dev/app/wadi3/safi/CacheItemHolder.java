package com.dev.app.wadi3.safi;

/**
 * Setters of the cache items, looked up by key (the track's URL).
 */
public interface CacheItemHolder
{
    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    void setDownloaded(String key, boolean downloaded);
}
