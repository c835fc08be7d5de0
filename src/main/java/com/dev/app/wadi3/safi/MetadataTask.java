package com.dev.app.wadi3.safi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups. The parameter type is Object so that a task held as a
 * MetadataTask can be executed with the String or AssetFileDescriptor its subclass reads.
 */
abstract class MetadataTask extends AsyncTask<Object, Void, TrackInfo>
{
    /**
     * Hears the result of a lookup once, on the UI thread, unless the task was cancelled. The info
     * is null when nothing could be read.
     */
    interface Listener
    {
        void onTrackInfo(TrackInfo info);
    }

    final Listener listener;

    MetadataTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        listener.onTrackInfo(info);
    }

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
