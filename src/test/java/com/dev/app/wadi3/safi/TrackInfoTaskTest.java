/*
 * Runs AudioInfoTask, AssetInfoTask and FileInfoTask as AsyncTasks, with a listener that records
 * each callback as a string: "info" or "null" for a result, or "<code> <url>" for an error. A
 * local HTTP server on a free port serves the stream status page with a status code and body each
 * test sets. ShadowMediaMetadataRetriever supplies the tags for the asset and file tasks. The
 * tests check the parsed fields, the error codes and the null that follows each error, and that
 * cancelling before delivery suppresses the callback.
 */
package com.dev.app.wadi3.safi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info tasks: stream status from a status page served on 127.0.0.1, tags of an asset and
 * a file, and the listener contract (error then null, nothing after cancel).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
    private HttpServer server;
    private String url;
    /**
     * Volatile because the handler reads it on the server's thread while a test sets it.
     */
    private volatile int code = 200;
    private volatile String page;

    private final List<String> heard = new ArrayList<String>();
    private TrackInfo info;
    private final AudioInfoTask.ResultListener listener = new AudioInfoTask.ResultListener()
    {
        @Override
        public void onTrackInfo(TrackInfo result)
        {
            info = result;
            // Keeps the last result for field checks and records whether it was null.
            heard.add(result == null ? "null" : "info");
        }

        @Override
        public void onError(String errorUrl, int errorCode)
        {
            heard.add(errorCode + " " + errorUrl);
        }
    };

    @Before
    public void startServer() throws IOException
    {
        // Port 0 lets the system pick a free port, so runs never clash here.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(code, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // Only /7.html is served, yet the status is parsed from a stream URL on the same host, so
        // the task reads that page from the stream's host.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    /** Runs the task as an activity does and delivers its result on the main looper. */
    private List<String> run(MetadataTask task, Object[] params) throws Exception
    {
        task.execute(params);
        // Waits up to 30 s for the background work. The callback stays queued on the main looper
        // until it is idled.
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    @Test
    public void statusPageGivesStreamStatus() throws Exception
    {
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,10,128,Artist - Song, Live &amp; Loud</body></html>";
        assertEquals(Arrays.asList("info"), run(new AudioInfoTask(listener), new String[]{url}));
        assertTrue(info.isStream());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(10, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live & Loud", info.getSongTitle());
    }

    @Test
    public void failuresReportStreamUrlAndCodeThenNull() throws Exception
    {
        page = "<html><body><h1>Welcome, listener</h1></body></html>";
        // A page without the status line gives -1, a 404 gives -3 and an unreachable server gives
        // -2. Each error is followed by a null result.
        assertEquals(Arrays.asList("-1 " + url, "null"), run(new AudioInfoTask(listener), new String[]{url}));

        heard.clear();
        code = 404;
        assertEquals(Arrays.asList("-3 " + url, "null"), run(new AudioInfoTask(listener), new String[]{url}));

        heard.clear();
        server.stop(0);
        assertEquals(Arrays.asList("-2 " + url, "null"), run(new AudioInfoTask(listener), new String[]{url}));
    }

    @Test
    public void tagsAreReadFromAssetAndFile() throws Exception
    {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio477200/playlist_907809_532887_477200/chime.wav");
        // The shadow matches metadata by descriptor, offset and length, so these must be the
        // values the task hands to the retriever.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        assertEquals(Arrays.asList("info"), run(new AssetInfoTask(listener), new AssetFileDescriptor[]{asset}));
        assertFalse(info.isStream());
        assertEquals("Chime", info.title);
        assertEquals("Bells", info.artist);
        assertEquals("Tones", info.album);
        assertEquals("2020", info.year);

        // A file the retriever cannot read gives null; a file:// URI is read by its path.
        heard.clear();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/missing.mp3"),
                new IllegalArgumentException());
        assertEquals(Arrays.asList("null"),
                run(new FileInfoTask(listener), new String[]{"file:///sdcard/missing.mp3"}));
    }

    @Test
    public void cancelledTaskGivesNoCallback() throws Exception
    {
        page = "0,1,0,0,0,64,";
        MetadataTask task = new AudioInfoTask(listener);
        task.execute(new String[]{url});
        task.get(30, TimeUnit.SECONDS);
        // The background work is done, but its result is still queued on the main looper.
        // Cancelling now sets the cancelled flag before delivery, and the listener hears nothing.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
    }
}
