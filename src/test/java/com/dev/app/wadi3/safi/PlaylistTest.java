/*
 * Tests the Playlist model together with its nested expander and loader, without involving the
 * service. screenTracks builds the three screen tracks from the resource arrays in the same way
 * AudioServiceTest does, and the play-order test changes repeat and shuffle modes on a single
 * playlist step by step, so each assertion depends on the index the previous step left. The loader
 * test writes and reads JSON files in the app's private storage. The feed test starts a local
 * HttpServer on a free port, serving the RSS text and a feed that answers 404, and the @After
 * method stops it.
 */
package com.dev.app.wadi3.safi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Playlist model: play order, the playlist file, and building from the track arrays and from a
 * podcast feed served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Asset folder of the screen's tracks; it becomes the playlist's id and folder.
     */
    private static final String FOLDER = "Audio477200/playlist_907809_532887_477200";
    /**
     * Three items, of which the middle one has no enclosure; the feed expands to the two episodes
     * only, as the size check in the feed test shows.
     */
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
            + "<title>Show</title><image><title>Logo</title><url>http://127.0.0.1/logo.png</url></image>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Notes only</title></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void stopServer()
    {
        // Only the feed test starts a server; stop(0) closes it without waiting for open
        // exchanges.
        if (server != null)
        {
            server.stop(0);
        }
    }

    private Playlist screenTracks()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.assetPath = FOLDER;
        return expander.fromResources(context, R.array.Audio477200_track_files, R.array.Audio477200_track_titles,
                R.array.Audio477200_track_descriptions, R.array.Audio477200_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffleModes()
    {
        Playlist playlist = screenTracks();
        // On a new playlist the first next lands on track 0 and reports success.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // The fourth next is refused with repeat OFF, and the index stays on the last track.
        assertFalse("OFF stops at the end", playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // An automatic advance repeats the current track under ONE_TRACK, while a manual one still
        // moves on.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps in both directions: next from 2 gives 0, and previous from 0 gives 2.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        // Index 7 is outside the three tracks and is ignored.
        playlist.setCurrentIndex(7);
        assertEquals(2, playlist.getCurrentIndex());

        // Shuffled: the current track comes first, then every other track once.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Seeded with track 2, the current track when the playlist was shuffled; two more steps
        // must add the other two tracks.
        Set<Integer> played = new HashSet<Integer>();
        played.add(2);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        played.add(playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        played.add(playlist.getCurrentIndex());
        // The third step is refused under OFF, and the set of 3 shows that no track came twice.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, played.size());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Wrapping round reaches the first entry of the shuffled order, which is the track that
        // was current when shuffling.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void fromResourcesBuildsTheScreenTracks() throws IOException
    {
        // isExpandable is false for the screen's own arrays.
        assertFalse(Playlist.isExpandable(context, R.array.Audio477200_track_types, R.array.Audio477200_track_files));
        Playlist playlist = screenTracks();
        assertEquals(FOLDER, playlist.id);
        assertEquals(3, playlist.size());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
        AudioItem asset = playlist.getItem(0);
        AudioItem remote = playlist.getItem(1);
        AudioItem stream = playlist.getItem(2);
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isDownloadable());
        // Throws, and fails the test, if no asset is found at the folder joined to the item's uri.
        context.getAssets().openFd(playlist.folder + "/" + asset.uri).close();
        assertTrue(remote.isRemote() && remote.isDownloadable() && !remote.type.isLiveStream());
        assertTrue(stream.isRemote() && !stream.isDownloadable() && stream.type.isLiveStream());
        // An index past the end gives null rather than an exception.
        assertNull(playlist.getItem(3));

        Parcel parcel = Parcel.obtain();
        stream.writeToParcel(parcel, 0);
        // Rewinds so that the read starts where writeToParcel began.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameAs(stream) && copy.description.equals(stream.description));

        Playlist again = screenTracks();
        // Two separate builds from the same arrays count as equal under both comparisons, and null
        // matches neither.
        assertTrue(playlist.matches(again) && playlist.sameAs(again));
        assertFalse(playlist.matches(null) || playlist.sameAs(null));
        assertEquals(2, again.indexOf(stream));
        assertEquals(1, again.indexOfUri(remote.uri));
        assertEquals(-1, again.indexOf(AudioItem.empty()));
    }

    @Test
    public void loaderRoundTripAndStaleMissingBadAndCancelledFiles() throws IOException
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.assetPath = FOLDER;
        expander.fromResources(context, R.array.Audio477200_track_files, R.array.Audio477200_track_titles,
                R.array.Audio477200_track_descriptions, R.array.Audio477200_track_types);
        expander.author = "Someone";
        expander.ownerClassName = "com.dev.app.wadi3.safi.Audio477200";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        Playlist saved = expander.build();
        // Taken before the write, so the stored timestamp must fall between this and the moment
        // after the write.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).write(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open reads only the header; read then parses the playlist body.
        loader.open(context, "round.json");
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // The round trip keeps folder, author, owner class name, expand policy and item
        // descriptions.
        Playlist loaded = loader.read(context);
        assertTrue(loaded.sameAs(saved));
        assertEquals(FOLDER, loaded.folder);
        assertEquals("Someone", loaded.author);
        assertEquals(saved.ownerClassName, loaded.ownerClassName);
        assertEquals(Playlist.ExpandPolicy.AUTOMATIC, loaded.expandPolicy);
        assertEquals(saved.getItem(1).description, loaded.getItem(1).description);

        try
        {
            // A missing file makes open throw FileNotFoundException instead of marking the loader
            // as failed.
            new Playlist.PlaylistLoader().open(context, "missing.json");
            fail();
        }
        catch (FileNotFoundException expected)
        {
        }

        // The header is read on its own: an old file gives its timestamp before the body is read.
        writeFile("stale.json", "{\"header\":{\"timestamp\":1000},\"playlist\":{\"items\":[{\"uri\" 1}]}}");
        // The item in the body is not valid JSON, so open succeeds and read throws an IOException.
        loader = new Playlist.PlaylistLoader();
        loader.open(context, "stale.json");
        assertEquals(1000, loader.timestamp);
        try
        {
            loader.read(context);
            fail();
        }
        catch (IOException expected)
        {
        }

        // Without a header, open does not throw but leaves the loader marked as failed.
        writeFile("bad.json", "{\"playlist\":{}}");
        loader = new Playlist.PlaylistLoader();
        loader.open(context, "bad.json");
        assertTrue(loader.hasFailed());

        loader = new Playlist.PlaylistLoader();
        loader.open(context, "round.json");
        // Cancelling after open makes read throw InterruptedIOException and leaves the loader
        // reporting cancelled.
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        try
        {
            loader.read(context);
            fail();
        }
        catch (InterruptedIOException expected)
        {
            assertTrue(loader.isCancelled());
        }
        loader = new Playlist.PlaylistLoader(saved);
        // A cancelled write throws before any file exists.
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        try
        {
            loader.write(context, "cancelled.json");
            fail();
        }
        catch (InterruptedIOException expected)
        {
            assertFalse(context.getFileStreamPath("cancelled.json").exists());
        }
    }

    @Test
    public void addTracksExpandsFeedsAndStopsWhenCancelled() throws IOException
    {
        final AtomicInteger secondFeedRequests = new AtomicInteger();
        // One-element holder so that the handler created earlier can reach the expander assigned
        // later; when set, the first feed request cancels it and still returns the feed.
        final Playlist.PlaylistExpander[] cancelling = new Playlist.PlaylistExpander[1];
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                if (cancelling[0] != null)
                {
                    cancelling[0].cancel();
                }
                byte[] body = RSS.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        // Counts its requests and answers 404 with no body, given as length -1.
        server.createContext("/second.xml", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                secondFeedRequests.incrementAndGet();
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(FOLDER, "Podcast");
        // An expander is pending until its tracks are built, and afterwards none of pending,
        // running or cancelled.
        assertTrue(expander.isPending());
        // The feed track becomes its two episodes and the asset stays one track, giving 3 items.
        Playlist playlist = expander.addTracks(new String[] {base + "/feed.xml", "chime.wav"},
                new String[] {"Show podcast", "Chime"}, new String[] {"", ""}, new String[] {"podcast", "asset"}).build();
        assertFalse(expander.isPending() || expander.isRunning() || expander.isCancelled());
        assertEquals(3, playlist.size());
        assertEquals("Episode 1", playlist.getItem(0).title);
        assertEquals("First", playlist.getItem(0).description);
        assertEquals("http://127.0.0.1/e2.mp3", playlist.getUri(1));
        // An episode takes its album from the feed track's title, not from the channel's title.
        assertEquals("Show podcast", playlist.getItem(1).album);
        assertTrue(playlist.getItem(1).isDownloadable());
        assertTrue(playlist.getItem(2).isAsset());
        assertEquals(FOLDER, playlist.folder);

        // A feed that cannot be fetched fails the expansion.
        assertNull(new Playlist.PlaylistExpander(FOLDER, "Podcast").addTracks(new String[] {base + "/second.xml"},
                new String[] {"Gone"}, new String[] {""}, new String[] {"podcast"}).build());
        assertEquals(1, secondFeedRequests.getAndSet(0));

        // Cancelled while the first feed is fetched: nothing more is read or fetched.
        cancelling[0] = new Playlist.PlaylistExpander(FOLDER, "Podcast");
        // The cancel happens during the first fetch, so build returns an empty playlist and the
        // second feed is never requested.
        playlist = cancelling[0].addTracks(new String[] {base + "/feed.xml", base + "/second.xml"},
                new String[] {"Show", "Gone"}, new String[] {"", ""}, new String[] {"podcast", "podcast"}).build();
        assertTrue(cancelling[0].isCancelled());
        assertEquals(0, playlist.size());
        assertEquals(0, secondFeedRequests.get());
    }

    private void writeFile(String name, String text) throws IOException
    {
        // Writes raw text into the app's private files, where the loader opens it by name.
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
