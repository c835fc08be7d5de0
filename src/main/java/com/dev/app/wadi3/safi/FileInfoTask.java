package com.dev.app.wadi3.safi;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not bundled: a remote file (http or https URL), a file:// URI or
 * a local path. Executed with that string.
 */
class FileInfoTask extends MetadataTask
{
    FileInfoTask(MetadataTask.Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(Object... params)
    {
        String uri = (String) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (uri.startsWith("http://") || uri.startsWith("https://"))
            {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri);
            }
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // Missing or unreadable file, or an address the retriever cannot open.
            e.printStackTrace();
            return null;
        }
        finally
        {
            release(retriever);
        }
    }
}
