package com.dev.app.wadi3.safi;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its SHOUTCAST server's status page (/7.html on the
 * stream's host and port). Executed with the stream URL.
 */
class AudioInfoTask extends MetadataTask
{
    /**
     * A listener that also hears why a lookup failed: onError(url, code) comes first, with the URL
     * the task was executed with, then onTrackInfo(null).
     */
    interface ResultListener extends MetadataTask.Listener
    {
        void onError(String url, int code);
    }

    /** A page was read, but it is not a status page. */
    static final int ERROR_BAD_HTML = -1;
    /** No connection or no answer in time. */
    static final int ERROR_IO = -2;
    /** The server answered with an HTTP status other than 200. */
    static final int ERROR_NO_STATUS = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    /** A status page is short; a server that is not SHOUTCAST may send audio instead. */
    private static final int MAX_PAGE_BYTES = 8192;

    private String url;
    private int error;

    AudioInfoTask(MetadataTask.Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(Object... params)
    {
        url = (String) params[0];
        HttpURLConnection connection = null;
        try
        {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTCAST v1 servers give the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                error = ERROR_NO_STATUS;
                return null;
            }
            TrackInfo info = parseStatus(read(connection.getInputStream()));
            if (info == null)
            {
                error = ERROR_BAD_HTML;
            }
            return info;
        }
        catch (IOException e)
        {
            error = ERROR_IO;
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        if (info == null && listener instanceof ResultListener)
        {
            ((ResultListener) listener).onError(url, error);
        }
        super.onPostExecute(info);
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1)
            {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Parses the body of a status page, "current,status,peak,max,unique,bitrate,song title" (the
     * song title may hold commas), for example "12,1,40,100,10,128,Artist - Song".
     *
     * @return the status, or null when the page is not a status page.
     */
    private static TrackInfo parseStatus(String page)
    {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        try
        {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            info.stream = true;
            return info;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
