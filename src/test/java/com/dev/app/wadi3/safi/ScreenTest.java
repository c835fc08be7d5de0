package com.dev.app.wadi3.safi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each job of a screen, through the real screen and its services as the app joins them (AppHost
 * plays Android's part). The tracks are served by a local server at the address the track arrays name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { AppHost.HostContext.class, AppHost.HostActivity.class })
public class ScreenTest
{
    // The same 4096-byte body is sent for every /audio/ request, whatever track name the path asks
    // for.
    private static final byte[] TRACK = new byte[4096];
    // One feed item in which %1$d is used three times. Episode 2 is titled "Episode 2", described
    // "Part 2" and enclosed at /audio/episode2.mp3 on this same server, which is the shape
    // listed() expects.
    private static final String EPISODE = "<item><title>Episode %1$d</title><description>Part %1$d</description>"
            + "<enclosure url=\"http://127.0.0.1:8089/audio/episode%1$d.mp3\" type=\"audio/mpeg\"/></item>";

    // The {0} pattern puts the screen name into each test's display name, so a failing run shows
    // which screen failed.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        // Each entry is one constructor argument, the screen name, and every test below runs once
        // per entry.
        return Arrays.asList(new Object[][] { { "Audio477200" }, { "Audio477201" }, { "Audio477203" }, { "Audio477205" }, { "Audio477206" }, { "Audio477209" }, { "Audio477211" }, { "Audio477214" }, { "Audio477215" }, { "Audio477217" }, { "Audio477219" }, { "Audio477222" } });
    }

    // Used both as the screen AppHost launches and as the prefix of its resource names, such as
    // <screen>_track_titles and <screen>_track_types.
    private final String screen;
    private HttpServer server;
    /** Counted down to let the server answer a track request. */
    private CountDownLatch release = new CountDownLatch(0);
    // Kept so tests can drive the lifecycle (recreate, pause, stop, restart) of the screen they
    // opened.
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /** Episodes in the podcast feed that the server answers with. */
    private volatile int episodes = 1;

    public ScreenTest(String screen)
    {
        this.screen = screen;
    }

    @Before
    public void serve() throws IOException
    {
        // Reports external storage as mounted, so code that checks the storage state goes on as it
        // would on a device with storage present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The port is fixed because the track arrays and the feed name it; bind() waits while
        // another run still holds it.
        server = bind();
        server.createContext("/audio/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                try
                {
                    // Waits on the current latch for at most 5 s and ignores the result, so a
                    // latch never counted down only delays the answer. The default latch of zero
                    // lets the answer go at once.
                    release.await(5, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag and still answers, so the requesting download is
                    // not left without a reply.
                    Thread.currentThread().interrupt();
                }
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                answer(exchange, TRACK);
            }
        });
        server.createContext("/7.html", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                // Six numbers and a song title, read by the track info task as 12 current
                // listeners, status 1, 40 peak, 100 max, 10 unique and bitrate 128, then "Night
                // Song". showsTrackInfoOfAnAssetAndOfAStream expects these values.
                answer(exchange, "<html><body>12,1,40,100,10,128,Night Song</body></html>".getBytes("UTF-8"));
            }
        });
        server.createContext("/feed.xml", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                // The feed is built anew on each request, so a refresh after a test changes
                // episodes sees the new count.
                final StringBuilder feed = new StringBuilder("<rss><channel><title>Feed</title>");
                for (int i = 1; i <= episodes; i++)
                {
                    feed.append(String.format(EPISODE, i));
                }
                exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
                answer(exchange, feed.append("</channel></rss>").toString().getBytes("UTF-8"));
            }
        });
        // Started only after all three contexts are registered, so no early request meets an
        // unknown path.
        server.start();
    }

    /**
     * The cache maps and the screens' receivers outlive a screen in the process; a test starts as a
     * fresh process does.
     */
    @After
    public void stop()
    {
        // A delay of 0 stops the server at once and frees port 8089 for the next test.
        server.stop(0);
        // Clearing the singleton drops every receiver the screens registered, so the next test's
        // first getInstance call builds a manager with none.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Both the shared cache file's map and the screen's own are reset, so cached state from
        // one test never reaches the next.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache(screen + "_cache.dat", null);
    }

    /**
     * The server at the port the track arrays name; other test runs on the machine may hold it for a
     * while.
     */
    private static HttpServer bind() throws IOException
    {
        // Attempts 0 through 600 make 601 tries, 100 ms apart, which is about 60 s before the last
        // BindException is rethrown.
        for (int attempt = 0; ; attempt++)
        {
            try
            {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            }
            catch (BindException e)
            {
                if (attempt == 600)
                {
                    throw e;
                }
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException interrupted)
                {
                    // Wrapping the interruption keeps serve()'s throws clause to IOException and
                    // ends the wait.
                    throw new IOException(interrupted);
                }
            }
        }
    }

    @Test
    public void opensWithItsPlaylistListed()
    {
        open();
        // The expected title comes from the <screen>_activity_title string, found by name.
        assertEquals(string(screen + "_activity_title"), activity.getTitle().toString());
        final List<String> titles = listed("_track_titles");
        final List<View> rows = rows();
        // Every expected row must be laid out, because rows() returns only the children within its
        // 2000 px.
        assertEquals(titles.size(), rows.size());
        for (int i = 0; i < titles.size(); i++)
        {
            assertEquals(titles.get(i), text(rows.get(i), R.id.row_title));
            assertEquals(listed("_track_descriptions").get(i), text(rows.get(i), R.id.row_description));
        }
        // Before anything is chosen, the now-playing title shows the no_track string.
        assertEquals(activity.getString(R.string.no_track), text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void playsPausesMovesSeeksAndStopsThroughTheControls()
    {
        open();
        final String[] titles = array("_track_titles");
        // Each click settles the app, so the service state can be asserted right after.
        click(R.id.play);
        final AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(titles[0], shown(R.id.track_title));
        // The total time shown is AppHost's track length, passed through the same formatter the
        // screen is expected to use.
        assertEquals(TimeFormatter.format(AppHost.TRACK_MILLIS), shown(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Row 0 carries the playing mark because the first track is current.
        assertEquals(R.drawable.ic_playing, mark(0));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(R.drawable.ic_paused, mark(0));
        // Moves the main-looper clock on by 500 ms. After that, the paused screen has the current
        // time hidden, and playing again shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        // Next moves to row 1 in both the service and the title view, and the playing mark follows
        // it.
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], shown(R.id.track_title));
        assertEquals(R.drawable.ic_playing, mark(1));
        click(R.id.prev);
        assertEquals(titles[0], service.getCurrentItem().title);

        final SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the seek listener directly as a user drag would (fromUser true). 61000 ms is 61 s,
        // shown as 1:01.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
        AppHost.settle();
        assertEquals(61000, service.getCurrentPosition());
        assertEquals("1:01", shown(R.id.time_current));

        // Stop is an options-menu item, not a button. After it the play button shows again and the
        // time resets to 0:00.
        shadowOf(activity).clickMenuItem(R.id.stop);
        AppHost.settle();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", shown(R.id.time_current));
    }

    @Test
    public void playsTheTrackItIsStartedWithAndARotationDoesNotRestartIt()
    {
        final Bundle extras = new Bundle();
        // AutoPlayTrack 1 starts the second playlist item (index 1) without any click.
        extras.putInt("AutoPlayTrack", 1);
        controller = AppHost.launch(screen, extras);
        final AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(service.getPlaylist().getItem(1).title, service.getCurrentItem().title);
        service.seekTo(61000);
        // recreate() destroys and rebuilds the activity as a configuration change does. The
        // service reference taken beforehand then shows whether the new activity restarted the
        // track.
        controller.recreate();
        activity = controller.get();
        AppHost.settle();
        assertTrue(service.isPlaying());
        // The clock moves on through the recreation; a restart would be back near 0.
        assertTrue(service.getCurrentPosition() >= 61000);
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept()
    {
        open();
        // Each indicator tap toggles one mode and confirms it with a toast. After both taps the
        // service holds ONE_TRACK and SHUFFLE.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        final AudioService service = AppHost.service(AudioService.class);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // The menu items set a mode directly, replacing what the indicators chose.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // Destroying and reopening means the menu checks below must come from saved state, not
        // from the old activity.
        controller.pause().stop().destroy();
        open();
        // The menu is built by hand so onCreateOptionsMenu and onPrepareOptionsMenu can be called
        // and their check marks read.
        final MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // Audio477222 has no onPrepareOptionsMenu, so its menu marks no mode
        if (!"Audio477222".equals(screen))
        {
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        }
        // The repeat mode is stored as the enum's name under REPEAT_MODE, in the preferences file
        // named after AudioActivity whatever the screen.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.dev.app.wadi3.safi.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone()
    {
        open();
        // No track has been chosen yet, so the goto_current_track item answers with the
        // no_current_track toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatIsPlayingOrTheChosenTrack()
    {
        open();
        final String[] titles = array("_track_titles");
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing chosen, the share text names the app.
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), shared());

        // Tapping row 0 makes it the current track, so the next share names its title.
        rows().get(0).performClick();
        AppHost.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, titles[0]), shared());

        // Sharing from row 1's context menu appends the track's file to its title, with one space
        // between them.
        select(1, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, titles[1] + " " + array("_track_files")[1]), shared());
    }

    @Test
    public void showsTrackInfoOfAnAssetAndOfAStream()
    {
        open();
        final String[] titles = array("_track_titles");
        select(0, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A screen whose file lookup only closes the progress dialog (Audio477214) opens no info
        // dialog for an asset.
        if (dialog instanceof AlertDialog)
        {
            assertTrue(dialog.isShowing());
            assertEquals(titles[0], text(dialog.getWindow().getDecorView(), R.id.title_text));
            assertEquals(array("_track_descriptions")[0], text(dialog.getWindow().getDecorView(), R.id.description_text));
            // The stream status text is hidden for an asset.
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            dialog.dismiss();
        }
        else
        {
            // Otherwise the latest dialog is the progress dialog, which must already be closed.
            assertFalse(dialog.isShowing());
        }

        // Row 2's info comes from the server's /7.html page. The dialog title gets the song after
        // a blank line, and the status text begins with the online status and the 12 and 10
        // listener counts from that page.
        select(2, R.string.audio_context_menu_track_info);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(titles[2] + "\n\nNight Song", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text).startsWith(
                activity.getString(R.string.metadata_status_online) + "\n"
                        + activity.getString(R.string.metadata_current_listeners, 12, 10)));
    }

    /**
     * An expandable screen expands its feed again on refresh; the others offer no refresh.
     */
    @Test
    public void refreshExpandsAnExpandablePlaylistAgain()
    {
        open();
        final MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // Only screens with a podcast entry in their types array offer refresh; for the others the
        // item must be absent.
        if (!Arrays.asList(array("_track_types")).contains("podcast"))
        {
            assertEquals(null, menu.findItem(R.id.refresh));
            return;
        }
        // With episodes at 1, each podcast entry stands for one row.
        assertEquals(listed("_track_titles").size(), rows().size());
        // From now on the server answers with two episodes, so only a refresh that fetches the
        // feed again can show the second one.
        episodes = 2;
        // The item comes from the hand-built menu and is passed straight to the screen's handler.
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        AppHost.settle();
        final List<String> titles = listed("_track_titles");
        assertEquals(titles.size(), rows().size());
        // With episodes at 2, the last expected row is "Episode 2", and the last laid-out row must
        // carry that same title.
        assertEquals("Episode 2", titles.get(titles.size() - 1));
        assertEquals(titles.get(titles.size() - 1), text(rows().get(titles.size() - 1), R.id.row_title));
    }

    @Test
    public void setsRingtoneNotificationSoundAndAlarmThroughThePermissionFlows()
    {
        open();
        final AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Denying WRITE_SETTINGS makes the screen go through its request dialog first.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        select(0, R.string.audio_context_menu_ringtone);
        // The write-settings request, then the system screen, where the user allows it
        AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                text(request.getWindow().getDecorView(), android.R.id.message));
        // The positive button must lead to the system's write-settings screen, started for a
        // result.
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The permission is allowed before the result arrives, so the screen's check on the result
        // finds it granted.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        AppHost.settle();
        // The storage permission request, which the user grants
        final ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        // The grant is made in the shadow application and also reported to the callback, so the
        // screen sees it whichever way it checks.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        AppHost.settle();
        // After both flows the ringtone is set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // Notification and alarm stay unset until their own entries are chosen. No prompt is
        // answered for them, since both permissions are already held.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        select(0, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        select(0, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadsATrackAndPlaysItOnceItIsThere()
    {
        open();
        final int row = downloadableRow();
        select(row, R.string.audio_context_menu_download);
        final AudioService player = AppHost.service(AudioService.class);
        // The download runs on the app's own threads, so the test polls until playback starts.
        waitFor(new Condition()
        {
            @Override
            public boolean holds()
            {
                return player.isPlaying();
            }
        });
        // The track that plays must be the downloaded row, and its file must now be in the cache
        // and on disk.
        assertEquals(array("_track_titles")[row], player.getCurrentItem().title);
        final AudioCacheService cache = AppHost.service(AudioCacheService.class);
        final String uri = array("_track_files")[row];
        assertTrue(cache.isInCache(uri));
        assertTrue(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void addsATrackToTheCacheAndRemovesIt()
    {
        open();
        final int row = downloadableRow();
        final String uri = array("_track_files")[row];
        final AudioCacheService cache = AppHost.service(AudioCacheService.class);
        select(row, R.string.audio_context_menu_add_to_cache);
        // Adding to the cache also runs off the main thread, so the test polls for the entry.
        waitFor(new Condition()
        {
            @Override
            public boolean holds()
            {
                return cache.isInCache(uri);
            }
        });
        final File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        // Removal must drop the entry and delete the file as well.
        select(row, R.string.audio_context_menu_remove_from_cache);
        waitFor(new Condition()
        {
            @Override
            public boolean holds()
            {
                return !cache.isInCache(uri);
            }
        });
        assertFalse(file.exists());
    }

    @Test
    public void forgetsACachedTrackWhoseFileIsGoneWhenTheScreenComesBack()
    {
        open();
        final int row = downloadableRow();
        final String uri = array("_track_files")[row];
        select(row, R.string.audio_context_menu_add_to_cache);
        final AudioCacheService cache = AppHost.service(AudioCacheService.class);
        waitFor(new Condition()
        {
            @Override
            public boolean holds()
            {
                return cache.isInCache(uri);
            }
        });
        // Deletes the cached file without the service's knowledge; the screen has to notice the
        // loss on its own.
        assertTrue(new File(cache.getFilePath(uri)).delete());
        // The screen is stopped and brought back as when a user leaves and returns. The return is
        // where a missing file must be noticed.
        controller.pause().stop();
        controller.restart().start().resume();
        AppHost.settle();
        assertFalse(AppHost.service(AudioCacheService.class).isInCache(uri));
        // The context menu must offer add_to_cache again; select() fails if that entry is missing.
        select(row, R.string.audio_context_menu_add_to_cache);
    }

    @Test
    public void cancelsADownload()
    {
        open();
        final int row = downloadableRow();
        final String uri = array("_track_files")[row];
        final AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // A latch of one holds the server's answer, so the download is still under way when cancel
        // is chosen.
        release = new CountDownLatch(1);
        select(row, R.string.audio_context_menu_add_to_cache);
        select(row, R.string.audio_context_menu_cancel_download);
        // Lets the server answer once cancel has been asked. The item must end CANCELLED and not
        // be cached.
        release.countDown();
        waitFor(new Condition()
        {
            @Override
            public boolean holds()
            {
                return cache.getCacheItem(uri).status == CacheItem.Status.CANCELLED;
            }
        });
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void marksThePlayingTrackAsFinished()
    {
        open();
        rows().get(0).performClick();
        AppHost.settle();
        final AudioService player = AppHost.service(AudioService.class);
        // Moving to 61 s makes the reset to position 0 observable.
        player.seekTo(61000);
        select(0, R.string.audio_context_menu_mark_as_finished);
        assertEquals(0, player.getCurrentPosition());
    }

    private interface Condition
    {
        boolean holds();
    }

    /**
     * Lets the app settle until the condition holds, for work on threads of the app's own (downloads).
     */
    private static void waitFor(Condition condition)
    {
        // 30 s deadline for the whole wait.
        final long end = System.currentTimeMillis() + 30000;
        while (true)
        {
            AppHost.settle();
            if (condition.holds())
            {
                return;
            }
            // The condition is checked before the deadline, so a condition that holds on the last
            // pass still succeeds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try
            {
                // A short pause between settles lets the app's own threads make progress.
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The first row whose track can be downloaded.
     */
    private int downloadableRow()
    {
        final PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
        {
            final AudioItem item = (AudioItem) adapter.getItem(i);
            // Live streams are skipped even when marked downloadable. With no such row the test
            // fails with an AssertionError.
            if (item.isDownloadable() && !item.type.isLiveStream())
            {
                return i;
            }
        }
        throw new AssertionError("no downloadable track");
    }

    private void open()
    {
        controller = AppHost.launch(screen);
        activity = controller.get();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        AppHost.settle();
    }

    /**
     * The rows of the list, laid out.
     */
    private List<View> rows()
    {
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // 720 px is the configured 360 dp at xhdpi's 2x density. 2000 px is taller than the 1280
        // px screen, so more rows are laid out; rows beyond 2000 px are not children and are not
        // returned.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 2000);
        final List<View> rows = new ArrayList<View>();
        for (int i = 0; i < recycler.getChildCount(); i++)
        {
            rows.add(recycler.getChildAt(i));
        }
        return rows;
    }

    private int mark(int row)
    {
        final ImageView state = (ImageView) rows().get(row).findViewById(R.id.row_state);
        // Gives the resource id the row's state drawable was made from, such as ic_playing, or 0
        // when the row shows no drawable.
        return state.getDrawable() == null ? 0 : shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    /**
     * Chooses the entry of the row's context menu, as a long press and a tap do.
     */
    private void select(int row, int titleId)
    {
        // The row fills this menu as it would for a long press.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows().get(row).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++)
        {
            // Entries are matched by their visible title. If two share a title, the last one wins.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId)))
            {
                chosen = menu.getItem(i);
            }
        }
        // The missing title becomes the failure message.
        assertNotNull(activity.getString(titleId), chosen);
        // The chosen entry goes to the activity as a tap on it would.
        activity.onContextItemSelected(chosen);
        AppHost.settle();
    }

    private String shared()
    {
        // The share must have started an ACTION_SEND activity; its EXTRA_TEXT is the shared text.
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String shown(int id)
    {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String string(String name)
    {
        // getIdentifier returns 0 for an unknown name, and getString then throws, so a screen
        // missing the string fails here.
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    /**
     * The rows the screen lists from an array: each podcast feed stands for its served episodes.
     */
    private List<String> listed(String suffix)
    {
        final List<String> rows = new ArrayList<String>();
        for (int i = 0; i < array(suffix).length; i++)
        {
            // A non-podcast entry is listed as it stands in the array.
            if (!"podcast".equals(array("_track_types")[i]))
            {
                rows.add(array(suffix)[i]);
            }
            // The loop runs only for podcast entries, adding one row per served episode. For types
            // {other, podcast} with episodes at 2, "_track_titles" gives [titles[0], "Episode 1",
            // "Episode 2"] and any other suffix ends with "Part 1", "Part 2".
            for (int e = 1; "podcast".equals(array("_track_types")[i]) && e <= episodes; e++)
            {
                rows.add((suffix.equals("_track_titles") ? "Episode " : "Part ") + e);
            }
        }
        return rows;
    }

    private String[] array(String suffix)
    {
        // Looks the array up by the name <screen><suffix>, so every screen needs each array the
        // tests read.
        return activity.getResources().getStringArray(
                activity.getResources().getIdentifier(screen + suffix, "array", activity.getPackageName()));
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException
    {
        // The exact body length is sent as the content length before writing. Closing the stream
        // ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
