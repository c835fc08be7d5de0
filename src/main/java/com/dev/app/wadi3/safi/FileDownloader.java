/*
 * Each start request becomes a Download that is added to a shared list and run on a single worker
 * thread, so downloads run one after another in arrival order. The list is guarded by its own lock
 * because onStartCommand changes it on the main thread while the worker removes finished entries.
 * A cancel only sets a flag. The worker checks that flag before connecting and before each buffer
 * read. When the list empties, the service stops itself with the latest start id, so a request
 * that arrived meanwhile keeps it alive.
 */
package com.dev.app.wadi3.safi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP one at a time, into a temporary file that replaces the target when it
 * is complete. Progress and results go out as local broadcasts that echo the request's
 * AUDIO_CACHE_FILENAME and FROM_URI. A CANCEL request is handled at once: it stops the queued or
 * running downloads of its URL that were requested at or before its TIMESTAMP.
 */
public class FileDownloader extends Service
{
    private static final String ACTION_CANCEL = "com.dev.app.wadi3.safi.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.dev.app.wadi3.safi.FileDownloader.broadcast.";
    private static final String EXTRA_TIMESTAMP = "com.dev.app.wadi3.safi.extra.TIMESTAMP";
    private static final String EXTRA_TOTAL_BYTES = "com.dev.app.wadi3.safi.extra.TOTAL_BYTES";
    /**
     * Minimum milliseconds between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * One request, queued or running.
     */
    private final class Download implements Runnable
    {
        final Intent request;
        final String fromUri;
        /**
         * A request without TIMESTAMP gets 0, so every cancel for its URL matches it.
         */
        final long timestamp;
        /**
         * Volatile because the main thread sets it under the list lock while the worker reads it
         * without that lock.
         */
        volatile boolean cancelled;

        Download(Intent request)
        {
            this.request = request;
            fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        }

        @Override
        public void run()
        {
            try
            {
                download(this);
            }
            finally
            {
                // Runs however download ends, so a finished or failed entry never stays in the
                // list and blocks the stop.
                synchronized (downloads)
                {
                    downloads.remove(this);
                    // Stops only if lastStartId is still the newest start id. Any request added
                    // later is also added under this lock, so an empty list means nothing is
                    // pending.
                    if (downloads.isEmpty())
                        stopSelf(lastStartId);
                }
            }
        }
    }

    private final List<Download> downloads = new ArrayList<Download>();
    private ExecutorService executor;
    private int lastStartId;

    @Override
    public void onCreate()
    {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        synchronized (downloads)
        {
            lastStartId = startId;
            if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // A cancel without TIMESTAMP uses Long.MAX_VALUE and so matches every queued or
                // running download of the URL.
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE);
                for (Download download : downloads)
                    if (download.fromUri != null && download.fromUri.equals(fromUri) && download.timestamp <= timestamp)
                        download.cancelled = true;
                // With nothing queued, the cancel's own start must stop the service, or it would
                // stay started.
                if (downloads.isEmpty())
                    stopSelf(startId);
            }
            else if (intent != null)
            {
                Download download = new Download(intent);
                downloads.add(download);
                // The single-thread executor keeps the order: a second request waits until the
                // first has finished or failed.
                executor.execute(download);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        synchronized (downloads)
        {
            for (Download download : downloads)
                download.cancelled = true;
        }
        // shutdown does not interrupt the running task; that task ends through the cancelled flags
        // set above.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private void download(Download download)
    {
        Intent request = download.request;
        String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // Cancelled while still queued: CANCELLED goes out without any connection being made.
        if (download.cancelled)
        {
            broadcast(request, new Intent(BROADCAST + "CANCELLED"));
            return;
        }
        File target = new File(toPath);
        // The partial file sits beside the target, e.g. /c/a.mp3.part for /c/a.mp3, so the target
        // only ever appears complete.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(download.fromUri).openConnection();
            String accept = request.getStringExtra("com.dev.app.wadi3.safi.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            // Any status but 200 is an error and goes out as an ERROR broadcast.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + download.fromUri);
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra("com.dev.app.wadi3.safi.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, trimmed and lowercased: "Audio/MPEG; charset=x"
            // becomes "audio/mpeg", so list entries must be lowercase.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException(type + " " + download.fromUri);
            // getContentLength gives -1 when the length is unknown; TOTAL_BYTES then carries -1.
            long total = connection.getContentLength();
            Intent downloading = new Intent(BROADCAST + "DOWNLOADING");
            downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
            broadcast(request, downloading);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            long done = 0;
            long lastProgress = 0;
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before every read, so a cancel takes effect within one
                // 8192-byte buffer or one blocking read.
                while (!download.cancelled && (count = in.read(buffer)) >= 0)
                {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends a PROGRESS
                    // broadcast; after that one goes out at most every 500 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL)
                    {
                        lastProgress = now;
                        Intent progress = new Intent(BROADCAST + "PROGRESS");
                        progress.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                        progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        broadcast(request, progress);
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            if (download.cancelled)
            {
                // A cancelled download loses its partial file and leaves any existing target as it
                // was.
                temp.delete();
                broadcast(request, new Intent(BROADCAST + "CANCELLED"));
            }
            else if (!temp.renameTo(target))
            {
                throw new IOException("rename " + temp + " to " + target);
            }
            else
            {
                Intent downloaded = new Intent(BROADCAST + "DOWNLOADED");
                // DOWNLOADED carries every extra of the request, so receivers get TO_PATH and the
                // other request data back.
                downloaded.putExtras(request);
                
                broadcast(request, downloaded);
            }
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure, a failed rename included, deletes the partial file and reports the
            // exception's toString as the message.
            temp.delete();
            Intent error = new Intent(BROADCAST + "ERROR");
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
            broadcast(request, error);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcast(Intent request, Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast echoes the request's cache file name and URL, so receivers can match it
        // to their cache entry.
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
