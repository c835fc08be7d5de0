package com.dev.app.wadi3.safi;

/**
 * One entry of an audio cache map: whether the track's file is in the cache, where it is, and what
 * is happening to it now.
 */
public class CacheItem
{
    /**
     * Current activity of the item. The names are broadcast (STATUS_CHANGE) and saved, so they
     * must not change.
     */
    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The lasting "file is in the cache" flag; cleared when the file is gone. */
    public boolean downloaded;
    /** The cached file: a full path, or a name inside the cache folder; "" when there is none. */
    public String fileName = "";
    public Status status = Status.NONE;
    /** Playback progress kept for the track (0 = from the start). */
    int progress;

    /**
     * A new item: not downloaded, no file, status NONE.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
