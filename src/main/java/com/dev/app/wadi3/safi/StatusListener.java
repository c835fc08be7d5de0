package com.dev.app.wadi3.safi;

/**
 * Told by an AudioCacheMap when the status of one of its items changes.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.Status status);
}
