package com.dev.app.wadi3.safi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. Executed with the AssetFileDescriptor of the asset, which it
 * closes when done.
 */
class AssetInfoTask extends MetadataTask
{
    AssetInfoTask(MetadataTask.Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(Object... params)
    {
        AssetFileDescriptor asset = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // Not a media file the retriever can read.
            e.printStackTrace();
            return null;
        }
        finally
        {
            release(retriever);
            try
            {
                asset.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
