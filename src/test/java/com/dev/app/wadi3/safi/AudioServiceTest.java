/*
 * Drives AudioService by calling onStartCommand with the action intents the screens send, then
 * reads its state back from its getters and from the local broadcasts it sends. setUp gives every
 * simulated MediaPlayer a 60000 ms length and no preparation delay, records each player the
 * service creates in creation order, registers a receiver for four broadcast actions, builds the
 * service and hands it the three-track screen playlist. After each command the main looper is
 * idled, so preparation callbacks and broadcasts are delivered before anything is asserted.
 * states() drains the recorded broadcasts, so each check sees only the transitions since the
 * previous check.
 */
package com.dev.app.wadi3.safi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven by the intents the screens send, read back through its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefix for extra keys; a full key is this plus a name, for example EXTRA + "TRACK_INDEX".
     */
    static final String EXTRA = "com.dev.app.wadi3.safi.extra.";

    /**
     * Every broadcast received, in arrival order, until states() or an explicit clear empties the
     * list.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * One shadow per MediaPlayer the service creates; index 0 is the first player and the last
     * element belongs to the track started most recently.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Every data source, whether asset, remote file or stream, gets the same info, so all
        // three tracks prepare without touching the network.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
        {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source)
            {
                // Duration 60000 ms and preparation delay 0, so preparation completes on the next
                // looper idle and "Preparing" is followed by "Playing" within one send().
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        // Lets tests reach the player behind each track, for example to check its state or data
        // source or to fire its completion listener.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener()
        {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow)
            {
                players.add(shadow);
            }
        });
        final IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.broadcast.STATE_CHANGED");
        filter.addAction("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED");
        filter.addAction("com.dev.app.wadi3.safi.broadcast.ERROR");
        // Local broadcast matching drops an intent whose categories the filter lacks, so the
        // default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
        // Only onCreate runs here; intents are later delivered by calling onStartCommand directly
        // in send().
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = screenPlaylist(app);
        // Set before any command so that PLAY finds tracks without loading a playlist file.
        service.setPlaylist(playlist);
    }

    /**
     * The first screen's tracks: 0 bundled asset, 1 remote file, 2 live stream.
     */
    static Playlist screenPlaylist(Context context)
    {
        // The asset path becomes the playlist's id and folder, as PlaylistTest checks.
        final Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(context);
        ex.assetPath = "Audio477200/playlist_907809_532887_477200";
        // The four arrays are parallel: entry i of each describes track i.
        return ex.fromResources(context, R.array.Audio477200_track_files, R.array.Audio477200_track_titles,
                R.array.Audio477200_track_descriptions, R.array.Audio477200_track_types).build();
    }

    private void send(String action, int index)
    {
        // Explicit intent for AudioService; every call reuses start id 1 and flags 0.
        final Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // Runs the work the command queued, such as preparation completing and broadcasts being
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The STATE extras of the STATE_CHANGED broadcasts so far, which are then forgotten.
     */
    private String states()
    {
        // Joins states with single spaces, so Preparing followed by Playing reads "Preparing
        // Playing"; text and position broadcasts are skipped but still dropped by the clear below.
        final StringBuilder states = new StringBuilder();
        for (Intent intent : broadcasts)
        {
            if (intent.getAction().endsWith("STATE_CHANGED"))
            {
                states.append(states.length() > 0 ? " " : "").append(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        broadcasts.clear();
        return states.toString();
    }

    @Test
    public void controlsPlayPauseResumeSeekNextPreviousAndStop()
    {
        // Track 0 is the bundled asset titled "Chime", so the service reports that it is not
        // streaming.
        send(service.getPlayAction(), 0);
        assertEquals("Preparing Playing", states());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals("Chime", service.getNowPlayingText());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        send(service.getPauseAction(), 0);
        assertEquals("Paused", states());
        send(service.getPlayAction(), 0);
        assertEquals("Playing", states());
        // Resuming after a pause reuses the existing player instead of creating a second one.
        assertEquals("the paused player resumes", 1, players.size());

        // A direct call rather than an intent; because states() has just emptied the list, the
        // position broadcast is the first one recorded.
        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, broadcasts.get(0).getIntExtra(EXTRA + "SEEK_POSITION", 0));
        assertEquals(1500, service.getCurrentPosition());
        broadcasts.clear();

        // Track 1 is remote, so a second player is created with its URL as data source and the
        // service reports streaming.
        send(service.getNextAction(), 0);
        assertEquals("Preparing Playing", states());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8089/audio/track.mp3"), players.get(1).getDataSource());

        send(service.getPreviousAction(), 0);
        assertEquals("Preparing Playing", states());
        assertEquals(0, playlist.getCurrentIndex());

        send(service.getStopAction(), 0);
        assertEquals("Stopped", states());
        assertFalse(service.isPrepared());
        // Once stopped, the service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
        assertSame("the playlist is kept", playlist, service.getPlaylist());
        // The playlist's own state field follows the service's playback state.
        assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode()
    {
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 0);
        // No idle is needed here: the index check expects the completion handler to move to the
        // next track directly.
        players.get(0).invokeCompletionListener();
        assertEquals("OFF moves on", 1, playlist.getCurrentIndex());
        send(service.getPlayAction(), 2);
        // The last player is the one playing track 2, which the send just started.
        players.get(players.size() - 1).invokeCompletionListener();
        assertTrue("OFF stops after the last track", service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        players.get(players.size() - 1).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ONE_TRACK plays it again", 2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Changed while track 2 is still playing; the next completion applies the new mode without
        // another command.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        players.get(players.size() - 1).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ALL_TRACKS wraps round", 0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playWithLoadIntentLoadsThePlaylistThenPlaysTheTrack() throws Exception
    {
        new Playlist.PlaylistLoader(playlist).write(app, "Audio477200_playlist.json");
        // With no playlist the service must obtain one through the load intent carried by the play
        // intent.
        service.setPlaylist(null);
        final Intent load = Audio477200_PlaylistManager.createLoadIntent(app, "Audio477200_playlist.json");
        final Intent play = new Intent("com.dev.app.wadi3.safi.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        // Wrapped as a PendingIntent for a service, so the service starts the manager with it
        // rather than loading the file itself.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("waits for its playlist", service.isStopped());
        // The service stays stopped and starts the load intent, which Robolectric records as the
        // next started service.
        final Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());

        // Handles the recorded intent as the manager would; once the looper is idle, the loaded
        // playlist has reached the service and the pending request for track 1 plays.
        Robolectric.buildIntentService(Audio477200_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Remote track", service.getNowPlayingText());
    }
}
