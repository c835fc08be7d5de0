package com.dev.app.wadi3.safi;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The items of one cache file, by key (the track's URL). It is used from the main thread, from the
 * screens' sync tasks and from the saver's and updater's worker threads, so every access locks it;
 * the listeners are called outside the lock.
 */
public class AudioCacheMap implements CacheItemHolder
{
    /**
     * Told when the map deletes a cached file itself.
     */
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean success);
    }

    /** Sentinel for "no map"; never the live map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isKnown(String key)
    {
        return key != null && items.containsKey(key);
    }

    /**
     * Known and marked downloaded; the caller checks the file itself.
     */
    public synchronized boolean isInCache(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    /**
     * A copy of the item, or an empty item when the key is unknown.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Creates the item when the key is new. The status listener hears of real changes only.
     */
    @Override
    public void setStatus(String key, CacheItem.Status status)
    {
        synchronized (this)
        {
            CacheItem item = obtain(key);
            if (item.status == status)
                return;
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    @Override
    public synchronized void setProgress(String key, int progress)
    {
        obtain(key).progress = progress;
    }

    @Override
    public synchronized void setDownloaded(String key, boolean downloaded)
    {
        obtain(key).downloaded = downloaded;
    }

    /**
     * An existing file of the item at another path is deleted, and the delete listener told.
     */
    public void setFilePath(String key, String path)
    {
        String oldPath;
        synchronized (this)
        {
            CacheItem item = obtain(key);
            oldPath = getFilePath(key);
            item.fileName = path != null ? path : "";
        }
        if (oldPath.length() > 0 && !oldPath.equals(getFilePath(key)) && new File(oldPath).exists())
        {
            boolean success = new File(oldPath).delete();
            DeleteListener listener = deleteListener;
            if (listener != null)
                listener.onDeleted(key, oldPath, success);
        }
    }

    /**
     * The full path of a key's file, or of a file name given directly (the screens pass
     * CacheItem.fileName); "" when there is none. A bare name is taken inside getDirectory().
     */
    public synchronized String getFilePath(String keyOrName)
    {
        if (keyOrName == null)
            return "";
        CacheItem item = items.get(keyOrName);
        String name = item != null ? item.fileName : keyOrName;
        if (name.length() == 0 || new File(name).isAbsolute())
            return name;
        return new File(getDirectory(), name).getPath();
    }

    /**
     * A path in the cache folder, the same for the same URL and apart for others: the URL's hash
     * before its last path segment.
     */
    public String createFilePath(String url)
    {
        String name = url;
        int end = name.indexOf('?');
        if (end >= 0)
            name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    /**
     * The app's own folder on external storage, which needs no permission from API 19.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dev.app.wadi3.safi/files/audio").getPath();
    }

    /**
     * Copies every item of other into this map; other's items win.
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> copies = other.snapshot();
        synchronized (this)
        {
            items.putAll(copies);
        }
    }

    /**
     * Copies of all items, for the saver.
     */
    synchronized Map<String, CacheItem> snapshot()
    {
        Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            copies.put(entry.getKey(), copy(entry.getValue()));
        return copies;
    }

    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item)
    {
        CacheItem result = CacheItem.empty();
        result.downloaded = item.downloaded;
        result.fileName = item.fileName;
        result.status = item.status;
        result.progress = item.progress;
        return result;
    }
}
