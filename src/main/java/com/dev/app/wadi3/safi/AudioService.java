package com.dev.app.wadi3.safi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer. The screens bind it to read its state and start it
 * with the play, pause, stop, next and previous intents; every change goes out as a local
 * broadcast. The playlist is kept after playback stops, so the screens can still match it.
 */
public class AudioService extends Service
{
    /**
     * Playback states; sent by name in the STATE_CHANGED broadcast.
     */
    public static enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.dev.app.wadi3.safi.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dev.app.wadi3.safi.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dev.app.wadi3.safi.audio.action.STOP";
    private static final String ACTION_NEXT = "com.dev.app.wadi3.safi.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.dev.app.wadi3.safi.audio.action.PREVIOUS";
    private static final String EXTRA_PREFIX = "com.dev.app.wadi3.safi.extra.";
    private static final String BROADCAST_PREFIX = "com.dev.app.wadi3.safi.broadcast.";
    /**
     * Errors of one request that are retried before playback stops; the screens reset the count
     * with retryCount = 0 on every new request.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * The running service, reached by the playlist managers' static calls from their worker
     * threads.
     */
    private static volatile AudioService instance;

    /**
     * Number of errors retried for the current request.
     */
    public int retryCount;

    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    private volatile MediaPlayer player;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Whether a play request waiting for its playlist may start once the playlist arrives.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            final Playlist current = playlist;
            // A list with no current track yet (-1) starts at its first one.
            final int index = Math.max(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0), 0);
            final String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            final PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // A download-then-play request for a playlist the service does not hold loads it first;
            // onPlaylistLoaded starts the track when it arrives.
            if (id != null && load != null && (current == null || !id.equals(current.id)))
            {
                pendingPlaylistId = id;
                pendingIndex = index;
                autoPlay = true;
                try
                {
                    load.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    pendingPlaylistId = null;
                }
            }
            else if (state == PlaybackState.Paused && current != null && current.getCurrentIndex() == index)
            {
                player.start();
                setState(PlaybackState.Playing);
            }
            else
            {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            if (state == PlaybackState.Playing)
            {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && playlist != null)
        {
            if (ACTION_NEXT.equals(action))
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            else
            {
                playlist.previous();
            }
            // A stopped service only moves the selection, as the screens do for a list it does not
            // play.
            if (state == PlaybackState.Stopped)
            {
                broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            }
            else
            {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist managers on their worker thread for every playlist they load. Only a
     * play request waiting for this playlist takes it.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        final AudioService service = instance;
        if (service != null && loaded != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (service.autoPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId))
                    {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist managers with the expanded playlist. The screens hand it over
     * themselves, so nothing is done here.
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
    }

    /**
     * Starts the track at the index of the playlist from the beginning. It becomes the current
     * item before Preparing is sent, so the screens read its text.
     */
    private void play(int index)
    {
        final Playlist list = playlist;
        final AudioItem item = list != null ? list.getItem(index) : null;
        releasePlayer();
        if (item == null)
        {
            setState(PlaybackState.Stopped);
            return;
        }
        list.setCurrentIndex(index);
        currentItem = item;
        streaming = item.isRemote();
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer p)
            {
                p.start();
                setState(PlaybackState.Playing);
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer p)
            {
                onTrackCompleted();
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra)
            {
                onPlaybackError(getString(R.string.unable_to_play_track, item.title));
                return true;
            }
        });
        try
        {
            if (item.isAsset())
            {
                // Assets inside the playlist folder are opened by the joined path; openFd works only
                // for assets stored uncompressed.
                final String folder = list.folder;
                final AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else
            {
                mp.setDataSource(item.uri);
            }
            mp.prepareAsync();
        }
        catch (IOException e)
        {
            onPlaybackError(getString(R.string.unable_to_play_track, item.title));
        }
    }

    /**
     * The playlist moves on by its repeat mode: ONE_TRACK plays the track again, ALL_TRACKS wraps
     * at the end and OFF stops there.
     */
    private void onTrackCompleted()
    {
        final Playlist list = playlist;
        if (list != null && list.getCurrentIndex() != -1 && list.next(Playlist.AdvanceReason.AUTOMATIC))
        {
            play(list.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    /**
     * A failing track is tried again up to MAX_RETRIES times for one request; then playback stops
     * and the message goes out.
     */
    private void onPlaybackError(String message)
    {
        if (retryCount < MAX_RETRIES && playlist != null)
        {
            retryCount++;
            play(playlist.getCurrentIndex());
            return;
        }
        stop();
        final Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer()
    {
        final MediaPlayer mp = player;
        player = null;
        if (mp != null)
        {
            mp.release();
        }
    }

    /**
     * The state is also written to the playlist, whose rows show the playing mark from it.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        final Playlist list = playlist;
        if (list != null)
        {
            list.state = newState;
        }
        final Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void sendNowPlayingText()
    {
        final Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * The playlist is kept by reference, so the screen and the service share its index, order and
     * state.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a prepared track is playing or paused.
     */
    public boolean isPrepared()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True when the current track is read from the network.
     */
    public boolean isStreaming()
    {
        return streaming;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        final AudioItem item = currentItem;
        return item != null && item.title != null ? item.title : "";
    }

    /**
     * Milliseconds, or -1 with no prepared track.
     */
    public int getCurrentPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, or -1 with no prepared track.
     */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (isPrepared())
        {
            player.seekTo(position);
            final Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    /**
     * Both the service and its playlist take the mode, so either can be read back.
     */
    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        repeatMode = mode;
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        final Playlist list = playlist;
        return list != null ? list.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        final Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
