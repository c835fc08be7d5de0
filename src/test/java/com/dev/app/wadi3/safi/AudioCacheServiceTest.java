/*
 * Every test starts its own AudioCacheService, starts some work, then spins `while (condition &&
 * step())` until the condition holds or the shared 20 s deadline passes, and only then asserts.
 * step plays the host: FileDownloader intents go to one shared downloader, other IntentServices
 * run synchronously on the test thread, and all other intents are kept in others. The cache maps
 * are held statically by AudioCacheService, so setUp unregisters the main map before each test.
 * The server in setUp answers every path, and its reply depends only on the path's name.
 */
package com.dev.app.wadi3.safi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AudioCacheService with its downloader, loader, saver and updater, against tracks served on
 * 127.0.0.1: download with autoplay, refusals, cancel, delete, the map across a restart and the
 * one-time merge of a screen's old map.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Body of every track except the slow one; downloads are compared byte for byte with it.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3, but audio/mpeg all the same".getBytes();
    /**
     * Action that onStartCommand takes as a download request.
     */
    private static final String DOWNLOAD = "com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD";

    private HttpServer server;
    private Application app;
    /**
     * Absolute time after which step returns false, so a wait loop ends and the next assertion
     * fails instead of the test hanging.
     */
    private long deadline;
    /**
     * Controllers destroyed in tearDown; the restart test removes the first one to destroy it
     * early, so it is not destroyed twice.
     */
    private final List<ServiceController<? extends Service>> running = new ArrayList<ServiceController<? extends Service>>();
    /**
     * Created on the first intent for it and reused afterwards, so every download and cancel
     * reaches the same running instance, as on Android.
     */
    private FileDownloader downloader;
    /**
     * Incremented for each intent delivered to the downloader, so each onStartCommand gets a new
     * id.
     */
    private int startId;
    /** Started intents for services outside the cache (the autoplay request). */
    private final List<Intent> others = new ArrayList<Intent>();

    @Before
    public void setUp() throws IOException
    {
        app = RuntimeEnvironment.getApplication();
        // downloadFile refuses when storage is not mounted, as the refusal test shows by
        // unmounting it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Passing null unregisters the map, so no map loaded by an earlier test is seen.
        AudioCacheService.putCache("audio_cache.dat", null);
        deadline = System.currentTimeMillis() + 20000;
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                String path = exchange.getRequestURI().getPath();
                // Replies by path: /missing.mp3 gets 404, any .mp3 gets audio/mpeg and anything
                // else gets text/html, so /page.html gets 200 with text/html.
                boolean slow = path.equals("/slow.mp3");
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
                // The slow track declares 500 KiB, which the loop below writes in full; every
                // other path declares AUDIO's length.
                exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, slow ? 500 * 1024 : AUDIO.length);
                OutputStream out = exchange.getResponseBody();
                try
                {
                    // The slow track trickles out for up to 10 s, until the client goes away.
                    for (int i = 0; slow && i < 500; i++, out.flush())
                    {
                        out.write(new byte[1024]);
                        Thread.sleep(20);
                    }
                    // The slow body is already complete at this point, so it adds nothing more.
                    out.write(slow ? new byte[0] : AUDIO);
                    out.close();
                }
                catch (IOException | InterruptedException e)
                {
                    // A write fails once the client has closed the connection, for example after a
                    // cancel; closing the exchange ends the handler.
                    exchange.close();
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown()
    {
        for (ServiceController<? extends Service> controller : running)
            controller.destroy();
        // Stops at once, without waiting for slow transfers still in progress.
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService startCacheService()
    {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.add(controller);
        return controller.get();
    }

    /**
     * One turn of the host's part: runs the main looper and hands each intent that startService
     * recorded to its service, as Android would. False once the test's 20 s are up.
     */
    private boolean step() throws InterruptedException
    {
        // Gives the downloader's background network work time to progress between turns.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every intent that startService recorded since the last turn.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            Class<?> type;
            try
            {
                type = Class.forName(intent.getComponent().getClassName());
            }
            catch (ClassNotFoundException e)
            {
                // Falls through to the last branch, so the intent is kept in others.
                type = Intent.class;
            }
            if (type == FileDownloader.class)
            {
                if (downloader == null)
                {
                    ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
                    running.add(controller);
                    downloader = controller.get();
                }
                downloader.onStartCommand(intent, 0, ++startId);
            }
            else if (IntentService.class.isAssignableFrom(type))
            {
                // Each IntentService is built for its one intent, handles it synchronously here
                // and is destroyed.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            }
            else
            {
                others.add(intent);
            }
            // Lets broadcasts and messages from that service run before the next intent is
            // handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return System.currentTimeMillis() < deadline;
    }

    @Test
    public void downloadEndsDownloadedWithFileAndFiresAutoplay() throws Exception
    {
        AudioCacheService service = startCacheService();
        String url = url("/a.mp3");
        Intent play = new Intent("com.dev.app.wadi3.safi.audio.action.PLAY").setClassName(app, "com.dev.app.wadi3.safi.AudioService");
        Intent request = new Intent(DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", true)
                .putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY_INTENT", PendingIntent.getService(app, IdGenerator.next(), play, 0));
        // Delivered as Android would deliver it: the request carries the autoplay PendingIntent,
        // which is fired once the download is done.
        service.onStartCommand(request, 0, 1);
        while (service.getCacheItem(url).status != CacheItem.Status.DOWNLOADED && step());

        CacheItem item = service.getCacheItem(url);
        assertTrue(item.downloaded);
        File file = new File(service.getFilePath(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertFalse(new File(file.getPath() + ".part").exists());
        // The only service started outside the cache is AudioService, through the autoplay
        // PendingIntent.
        assertEquals(1, others.size());
        assertEquals("com.dev.app.wadi3.safi.audio.action.PLAY", others.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // A track already in the cache is not fetched again, and the service leaves the foreground.
        assertTrue(service.downloadFile(url));
        // Nothing was started, so no second download was queued.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unacceptableOrMissingTracksEndInErrorAndNoStorageRefuses() throws Exception
    {
        AudioCacheService service = startCacheService();
        String page = url("/page.html");
        String missing = url("/missing.mp3");
        // downloadFile accepts both requests; their failure shows only later, in the status.
        assertTrue(service.downloadFile(page));
        assertTrue(service.downloadFile(missing));
        while ((service.getCacheItem(page).status != CacheItem.Status.ERROR
                || service.getCacheItem(missing).status != CacheItem.Status.ERROR) && step());
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(missing).status);
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(new File(service.getFilePath(missing)).exists());

        // With storage removed, downloadFile returns false and starts nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.downloadFile(url("/a.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception
    {
        AudioCacheService service = startCacheService();
        String url = url("/slow.mp3");
        // The slow track is still transferring when the status reaches DOWNLOADING, so the cancel
        // below stops a transfer in progress.
        service.downloadFile(url);
        while (service.getCacheItem(url).status != CacheItem.Status.DOWNLOADING && step());
        service.cancelDownload(url);
        while (service.getCacheItem(url).status != CacheItem.Status.CANCELLED && step());

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
        String path = service.getFilePath(url);
        // Neither the finished file nor its .part file may remain after a cancel.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileAndItsCacheEntry() throws Exception
    {
        AudioCacheService service = startCacheService();
        String url = url("/a.mp3");
        service.downloadFile(url);
        while (service.getCacheItem(url).status != CacheItem.Status.DOWNLOADED && step());
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        // A second start id, as for a new start of the running service.
        service.onStartCommand(new Intent("com.dev.app.wadi3.safi.AudioCache.action.DELETE").putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 2);
        while (service.getCacheItem(url).status != CacheItem.Status.READY && step());
        assertFalse(file.exists());
        assertFalse(service.isInCache(url));
    }

    @Test
    public void downloadForALeftCacheFileIsMarkedInThatFile() throws Exception
    {
        AudioCacheService service = startCacheService();
        // The request is made while the screen's map is selected. The main map is selected again
        // before the download ends, yet the result must land in the map chosen at request time.
        service.selectFile("Audio477200_cache.dat");
        String url = url("/a.mp3");
        service.downloadFile(url);
        service.selectFile("audio_cache.dat");
        while (!AudioCacheService.getCache("Audio477200_cache.dat").isInCache(url) && step());

        // Reading the map back from its file shows that the entry was saved, not just held in
        // memory.
        assertTrue(AudioCacheLoader.read(app, "Audio477200_cache.dat").isInCache(url));
        // The main map, now selected, never learns of the download.
        assertFalse(service.isKnown(url));
        // Here getFilePath is given the entry's file name rather than the URL.
        assertTrue(new File(service.getFilePath(AudioCacheService.getCache("Audio477200_cache.dat").getItem(url).fileName)).exists());
    }

    @Test
    public void cacheMapSurvivesARestart() throws Exception
    {
        AudioCacheService service = startCacheService();
        service.selectFile("audio_cache.dat");
        String url = url("/a.mp3");
        service.downloadFile(url);
        // The map file exists only once the saver has written it; the restart below depends on it
        // being on disk.
        File mapFile = app.getFileStreamPath("audio_cache.dat");
        while (!mapFile.exists() && step());
        String path = service.getFilePath(url);
        // Destroyed as a process ending would destroy it, then unregistered below, so the new
        // service must read the map from disk.
        running.remove(0).destroy();
        // A new process: no map is registered any more.
        AudioCacheService.putCache("audio_cache.dat", null);

        AudioCacheService restarted = startCacheService();
        restarted.selectFile("audio_cache.dat");
        while (!restarted.isInCache(url) && step());
        assertTrue(restarted.isInCache(url));
        assertEquals(CacheItem.Status.DOWNLOADED, restarted.getCacheItem(url).status);
        assertEquals(path, restarted.getFilePath(url));
    }

    @Test
    public void oldScreenMapIsMergedOnceAndDeleted() throws Exception
    {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(url("/old.mp3"), CacheItem.Status.QUEUED);
        old.setStatus(url("/new.mp3"), CacheItem.Status.ERROR);
        // Written directly, as the screen's old map file.
        AudioCacheSaver.write(app, "Audio477200_cache.dat", old);
        File oldFile = app.getFileStreamPath("Audio477200_cache.dat");
        AudioCacheService service = startCacheService();
        service.selectFile("audio_cache.dat");
        // Set while the old map is still unread, so the merge must not overwrite it with the old
        // ERROR.
        service.setStatus(url("/new.mp3"), CacheItem.Status.READY);
        service.loadAndMerge("Audio477200_cache.dat");
        while ((oldFile.exists() || !service.isKnown(url("/old.mp3"))) && step());

        assertFalse(oldFile.exists());
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(url("/old.mp3")).status);
        // A status set while the old map loaded is kept.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url("/new.mp3")).status);
        // The old file is gone, so a second merge starts no loader.
        service.loadAndMerge("Audio477200_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
