/*
 * Runs the first screen's Audio477200_PlaylistManager by calling onHandleIntent directly on new
 * instances, and checks the outcome through its stored status and the local broadcasts it sends.
 * setUp registers a receiver for five broadcast actions and records each one as its short name,
 * followed by its STATUS extra when one is present, for example "PLAYLIST_NOT_LOADED NOT_FOUND".
 * The current playlist is set through static methods, so tests set or clear it before the step
 * that relies on it. Playlist files written by one step stay in the app's files directory for the
 * later steps of the same test.
 */
package com.dev.app.wadi3.safi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The first screen's playlist manager: its LOAD (of a file with and without a header), EXPAND (with
 * SAVE_AFTER_EXPANDING) and CANCEL, read back through the stored status and the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions and broadcasts are named under this screen-specific prefix, while extras use the
     * shorter EXTRA prefix.
     */
    private static final String PREFIX = "com.dev.app.wadi3.safi.Audio477200.PlaylistManager.";
    private static final String EXTRA = "com.dev.app.wadi3.safi.PlaylistManager.extra.";
    private static final String FILE = "Audio477200_playlist.json";

    /**
     * Short forms of the broadcasts sent while the current intent was handled.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips PREFIX plus "broadcast.", so the ERROR action with STATUS
                // CANCELLED_LOADING is recorded as "ERROR CANCELLED_LOADING".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * Hands the intent to a new manager as Android would, and returns the broadcasts it sent.
     */
    private List<String> handle(Audio477200_PlaylistManager manager, Intent intent)
    {
        // Cleared first so that the result holds only this intent's broadcasts; the same list is
        // returned, so callers read it before the next call.
        broadcasts.clear();
        manager.onHandleIntent(intent);
        // Local broadcasts are posted to the main looper, so they are only recorded once it has
        // been idled.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    private Audio477200_PlaylistManager manager()
    {
        // Only onCreate runs; intents are handed over later through handle().
        return Robolectric.buildIntentService(Audio477200_PlaylistManager.class).create().get();
    }

    @Test
    public void loadWithoutFileThenExpandAndSaveThenLoad()
    {
        final Intent load = Audio477200_PlaylistManager.createLoadIntent(app, FILE);
        // No file has been written yet, so the load reports NOT_FOUND and stores that status.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", handle(manager(), load).toString());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio477200_PlaylistManager.readStatus(app));

        final Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(app);
        ex.assetPath = "Audio477200/playlist_907809_532887_477200";
        // An empty playlist with only the asset path is made current; EXPAND fills it from the
        // four resource arrays named in the extras.
        Audio477200_PlaylistManager.setCurrentPlaylist(ex.build());
        final Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, Audio477200_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILENAME", FILE);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio477200_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio477200_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio477200_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio477200_track_types);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes the manager write the file after expanding, so a second
        // broadcast follows and the status becomes SAVED.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", handle(manager(), expand).toString());
        assertEquals(PlaylistStatus.SAVED, Audio477200_PlaylistManager.readStatus(app));
        assertEquals(3, Audio477200_PlaylistManager.getCurrentPlaylist().size());

        // Cleared so that the playlist checked below can only have come from the file.
        Audio477200_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_LOADED]", handle(manager(), load).toString());
        assertEquals(PlaylistStatus.FRESH, Audio477200_PlaylistManager.readStatus(app));
        assertEquals("Remote track", Audio477200_PlaylistManager.getCurrentPlaylist().getItem(1).title);
    }

    @Test
    public void aFileWithoutHeaderIsAnErrorAndNoLongerLoading() throws Exception
    {
        final OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        // JSON with a body but no header.
        out.write("{\"playlist\":{}}".getBytes("UTF-8"));
        out.close();
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]",
                handle(manager(), Audio477200_PlaylistManager.createLoadIntent(app, FILE)).toString());
        // A failed load must not leave the manager reported as busy.
        assertFalse(Audio477200_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void cancelStopsTheLoadAndTheExpand() throws Exception
    {
        // A valid file exists, so only the cancel can stop this load.
        new Playlist.PlaylistLoader(AudioServiceTest.screenPlaylist(app)).write(app, FILE);
        final Audio477200_PlaylistManager manager = manager();
        // The same instance then handles both the LOAD and the EXPAND, and each is reported as
        // cancelled.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio477200_PlaylistManager.class), 0, 1);
        assertEquals("[ERROR CANCELLED_LOADING]",
                handle(manager, Audio477200_PlaylistManager.createLoadIntent(app, FILE)).toString());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio477200_PlaylistManager.readStatus(app));

        // The EXPAND carries no extras; a current playlist is set so that cancellation, not a
        // missing playlist, decides the result.
        Audio477200_PlaylistManager.setCurrentPlaylist(AudioServiceTest.screenPlaylist(app));
        assertEquals("[ERROR CANCELLED_EXPANDING]",
                handle(manager, new Intent(PREFIX + "action.EXPAND", null, app, Audio477200_PlaylistManager.class)).toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio477200_PlaylistManager.readStatus(app));
    }
}
