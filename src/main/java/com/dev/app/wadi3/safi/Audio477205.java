/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives playback by sending action intents to AudioService while binding to
 * it to read its state. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by Audio477205_PlaylistManager, which hands it back through a static slot and
 * local broadcasts. Receivers and both service bindings are set up in onStart and released in
 * onStop. CacheSyncTask reconciles AudioCacheService records with files and playback. Per-track
 * context menus set sounds after permission steps, share, show track info and manage downloads.
 */
package com.dev.app.wadi3.safi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.app.wadi3.safi.Playlist.RepeatMode;
import com.dev.app.wadi3.safi.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Provides a user interface for playing an audio stream or files of a podcast.
 */
public class Audio477205
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate. Both sides go
     * through these constants, so the string values only have to differ from one another.
     */
    private static final String LAST_BAD_HTML      = "LastBad7Html";
    private static final String GET_TRACK_INFO     = "GettingTrackInfo";
    private static final String TRACK_INFO_VISIBLE = "ShowingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";


    private static final String TRACK_INFO_ALBUM          = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST         = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR           = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST      = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION    = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y       = "TrackInfoScrollY";
    /**
     * Stores progressWhenReady, and the next key stores refreshNeeded. onCreate reads both back,
     * so a refresh animation requested before the options menu existed survives recreation of the
     * activity.
     */
    private static final String KEY_REFRESH_MENU_STARTED  = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_MENU_ENABLED  = "NeedRefreshAction";
    private static final String KEY_IS_EXPANDABLE         = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT           = "StatusText";

    /**
     * Preferences file for the shuffle and repeat modes, opened by getModePreferences. It is
     * separate from the activity's own getPreferences file, which holds listIndex, playerState and
     * currentTrack.
     */
    private static final String PREFS_NAME          = "com.dev.app.wadi3.safi.AudioActivity";
    /**
     * Both mode keys hold an enum constant's name(); getRepeatMode and getPlaylistMode turn it
     * back with valueOf, which throws IllegalArgumentException for a stored name that no constant
     * has, so renaming enum constants affects stored values.
     */
    private static final String PLAYLIST_MODE_KEY   = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY     = "REPEAT_MODE";
    /**
     * File name given to the playlist manager in the LOAD, SAVE and EXPAND intents and to
     * createLoadIntent, so all of them work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME   = "Audio477205_playlist.json";
    private static final String PLAYLIST_ASSET_PATH = "Audio477205/playlist_907809_532887_477205";

    /**
     * 24 hours x 60 minutes x 60 seconds x 1000 ms = 86,400,000. Passed as the maximum playlist
     * age when loading; onCreate passes 0 instead when a track-info dialog was showing or a lookup
     * was pending.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    // Request codes for the storage permission, one for each kind of sound.
    private static final int RINGTONE_REQUEST_CODE     = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE        = 3;

    // Request code for the system screen that grants permission to write settings.
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog. Dialog ids and permission request
     * codes are separate mechanisms, so sharing the value 2 with NOTIFICATION_REQUEST_CODE causes
     * no clash.
     */
    private static final int    STREAM_INFO_DIALOG_KEY = 2;
    private static final int    GET_INFO_DIALOG_KEY    = 3;

    // Context menu groups.
    private static final int GROUP_RINGTONE             = 1;
    /**
     * Each context item is added with one of these as its group id and the track position as its
     * item id; onContextItemSelected switches on the group and reads the position back, so the
     * values only need to be distinct.
     */
    private static final int GROUP_NOTIFICATION_SOUND   = 2;
    private static final int GROUP_ALARM_SOUND          = 3;
    private static final int GROUP_SHARE                = 4;
    private static final int GROUP_TRACK_INFO           = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY    = 11;
    private static final int GROUP_DOWNLOAD             = 12;
    private static final int GROUP_CANCEL_DOWNLOAD      = 13;
    private static final int GROUP_PLAY_NOW             = 14;
    private static final int GROUP_PLAY_FROM_BEGINNING  = 15;
    private static final int GROUP_PAUSE_PLAYING        = 16;
    private static final int GROUP_STOP_PLAYING         = 17;
    private static final int GROUP_RESET_POSITION       = 18;
    private static final int GROUP_DELETE_DOWNLOAD      = 19;

    // Local broadcast receiver for receiving status updates from the AudioService.
    private AudioServiceReceiver audioServiceReceiver;

    // Local broadcast receiver for receiving status updates from the SetRingtone service.
    private SetRingtoneReceiver ringtoneReceiver;

    // Local broadcast receiver for receiving status updates from the PlaylistManager service.
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast receiver for receiving status updates from the AudioCacheService.
    private AudioCacheServiceReceiver cacheReceiver;

    // Local broadcast manager.
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set true when the activity hands over a non-configuration instance during recreation and
     * reset to false in onPause.
     */
    private boolean retainingInstance;

    // Service variables
    private AudioService      audioService;
    /**
     * Null until cacheConnection connects. Download, delete and cache-sync code checks it and,
     * where it is null, either sends an intent to AudioCacheService instead or skips the step.
     */
    private AudioCacheService audioCacheService;
    /**
     * onStart stores the result of bindService here and onServiceConnected sets it again, so it is
     * already true while the bind is pending; onStop unbinds only when it is true.
     */
    private boolean           cacheBound;
    /**
     * URI compared by hasNewHtml. A live stream whose URI equals this value is not queried in
     * onPrepareDialog, and the dialog opens with empty info instead. Kept across recreation
     * through the LAST_BAD_HTML key.
     */
    volatile String lastBadUrl;

    /**
     * Texts for the track-info dialog, filled by showTrackInfo and read by onPrepareDialog. A null
     * or empty value hides that row together with its heading and divider views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being looked up. Non-null means a lookup is pending: onSaveInstanceState
     * saves it, and onCreate then sets pendingNewHtml, which makes the playlist load use a maximum
     * age of 0.
     */
    AudioItem trackInfoItem;

    /**
     * Scroll offset of the track-info dialog, saved from the live scroll view in
     * onSaveInstanceState and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Running info lookup; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared when showTrackInfo delivers a result.
     */
    MetadataTask trackInfoTask;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel clears it;
     * onPrepareDialog only fills the dialog views while it is set.
     */
    boolean      showingTrackInfo;

    private static boolean firstRun = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Content view of the info dialog, inflated once in onCreateDialog and filled on each showing
     * by onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Result of Playlist.isExpandable for this activity's track arrays. It picks the loading path
     * in onCreate and decides whether onStop saves and onRestart reloads the playlist.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreateOptionsMenu only when refreshNeeded is true; while it is null,
     * startRefreshAnimation records progressWhenReady and the menu code starts the animation once
     * the item exists.
     */
    private MenuItem refreshMenuItem;

    /**
     * refreshNeeded keeps the refresh item in the options menu; progressWhenReady marks an
     * animation requested before that item existed.
     */
    private boolean refreshNeeded;
    private boolean progressWhenReady;

    /**
     * Last text given to setTrackTitle, even when the title view was missing. Compared with the
     * no_track string to decide whether a title may be replaced, and kept across recreation.
     */
    private String statusText;

    /**
     * Looked up lazily by the setters and helpers that use them; titleView is set to null after a
     * play request and in onStop so the next use finds it again.
     */
    private TextView    currentTimeView;
    private TextView    totalTimeView;
    private TextView    titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means no label chosen yet; onCreate replaces it with AudioColors.getDefaultNameResId, and
     * sharing uses the label when no track text is available.
     */
    int appLabelResId  = -1;
    /**
     * Starting value only; applyToolbarColors overwrites it, and onCreate calls that method with
     * -1 so the toolbar theme supplies the color.
     */
    private int primaryColor  = -536870913;

    private int secondaryColor = -536870913;

    /**
     * Background color for the player controls, taken from onToolbarSwatchReady when its palette
     * argument is not -1.
     */
    private int toolbarColor;

    /**
     * The most recent sync task; syncCache cancels it before starting another, and onStop cancels
     * and drops it.
     */
    private Audio477205.CacheSyncTask cacheSyncTask;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. onServiceConnected or setupRecyclerAdapter tries to play it once and then resets
     * it to -1.
     */
    private int autoPlayTrack  = -1;

    /**
     * Track and request code held across a permission dialog or the write-settings screen; -1
     * means nothing is pending. Each result path resets both fields.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;

    /**
     * Each run flips currentTimeView between visible and invisible: titleBlinkVisible starts
     * false, so the first run hides the view and the second shows it. Started when playback
     * pauses, stopped by stopTitleBlink.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Defines callbacks for service binding, passed to {@link Context#bindService(Intent,
     * ServiceConnection, int)}
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to a service that has been created for the first time
            // or that already existed, so get the AudioService reference from it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist hand-over below, so the seek bar and buttons show the
            // service's state as soon as it connects.
            refreshPlayerState();

            if (audioService != null)
            {
                // A service already paused on this activity's playlist starts the title blink, the
                // same as a Paused broadcast would.
                if (isPlayingCurrentPlaylist())
                {
                    AudioService.PlaybackState state = audioService.getState();

                    if (state == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // playlist is still null while the playlist manager is loading; the PLAYLIST_LOADED
            // broadcast then does the hand-over through syncServicePlaylist.
            if (Audio477205.this.playlist != null)
            {
                if (audioService != null)
                {
                    final Playlist aPlaylist = audioService.getPlaylist();

                    // Only a service without tracks is given this list; a service that holds a
                    // different, non-matching playlist keeps it untouched.
                    if ((aPlaylist == null) ||
                            (aPlaylist.size() == 0))
                    {
                        // The player has no playlist yet, so use the activity's playlist for it.
                        //
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }
                    else
                    {
                        // The audio service already has a playlist loaded.
                        if (playlist.matches(aPlaylist))
                        {
                            // The playlist that's playing is the same as ours, so use the
                            // player's instance.
                            //
                            playlist = aPlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            // And make sure the view is in sync with that playlist.
                            //
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }

                    // Example: autoPlayTrack 3 plays track 3 when the service is stopped, or
                    // paused on another playlist; paused on this playlist or playing leaves it
                    // alone. The request is dropped after one try either way.
                    if (autoPlayTrack >= 0)
                    {
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                        if ((audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)))
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    }
                    else
                    if (pendingAutoPlay)
                    {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // Indicators are read through getPlaylistMode and getRepeatMode, which prefer the
            // saved preferences over the service's values.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for cache service binding, passed to {@link Context#bindService(Intent,
     * ServiceConnection, int)}
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to a service that has been created for the first time
            // or that already existed, so get the AudioCacheService reference from it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // selectFile is called before loadAndMerge, and syncCache runs after both, so the
            // first sync pass works with the service as set up here.
            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.loadAndMerge("Audio477205_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound        = false;
            // cacheItemHolder is dropped with the binding; with cacheBound false, onStop skips the
            // unbind for this connection.
            cacheItemHolder = null;
        }
    };

    /**
     * serviceBinding is set just before bindService so onStart does not bind twice while a
     * connection is pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound   = false;
    private boolean serviceBinding = false;

    private Playlist           playlist;
    private CacheItemHolder    cacheItemHolder;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so every message goes through the same Toast object with its
     * text replaced.
     */
    private Toast toast = null;

    /**
     * Request to start the first track when no autoPlayTrack is set; onCreate sets it false and
     * the auto-play code clears it after acting on it.
     */
    private boolean pendingAutoPlay;

    /**
     * Feature switches read by onCreateItemContextMenu, onContextItemSelected and
     * onCreateOptionsMenu; all start true here, and each handler checks its switch again.
     */
    private boolean ringtoneEnabled      = true;
    private boolean notificationEnabled  = true;
    private boolean alarmEnabled         = true;
    private boolean shareEnabled         = true;
    private boolean shareMenuEnabled     = true;

    private boolean titleBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted by lookup
     * callbacks and showTrackInfo run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and elapsed time once a second while the service plays; it reschedules
     * itself only while isPlaying is true, and refreshPlayerState posts the first run.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    // getCurrentPosition returns -1 when there is no position; the time label then
                    // shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posting through the seek bar ties each next update to that view's
                        // handler.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Screen rotation recorded in onCreate from the default display; stays -1 when no display is
     * returned.
     */
    private int rotation = -1;

    /**
     * Builds share text: title, then album, genre and year in parentheses joined by commas, then
     * the URI for remote items. Example: title Song, album Live, genre Jazz, no year, remote URI u
     * gives Song (Live, Jazz) u. Without a title only the URI is used, wrapped in the listening_to
     * string.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String songArtist = "";

        if (audioItem != null)
        {
            String songTitle = audioItem.title;

            // An empty title skips every extra part, including the remote URI suffix, and falls
            // through to the plain URI branch below.
            if ((songTitle != null) && (songTitle.length() > 0))
            {
                String songAlbum  = audioItem.album;
                String songGenre  = audioItem.genre;
                String songYear   = audioItem.year;
                boolean hasAlbum  = ((songAlbum != null)  && (songAlbum.length() > 0));
                boolean hasGenre  = ((songGenre != null)  && (songGenre.length() > 0));
                boolean hasYear   = ((songYear != null)   && (songYear.length() > 0));

                // The parts keep the order album, genre, year with a comma before each one after
                // the first present; example: only genre Jazz and year Y give Song (Jazz, Y).
                if (hasAlbum || hasGenre || hasYear)
                {
                    songTitle += " (";

                    if (hasAlbum)
                    {
                        songTitle += songAlbum;

                        if (hasGenre)
                        {
                            songTitle += ", " + songGenre;
                        }

                        if (hasYear)
                        {
                            songTitle += ", " + songYear;
                        }
                    }
                    else
                    if (hasGenre)
                    {
                        songTitle += songGenre;

                        if (hasYear)
                        {
                            songTitle += ", " + songYear;
                        }
                    }
                    else
                    if (hasYear)
                    {
                        songTitle += songYear;
                    }

                    songTitle += ")";
                }

                // Remote items also carry their URI in the text, separated from the title by a
                // space.
                if (audioItem.isRemote())
                {
                    if (songTitle.length() > 0)
                    {
                        songTitle += " ";
                    }

                    songTitle += audioItem.uri;
                }

                songArtist = songTitle;
            }
            else
            {
                String fileName = audioItem.uri;

                if ((fileName != null) &&
                    (fileName.length() > 0))
                {
                    songArtist = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, songArtist);
    }

    /**
     * Gets user permission to save a ringtone, then saves it.
     *
     * @param requestCode one of:
     *                    {@link #RINGTONE_REQUEST_CODE},
     *                    {@link #NOTIFICATION_REQUEST_CODE} or
     *                    {@link #ALARM_REQUEST_CODE}
     * @param trackIndex the position of the download item
     */
    private void saveWithStoragePermission(int requestCode, int trackIndex)
    {
        // The fields are stored first because the permission answer arrives later in
        // onRequestPermissionsResult, which reads pendingTrackIndex. When the permission is
        // already granted the sound is set at once and both fields reset.
        pendingRequestCode = requestCode;
        pendingTrackIndex  = trackIndex;

        // When permission is missing the system may want a rationale: then a confirm dialog
        // explains the request and its OK button makes it; otherwise the request goes straight to
        // the system.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog
                (
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Uses pendingRequestCode, which holds the requestCode
                                        // stored above unless another request replaced it while
                                        // the dialog was open.
                                        ActivityCompat.requestPermissions
                                        (
                                            Audio477205.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode
                                        );
                                        break;
                                    }

                                    // Cancel, any other button and a cancelled dialog all drop the
                                    // pending request, so nothing is left for a later permission
                                    // result to act on.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex  = -1;
                                        break;
                                    }

                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex  = -1;
                                    }
                                }
                            }
                        },

                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex  = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions
                (
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
                );
            }
        }
        else
        {
            // The app has been granted permission, so save the ringtone.
            switch (requestCode)
            {
                case RINGTONE_REQUEST_CODE:
                {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_REQUEST_CODE:
                {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_REQUEST_CODE:
                {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex  = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; its answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylistService(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "com.dev.app.wadi3.safi.Audio477205.PlaylistManager.action.LOAD",
                null,
                Audio477205.this,
                Audio477205_PlaylistManager.class
        );

        intent.putExtra(
                "com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME
        );

        intent.putExtra(
                "com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis
        );

        startService(intent);
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo)
    {
        // Clears the lookup state first so onSaveInstanceState no longer treats it as pending,
        // then on the handler removes the progress dialog, builds the texts and shows the info
        // dialog that onPrepareDialog fills.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(GET_INFO_DIALOG_KEY);

                        String streamInfo;

                        // The comparison with TrackInfo.empty() is by reference. With stream info,
                        // the title gains the current song after a blank line: Radio and Tune give
                        // Radio, an empty line, then Tune.
                        if ((trackInfo != null) && (trackInfo != TrackInfo.empty()))
                        {
                            String separator = System.getProperty("line.separator");
                            String title = trackInfo.getSongTitle();

                            if (title.length() > 0)
                            {
                                title = audioItem.title + separator + separator + trackInfo.getSongTitle();
                            }
                            else
                            {
                                title = audioItem.title;
                            }

                            trackInfoTitle = title;

                            // The status line reads online for any non-zero status, followed by
                            // current and unique listeners, peak, maximum and bitrate, one per
                            // line.
                            streamInfo =
                                    ((trackInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
                                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
                                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
                                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                            streamInfo     = "";
                        }

                        // Artist, album and year are cleared so onPrepareDialog hides those rows;
                        // the scroll offset restarts at the top.
                        trackInfoShoutcast   = streamInfo;
                        trackInfoArtist      = "";
                        trackInfoAlbum       = "";
                        trackInfoYear        = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY     = 0;

                        showingTrackInfo = true;
                        // showDialog builds the dialog through onCreateDialog the first time and
                        // calls onPrepareDialog on every showing, which copies these fields into
                        // the views.
                        showDialog(STREAM_INFO_DIALOG_KEY);
                        hasNewHtml(audioItem.uri);
                    }
                }
            );
        }
    }

    /**
     * Shows the stream-info dialog for StreamInfoCallback.
     */
    static void showTrackInfo(Audio477205 owner, AudioItem audioItem, TrackInfo trackInfo)
    {
        owner.showTrackInfo(audioItem, trackInfo);
    }

    /**
     * The lookup is over: onSaveInstanceState no longer saves it as running.
     */
    static void clearTrackInfoState(Audio477205 owner)
    {
        // Clearing both fields keeps onSaveInstanceState from saving trackInfoItem, so a recreated
        // activity does not treat the lookup as pending.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
    }

    /**
     * The track info dialog opens scrolled to the top, as for a stream.
     */
    static void updateTrackInfoViews(Audio477205 owner)
    {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Removes the progress dialog; nothing happens when it is not there.
     */
    static void hideLoadingState(Audio477205 owner)
    {
        owner.removeDialog(GET_INFO_DIALOG_KEY);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color and SHUFFLE tints the current icon
     * with the primary color. getPlaylistMode never returns null, so the switch always receives a
     * constant.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            int shuffleColor;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = secondaryColor;
                    break;
                }

                case SHUFFLE:
                {
                    shuffleColor = primaryColor;
                    break;
                }

                // Any other constant gets the plain icon in the secondary color and returns before
                // the shared color filter below.
                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's, saves it, updates the
     * indicator and shows the message. Options-menu callers pass null, so only the shuffle button
     * produces a toast.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // When the service's list shares its order with this one, the shuffle just done
                // above already applies and is not repeated on it.
                boolean playingUs = (playlist != null) && servicePlaylist.sharesOrderWith(playlist);

                if (!playingUs)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getModePreferences();

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            if (sharedPreferencesEditor != null)
            {
                sharedPreferencesEditor.putString(Audio477205.PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes the preference synchronously before returning, so a mode read
                // right after this sees the new value.
                sharedPreferencesEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color, ALL_TRACKS the same icon in the primary
     * color and ONE_TRACK the repeat-one icon in the primary color; the shared filter after the
     * switch sets the final tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        int enabledColor;

        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    enabledColor = secondaryColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    enabledColor = primaryColor;
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    enabledColor = primaryColor;
                    break;
                }

                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIndicator.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode first and the playlist field second, then the indicator and
     * stored preference follow; a null message, as from the options menu, shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getModePreferences();

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            if (sharedPreferencesEditor != null)
            {
                sharedPreferencesEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                sharedPreferencesEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument;
     * dismissing with back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener
    )
    {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this activity's playlist; playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean thisStation = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (thisStation)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (thisStation)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Determines if the given string is different from the last HTML that could not be
     * handled.
     *
     * @param uri an HTML string to compare to the last bad one
     *
     * @return true if the HTML string differs from the last bad one
     */
    private boolean hasNewHtml(String uri)
    {
        // Null is never new. While lastBadUrl is null, any non-null string counts as new.
        return ((uri != null) && !uri.equals(lastBadUrl));
    }

    /**
     * Gets permission to write ringtone settings.
     *
     * @param requestCode one of:
     *                    {@link #RINGTONE_REQUEST_CODE},
     *                    {@link #NOTIFICATION_REQUEST_CODE} or
     *                    {@link #ALARM_REQUEST_CODE}
     * @param trackIndex the position of the download item
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Stores the pending request and offers the system write-settings screen. Its result comes
        // back in onActivityResult under WRITE_SETTINGS_REQUEST_CODE, which then continues with
        // the storage permission step.
        pendingRequestCode = requestCode;
        pendingTrackIndex  = trackIndex;

        showConfirmDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI selects which app the settings screen is for, so
                                // it has to equal this app's package name.
                                intent.setData(Uri.parse("package:com.dev.app.wadi3.safi"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex  = -1;
                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex  = -1;
                                break;
                            }
                        }
                    }
                },

            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex  = -1;
                }
            }
        );
    }

    /**
     * Null and empty messages show nothing; otherwise the single Toast gets the new text and is
     * shown.
     */
    private void showToast(String message)
    {
        if ((message != null) &&
            (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio477205.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means derive the primary color from the toolbar theme; if that theme attribute resolves
     * to 0, the previous primary color stays. Play, pause, prev, next, title and time views get
     * the primary color; the shuffle and repeat indicators get the secondary one.
     */
    private void applyToolbarColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0)
            {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }

        // Without a toolbar theme the indicators use the same color as the controls.
        secondaryColor = this.primaryColor;

        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), this.primaryColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);

        if (playImageView != null)
        {
            playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);

        if (titleTextView != null)
        {
            titleTextView.setTextColor(this.primaryColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);

        if (timeTextView != null)
        {
            timeTextView.setTextColor(this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        timeTextView = (TextView) findViewById(R.id.time_total);

        if (timeTextView != null)
        {
            timeTextView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Sets a sound for the user from this audio item: a ringtone, a notification sound, or an
     * alarm sound.
     *
     * @param trackIndex the position of the playlist item to set as a ringtone
     * @param type one of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
     */
    private void setRingtoneFromItem(int trackIndex, int type)
    {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and for ringtones a phone radio; the first failing check shows a toast and nothing is
        // set.
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (audioItem != null)
                {
                    // Live streams have no file to save, so they are rejected with a message
                    // naming the sound type.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText
                        (
                            Audio477205.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                            Toast.LENGTH_LONG
                        )
                        .show();
                        return;
                    }

                    boolean hasPhoneRadio = hasPhoneRadio();

                    // Only ringtones need a phone radio; notification and alarm sounds are set on
                    // devices without one.
                    if (!hasPhoneRadio && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(
                            Audio477205.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        )
                        .show();
                    }
                    else
                    {
                        // SetRingtoneService does the saving; it receives the item, the playlist
                        // folder and the type, and reports through the broadcasts
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(Audio477205.this, SetRingtoneService.class);
                        intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_ITEM",   audioItem);
                        intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio477205.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio477205.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText
            (
                Audio477205.this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                Toast.LENGTH_LONG
            )
            .show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks position as current in the activity's playlist, hands that playlist to the service and
     * sends the play action with the track index. The item comes from the adapter; with no
     * adapter, no item or no service, only the current index changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(position) : null;

        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                String playAction = audioService.getPlayAction();
                Intent playIntent = new Intent(playAction, null, this, audioService.getClass());
                playIntent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;

                // If the player is not bound yet, binding with the same intent brings the
                // connection, whose onServiceConnected refreshes the display; a bound service is
                // refreshed at once.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerState();
                }
            }
        }
    }

    /**
     * Gets the time current TextView and puts some text in it.
     *
     * @param text what to set the text to
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static String getAudioEventName()
    {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns a string with the name of the given ringtone type.
     *
     * @param type one of
     * RingtoneManager.TYPE_RINGTONE,
     * RingtoneManager.TYPE_NOTIFICATION or
     * RingtoneManager.TYPE_ALARM
     *
     * @return for ringtones, the string for "Ringtone", etc
     */
    private String getSoundTypeLabel(int type)
    {
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        int resId;

        switch (type)
        {

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so it records what the title should
        // show once the view exists.
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Builds the playlist right here from the asset path and stored modes, stores it with
     * setLoadedPlaylist, then asks the manager to expand it from the track resource arrays and
     * save the result. The PLAYLIST_EXPANDED broadcast reads it back and stops the animation
     * started at the end.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent
        (
            "com.dev.app.wadi3.safi.Audio477205.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio477205_PlaylistManager.class
        );

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.assetPath = PLAYLIST_ASSET_PATH;
        playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Playlist newPlaylist = playlistExpander.build();
        // The built playlist is placed in the manager's slot before the EXPAND intent is sent.
        Audio477205_PlaylistManager.setLoadedPlaylist(newPlaylist);

        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477205_track_files);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477205_track_titles);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477205_track_descriptions);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477205_track_types);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, starts a cache sync,
     * scrolls to the saved listIndex, then handles a pending auto-play as onServiceConnected does.
     * Without a bound service the auto-play request waits for the connection.
     */
    private void setupRecyclerAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio477205);
            recyclerView.setAdapter(playlistAdapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        syncCache();

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            // listIndex is written by savePlaybackState; with no stored value the list scrolls to
            // the top.
            int listIndex = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                boolean samePlaylist;

                if (autoPlayTrack >= 0)
                {
                    samePlaylist = playlist.matches(audioService.getPlaylist());

                    // Same rule as in onServiceConnected: play when the service is stopped, or
                    // paused on a different playlist.
                    if ((audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)))
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }
                else
                {
                    // Without any auto-play request the method returns here and pendingAutoPlay
                    // keeps its value.
                    if (!pendingAutoPlay)
                    {
                        return;
                    }

                    samePlaylist = playlist.matches(audioService.getPlaylist());

                    if ((audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)))
                    {
                        playTrack(0);
                    }
                }

                pendingAutoPlay = false;
            }
        }
    }

    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences(Audio477205.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode()
    {
        // Whenever preferences are available the stored name decides, defaulting to OFF when
        // nothing is stored; the playlist, then the service, then OFF are consulted only without
        // preferences.
        RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getModePreferences();

        if (sharedPreferences != null)
        {
            String repeatModeText = sharedPreferences.getString(Audio477205.REPEAT_MODE_KEY, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeText);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private ShuffleMode getPlaylistMode()
    {
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default and the last resort.
        ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getModePreferences();

        if (sharedPreferences != null)
        {
            String shuffleModeText = sharedPreferences.getString(Audio477205.PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeText);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaybackState()
    {
        // Saves the first fully visible row, the playlist's state name and its current index into
        // the activity's own preferences. Nothing is saved before the layout manager exists.
        int listIndex;

        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // RecyclerView.NO_POSITION, returned when no row is fully visible, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

            if (sharedPreferences != null)
            {
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                if (sharedPreferencesEditor != null)
                {
                    sharedPreferencesEditor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        AudioService.PlaybackState state = playlist.state;
                        sharedPreferencesEditor.putString("playerState", state.name());

                        int currentTrack = playlist.getCurrentIndex();
                        sharedPreferencesEditor.putInt("currentTrack", currentTrack);
                    }

                    sharedPreferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Runs the cache sync again with the current playlist and services; a sync still running is
     * cancelled first.
     */
    private void syncCache()
    {
        // An AsyncTask can execute only once, so each sync needs a new instance; cancel(true)
        // makes the old one leave its loops at the next isCancelled check and skip its result.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // owner must be set before execute because doInBackground and onPostExecute read all state
        // through it.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only with a bound service and a playlist that matches the service's own.
        boolean currentPlaylist = ((audioService != null) && (playlist != null)) && playlist.matches(audioService.getPlaylist());

        return currentPlaylist;
    }

    private boolean canWriteSettings()
    {
        boolean canWrite;

        // Below API 23 the method returns true; from 23 on Settings.System.canWrite reports the
        // grant.
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Returns true if this phone has a radio, false otherwise.
     */
    private boolean hasPhoneRadio()
    {
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE, as on a
        // device without phone hardware, returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Displays the refresh action as a progress animation.
     */
    private void startRefreshAnimation()
    {
        // Before onCreateOptionsMenu sets refreshMenuItem, the request is remembered in
        // progressWhenReady and started there.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * If the refresh action is displaying as a progress animation, stops the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track when the
     * service was playing the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or new playlist. A service holding no playlist simply
        // receives the new one.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkState();

                // playlist is the activity field, which the broadcast handlers have already set to
                // newPlaylist. When the service's list differs from it but matches the new one,
                // the track the service is on is carried over; a non-matching list stays with the
                // service.
                if (!servicePlaylist.sameAs(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // The service list's own index is kept when it still points at the service's
                    // current item. Otherwise the current item is searched in the new playlist
                    // with indexOf, then by URI; example: index 4 holding the current item gives
                    // 4.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if ((trackIndex == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem selectedAudioItem = audioService.getCurrentItem();

                        if (selectedAudioItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(selectedAudioItem);

                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(selectedAudioItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes the service's playback state so its rows show the same
                // state.
                newPlaylist.state = audioService.getState();
            }

            // retryCount is reset whenever the service gets a new playlist, as in the other
            // hand-overs.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Updates the display based on the player state.
     */
    private void refreshPlayerState()
    {
        // Looks up the seek bar on each call since onStop drops it; nothing is updated when the
        // layout has none.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // When the service plays this playlist: enable seeking, show position and duration
            // once prepared, fill the title if needed, keep progress updates going while playing
            // and set the buttons. Otherwise everything is reset to the no-track state.
            if ((audioService != null) &&
                isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no text or the no_track text is showing, so
                    // an error or status message stays visible.
                    if ((titleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    String curTimeText;

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        curTimeText = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        curTimeText = "0:00";
                    }

                    setCurrentTimeText(curTimeText);

                    String totalTimeText;
                    int totalPosition = audioService.getDuration();

                    if (totalPosition != -1)
                    {
                        totalTimeText = TimeFormatter.format(totalPosition);
                    }
                    else
                    {
                        totalTimeText = "0:00";
                    }

                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progress updates; progressRunnable keeps
                        // rescheduling itself while playback lasts.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. Only touches by the user seek, and only
                // while the service still plays this playlist; the time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener
                (
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser &&
                                (audioService != null))
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                            // This intentionally does nothing
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                            // This intentionally does nothing
                        }
                    }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // The list is redrawn so its rows match the reset state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the current playlist into the manager's slot and asks it to save to PLAYLIST_FILENAME;
     * the reply is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.dev.app.wadi3.safi.Audio477205.PlaylistManager.action.SAVE",
                null,
                Audio477205.this,
                Audio477205_PlaylistManager.class
        );

        intent.putExtra(
                "com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME
        );

        Audio477205_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void stopTitleBlink()
    {
        // The blink may have left the time view invisible, so it is shown again after stopping;
        // without a known view nothing is stopped.
        if (titleBlinker != null)
        {
            if (currentTimeView != null)
            {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        String eventName = getAudioEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null &&
            playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            // Track info is offered only when the item exists; without it the generic menu title
            // is used.
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without a phone radio, matching the check in
            // setRingtoneFromItem.
            if (ringtoneEnabled &&
                hasPhoneRadio())
            {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // Each playback and cache entry is offered where its handler acts: pause and stop on
            // the track the service plays from this list, the cache entries on downloadable tracks
            // by their cache state.
            boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
            // current implies a bound service, so the service is touched only when current is
            // true. Example: current and playing offers pause; current but paused offers
            // play-from-beginning; any other track offers play-now.
            if (!current || !audioService.isPlaying())
            {
                menu.add(current ? GROUP_PLAY_FROM_BEGINNING : GROUP_PLAY_NOW, position, 0, R.string.audio_context_menu_play);
            }
            else
            {
                menu.add(GROUP_PAUSE_PLAYING, position, 0, R.string.audio_context_menu_pause);
            }
            // Stop appears on the current track unless the service is already stopped.
            if (current && !audioService.isStopped())
            {
                menu.add(GROUP_STOP_PLAYING, position, 0, R.string.audio_context_menu_stop);
            }
            // Resetting the position needs the service, plus either this track being current or a
            // bound cache service to store progress.
            if (audioService != null && (current || audioCacheService != null))
            {
                menu.add(GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_mark_as_finished);
            }
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
                // Without a bound cache service the item is judged by CacheItem.empty().
                CacheItem cacheItem = audioCacheService != null
                        ? audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
                // Queued or downloading items offer cancel, downloaded ones offer removal, and any
                // other item offers both download-and-play and download only.
                if (cacheItem.status == CacheItem.Status.QUEUED
                        || cacheItem.status == CacheItem.Status.DOWNLOADING)
                {
                    menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.downloaded)
                {
                    menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_remove_from_cache);
                }
                else
                {
                    menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download);
                    menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio477205_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent activities come from a string array resource.
        String[] parents = getResources().getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        boolean parentReachable = activityHelper.isReachable(Audio477205.this, "material");
        return parentReachable;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen's return is handled here. The result code is not used and
        // the permission is checked again; when granted, the pending request moves on to the
        // storage permission step.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) &&
                    (pendingTrackIndex != -1))
                {
                    saveWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex  = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int trackIndex;
            Intent playIntent;

            switch (v.getId())
            {
                // Play resumes this playlist at its current index, or track 0 without a playlist,
                // with player type 0.
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        String playAction = audioService.getPlayAction();
                        playIntent = new Intent(playAction, null, this, audioService.getClass());
                        trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra(
                            "com.dev.app.wadi3.safi.extra.PLAYER_TYPE",
                            0
                        );
                        startService(playIntent);

                        String eventName = getAudioEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                    }

                    break;
                }

                // Pause and stop go to the service whatever playlist it holds.
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        String pauseAction = audioService.getPauseAction();
                        playIntent = new Intent(pauseAction, null, this, audioService.getClass());
                        startService(playIntent);
                    }

                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        String stopAction = audioService.getStopAction();
                        playIntent = new Intent(stopAction, null, this, audioService.getClass());
                        startService(playIntent);
                    }

                    break;
                }

                case R.id.prev:
                {
                    // Prev and next go to the service only while it plays this playlist; otherwise
                    // they just move the current index in the activity's playlist and redraw the
                    // list.
                    if (isPlayingCurrentPlaylist())
                    {
                        String previousAction = audioService.getPreviousAction();
                        playIntent = new Intent(previousAction, null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    else
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio477205.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.next:
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        String nextAction = audioService.getNextAction();
                        playIntent = new Intent(nextAction, null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    else
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio477205.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.indicator_shuffle:
                {
                    // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                    if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }

                case R.id.indicator_repeat:
                {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with a
                    // toast.
                    RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode)
                    {
                        case OFF:
                        {
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK:
                        {
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }

                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;

        // The item id carries the track position set in onCreateItemContextMenu; -1 items go to
        // super.
        int position = item.getItemId();

        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case GROUP_TRACK_INFO:
                {
                    // Stores the item and shows the progress dialog; onPrepareDialog starts the
                    // actual lookup.
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            boolean isStream = audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(GET_INFO_DIALOG_KEY);
                        }
                    }

                    break;
                }

                case GROUP_RINGTONE:
                {
                    // Each sound type runs the same chain: the write-settings screen if that grant
                    // is missing, then the storage permission, then setRingtoneFromItem.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveWithStoragePermission(RINGTONE_REQUEST_CODE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
                        }
                    }

                    break;
                }

                case GROUP_NOTIFICATION_SOUND:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveWithStoragePermission(NOTIFICATION_REQUEST_CODE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                        }
                    }

                    break;
                }

                case GROUP_ALARM_SOUND:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveWithStoragePermission(ALARM_REQUEST_CODE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
                        }
                    }

                    break;
                }

                case GROUP_SHARE:
                {
                    if (shareEnabled)
                    {
                        Intent iSend = null;

                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(position);

                            if (audioItem != null)
                            {
                                // An empty result falls back to the app label.
                                String listening = buildListeningText(audioItem);

                                if (listening.length() == 0)
                                {
                                    listening = getString(R.string.listening_to, AudioColors.getLabel(Audio477205.this, appLabelResId));
                                }

                                iSend = new Intent(Intent.ACTION_SEND);
                                iSend.setType("text/plain");
                                iSend.putExtra(Intent.EXTRA_TEXT, listening);
                            }
                            else
                            {
                                Toast.makeText(Audio477205.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio477205.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (iSend != null)
                        {
                            startActivity(iSend);
                        }
                    }

                    break;
                }

                case GROUP_DOWNLOAD_AND_PLAY:
                {
                    // Downloads the item and has playback start when done: the PLAY intent for
                    // AudioService, with track, player type, playlist id, manager prefix, title
                    // and a load intent, is wrapped in a PendingIntent handed to the download.
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);

                        if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own IdGenerator.next() request code;
                            // PendingIntent.getService with flags 0 returns an existing
                            // PendingIntent whose request code and intent match, so distinct codes
                            // keep them apart.
                            int requestCode = IdGenerator.next();
                            Playlist playingList = playlist;
                            String audioItemTitle = audioItem.title;
                            Intent startIntent = new Intent
                            (
                                "com.dev.app.wadi3.safi.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                            );

                            startIntent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", position);
                            startIntent.putExtra(
                                "com.dev.app.wadi3.safi.extra.PLAYER_TYPE",
                                0
                            );

                            if (playingList != null)
                            {
                                startIntent.putExtra(
                                    "com.dev.app.wadi3.safi.extra.PLAYLIST_ID",
                                    playingList.id
                                );
                            }

                            startIntent.putExtra(
                                "com.dev.app.wadi3.safi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio477205_PlaylistManager.getActionPrefix()
                            );

                            if ((audioItemTitle != null) &&
                                !audioItemTitle.isEmpty())
                            {
                                startIntent.putExtra(
                                    "com.dev.app.wadi3.safi.extra.TITLE",
                                    audioItemTitle
                                );
                            }

                            // The nested PendingIntent carries the manager's load request for
                            // PLAYLIST_FILENAME.
                            Intent serviceIntent = Audio477205_PlaylistManager.createLoadIntent(Audio477205.this, PLAYLIST_FILENAME);

                            startIntent.putExtra(
                                "com.dev.app.wadi3.safi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService
                                (
                                    this,
                                    IdGenerator.next(),
                                    serviceIntent,
                                    0
                                )
                            );

                            PendingIntent startPendingIntent = PendingIntent.getService
                            (
                                this,
                                requestCode,
                                startIntent,
                                0
                            );

                            // A null PendingIntent shows an error instead of starting the
                            // download.
                            if (startPendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the same PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(
                                            audioItem.uri,
                                            false,
                                            true,
                                            startPendingIntent
                                    );
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent
                                    (
                                        "com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );

                                    downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY_INTENT", startPendingIntent);
                                    startService(downloadIntent);
                                }

                                String eventName = getAudioEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }

                    break;
                }

                case GROUP_DOWNLOAD:
                {
                    // Same as download-and-play but without playback afterwards.
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);

                        if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent
                                (
                                    "com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );

                                downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    break;
                }

                case GROUP_CANCEL_DOWNLOAD:
                {
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                case GROUP_PLAY_FROM_BEGINNING:
                case GROUP_PLAY_NOW:
                {
                    playTrack(position);
                    String eventName = getAudioEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                }

                case GROUP_PAUSE_PLAYING:
                {
                    // Pause and stop check again that the position is the service's current track
                    // of this playlist, since state may have changed after the menu was built.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isPlaying)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            String pauseAction = audioService.getPauseAction();
                            Intent playIntent = new Intent(pauseAction, null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }

                    break;
                }

                case GROUP_STOP_PLAYING:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isPlaying)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            String stopAction = audioService.getStopAction();
                            Intent playIntent = new Intent(stopAction, null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }

                    break;
                }

                case GROUP_RESET_POSITION:
                {
                    // For the current track the service seeks to 0 and the cache progress is
                    // zeroed if possible; for other tracks only the cache progress is zeroed. The
                    // list is redrawn when anything changed.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed = false;
                        boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isPlaying)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            changed = true;
                        }
                        else
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case GROUP_DELETE_DOWNLOAD:
                {
                    // A bound cache service deletes directly; otherwise a DELETE intent goes to
                    // AudioCacheService.
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent
                                (
                                    "com.dev.app.wadi3.safi.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );

                                deleteIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }

                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        // Every handled group reports true, including those whose guard skipped the action.
        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio477205_activity_title);

        // The player controls come from a ViewStub; NO_ID as inflated id keeps the id the inflated
        // layout declares.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null)
        {
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(View.NO_ID);
            View playerView = playerStub.inflate();

            if (playerView == null)
            {
                playerStub.setVisibility(View.GONE);
            }
        }

        // Buttons are wired here, and onClick dispatches by view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // Looked up without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The size of the RecyclerView will not change.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean pendingNewHtml = false;

        if (appLabelResId == -1)
        {
            appLabelResId = AudioColors.getDefaultNameResId(this);
        }

        // Restores dialog texts, status title and refresh flags saved by onSaveInstanceState; a
        // restored statusText is put back into the title at once.
        if (savedInstanceState != null)
        {
            showingTrackInfo         = savedInstanceState.getBoolean(TRACK_INFO_VISIBLE);
            lastBadUrl              = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem            = savedInstanceState.getParcelable(GET_TRACK_INFO);
            // A restored trackInfoItem means a lookup was running; together with showingTrackInfo
            // it makes the load below use a maximum age of 0.
            pendingNewHtml           = trackInfoItem != null;
            trackInfoTitle           = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum           = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist          = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear            = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast       = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription     = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY         = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText               = savedInstanceState.getString(KEY_STATUS_TEXT);

            if (statusText != null)
            {
                setTrackTitle
                (
                    statusText
                );
            }

            progressWhenReady        = savedInstanceState.getBoolean(KEY_REFRESH_MENU_STARTED);
            refreshNeeded            = savedInstanceState.getBoolean(KEY_REFRESH_MENU_ENABLED);
            playlistExpandable       = savedInstanceState.getBoolean(KEY_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        // Auto-play extras are read only on a fresh start, so recreation does not replay the
        // track.
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean autoPlay = intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle the playlist is either loaded through the service, for
        // expandable playlists, or built here from resources and shown at once. While it is busy,
        // the restored state stays and the broadcasts finish the job.
        if (!Audio477205_PlaylistManager.isLoadingOrExpanding(Audio477205.this))
        {
            playlistExpandable =
                    Playlist.isExpandable
                    (
                            Audio477205.this,
                            R.array.Audio477205_track_types,
                            R.array.Audio477205_track_files
                    );

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Example: a restored open info dialog gives 0L; a plain start gives
                // ONE_DAY_MILLIS.
                loadPlaylistService(showingTrackInfo || pendingNewHtml ? 0L : ONE_DAY_MILLIS);
            }
            else
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.assetPath = PLAYLIST_ASSET_PATH;
                // The expander is filled from the four track arrays: files, titles, descriptions
                // and types.
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(
                        Audio477205.this,
                        R.array.Audio477205_track_files,
                        R.array.Audio477205_track_titles,
                        R.array.Audio477205_track_descriptions,
                        R.array.Audio477205_track_types
                );

                trackExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                setupRecyclerAdapter();
            }
        }
        else
        {
            // On a fresh start during a running load or expansion the flags are computed here,
            // since no saved state supplies them.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                        Playlist.isExpandable
                        (
                                Audio477205.this,
                                R.array.Audio477205_track_types,
                                R.array.Audio477205_track_files
                        );

                refreshNeeded = playlistExpandable;
            }

            // An expansion in progress shows the refresh animation, deferred until the menu exists
            // if needed.
            if (Audio477205_PlaylistManager.isExpanding(Audio477205.this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.load(Audio477205.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Getting the rotation of the screen
        WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Colors come from the toolbar theme until onToolbarSwatchReady supplies a contrast color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // The info dialog keeps its inflated view in trackInfoView for onPrepareDialog; OK and
            // cancel both end showingTrackInfo.
            case STREAM_INFO_DIALOG_KEY:
            {
                LayoutInflater inflater     = LayoutInflater.from(Audio477205.this);
                trackInfoView               = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };

                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(Audio477205.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setOnCancelListener(onCancelListener);

                dialog = infoBuilder.create();

                break;
            }

            // Cancelling the progress dialog cancels a running lookup and removes the dialog, so
            // the next showDialog builds a new one.
            case GET_INFO_DIALOG_KEY:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener
                (
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(GET_INFO_DIALOG_KEY);
                            }
                        }
                    }
                );

                dialog = progressDialog;

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Adds options menu items (the ones on the menu that shows when the MENU button is pressed).
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is always shown in the toolbar with its icon; otherwise it is
        // removed.
        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for playlists that need refreshing; a deferred animation
        // starts now that the item is known.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Without refresh, refreshMenuItem stays null, so later animation requests are only
            // remembered.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdBanner.load(Audio477205.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running lookup and drops the service reference; unbinding is done in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService  = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            // Saves scroll position and playback state before the playlist is rebuilt and
            // expanded.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                String eventName = getAudioEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(Audio477205.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // handled stays false for the shuffle entries, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode
                (
                    ShuffleMode.SEQUENTIAL,
                    null
                );

                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode
                (
                    ShuffleMode.SHUFFLE,
                    null
                );

                handled = false;
                break;
            }

            // Repeat entries act only with a playlist; without one the item goes to super.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            // Prefers the service's now-playing text and remote URI when a track is prepared, then
            // the playlist's current item, then the app label.
            case R.id.share:
            {
                String listening = "";

                if ((audioService != null) &&
                    audioService.isPrepared())
                {
                    String songArtist = audioService.getNowPlayingText();

                    if ((songArtist != null) && (songArtist.length() > 0) && !songArtist.equals(getString(R.string.no_track)))
                    {
                        listening = getString(R.string.listening_to, songArtist);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();

                    if ((playingItem != null) && playingItem.isRemote())
                    {
                        if (listening.length() > 0)
                        {
                            listening += " ";
                        }
                        listening += playingItem.uri;
                    }
                }
                else
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    listening = buildListeningText(playlist.getCurrentItem());
                }

                if (listening.length() == 0)
                {
                    listening = getString(R.string.listening_to, AudioColors.getLabel(Audio477205.this, appLabelResId));
                }

                Intent iSend = new Intent(Intent.ACTION_SEND);
                iSend.setType("text/plain");
                iSend.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(iSend);
                break;
            }

            // Stop goes to the service whatever playlist it holds.
            case R.id.stop:
                if (audioService != null)
                {
                    String stopAction = audioService.getStopAction();
                    Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(stopIntent);
                }
            break;

            default:
                handled = false;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and playback state each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case STREAM_INFO_DIALOG_KEY:
            {
                // Fills each row from the saved texts: the title falls back to track_has_no_title,
                // and the artist, album, year, stream-info and description rows are hidden when
                // their text is empty.
                if (showingTrackInfo &&
                    (trackInfoView != null))
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingLine = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeadingLine != null)
                        {
                            artistHeadingLine.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingLine != null)
                        {
                            artistHeadingLine.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingLine = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeadingLine != null)
                        {
                            albumHeadingLine.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingLine != null)
                        {
                            albumHeadingLine.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingLine = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine        = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeadingLine != null)
                        {
                            yearHeadingLine.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingLine != null)
                        {
                            yearHeadingLine.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View metadataLine        = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View metadataHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView metadataTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (metadataLine != null)
                        {
                            metadataLine.setVisibility(View.VISIBLE);
                        }

                        if (metadataHeadingLine != null)
                        {
                            metadataHeadingLine.setVisibility(View.VISIBLE);
                        }

                        if (metadataTextView != null)
                        {
                            metadataTextView.setText(trackInfoShoutcast);
                            metadataTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (metadataLine != null)
                        {
                            metadataLine.setVisibility(View.GONE);
                        }

                        if (metadataHeadingLine != null)
                        {
                            metadataHeadingLine.setVisibility(View.GONE);
                        }

                        if (metadataTextView != null)
                        {
                            metadataTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLine = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionHeadingLine != null)
                        {
                            descriptionHeadingLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Scrolling is posted so it runs after the view is laid out with
                                // the new text.
                                scrollView.post
                                (
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else
                    {
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionHeadingLine != null)
                        {
                            descriptionHeadingLine.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case GET_INFO_DIALOG_KEY:
            {
                // Starts the lookup chosen by item kind: stream info for live streams, asset or
                // file metadata otherwise; each result arrives through a callback that calls back
                // into this activity.
                AudioItem audioItem = trackInfoItem;

                if (audioItem != null)
                {
                    boolean isStream = audioItem.type.isLiveStream();

                    // A stream is queried only when its URI differs from lastBadUrl. For the last
                    // URI that failed, the dialog opens at once with the empty info.
                    if (isStream)
                    {
                        String uri         = audioItem.uri;
                        boolean getNewHtml = hasNewHtml(uri);

                        if (getNewHtml)
                        {
                            trackInfoItem = audioItem;
                            StreamInfoCallback callback = new StreamInfoCallback(Audio477205.this, audioItem);
                            AudioInfoTask streamInfoTask = new AudioInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo
                            (
                                audioItem,
                                TrackInfo.empty()
                            );
                        }
                    }
                    else
                    {
                        trackInfoItem = audioItem;
                        FileInfoCallback callback = new FileInfoCallback(Audio477205.this, audioItem);
                        // Asset items are opened through the asset manager; other items go by
                        // their URI.
                        boolean isAsset = audioItem.isAsset();

                        if (isAsset)
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;

                            try
                            {
                                String assetName = audioItem.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                String path;

                                // Example: folder audio and URI a.mp3 give audio/a.mp3; an empty
                                // or null folder uses the URI alone.
                                if ((assetFolder != null) && !"".equals(assetFolder))
                                {
                                    path = assetFolder + "/" + assetName;
                                }
                                else
                                {
                                    path = assetName;
                                }

                                assetInfoTask.execute
                                (
                                    new AssetFileDescriptor[]{getAssets().openFd(path)}
                                );
                            }
                            catch (IOException e)
                            {
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; the lookup state is cleared and the failure is
                                // reported on the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post
                                    (
                                        new TrackLoadFailedRunnable(
                                            Audio477205.this,
                                            audioItem
                                        )
                                    );
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // Without an item there is nothing to look up, so a runnable reports the
                    // missing info.
                    if (handler != null)
                    {
                        handler.post(new MissingTrackInfoRunnable(Audio477205.this));
                    }
                }

                break;
            }

            default:
                ;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                ShuffleMode shuffleMode = getPlaylistMode();
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                int shuffleModeMenuItemId = (shuffleMode == ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem shuffleModeMenuItem = subMenu.findItem(shuffleModeMenuItemId);

                if (shuffleModeMenuItem != null)
                {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }


        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                RepeatMode repeatMode  = getRepeatMode();
                int repeatModeMenuItemId;

                // An unknown repeat mode falls back to checking the off entry.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    }

                    default:
                    {
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                    }
                }

                MenuItem repeatModeMenuItem = subMenu.findItem(repeatModeMenuItemId);

                if (repeatModeMenuItem != null)
                {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults
    )
    {
        // pendingTrackIndex, stored before the request was made, picks the track.
        switch (requestCode)
        {
            case RINGTONE_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Pending fields are cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex  = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists, a manager status of EXPANDED triggers a new expansion and
        // SAVED a load with a one-day age limit; other statuses do nothing.
        if (playlistExpandable)
        {
            AdBanner.refresh();

            PlaylistStatus status = Audio477205_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistService(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // trackInfoItem is saved only while a lookup is pending.
        if  (trackInfoItem != null)
        {
            savedInstanceState.putParcelable(GET_TRACK_INFO, trackInfoItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML, lastBadUrl);
        savedInstanceState.putBoolean(TRACK_INFO_VISIBLE, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise no value
        // is stored and onCreate falls back to 0.
        if (showingTrackInfo &&
            (trackInfoView != null))
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_REFRESH_MENU_STARTED, progressWhenReady);
        savedInstanceState.putBoolean(KEY_REFRESH_MENU_ENABLED, refreshNeeded);
        savedInstanceState.putBoolean(KEY_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(Audio477205.this);

        // Binds with the START action and player type 0; serviceBinding blocks a second bind until
        // onStop.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent audioIntent = new Intent(
                    "com.dev.app.wadi3.safi.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );

            audioIntent.putExtra(
                    "com.dev.app.wadi3.safi.extra.PLAYER_TYPE",
                    0
            );

            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the player, for the cache entries and the sync.
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so each start registers it once.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioReceiverFilter = new IntentFilter(
                    "com.dev.app.wadi3.safi.broadcast.STATE_CHANGED"
            );

            audioReceiverFilter.addAction(
                    "com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );

            audioReceiverFilter.addAction(
                    "com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED"
            );

            audioReceiverFilter.addAction(
                    "com.dev.app.wadi3.safi.broadcast.TRACK_CHANGED"
            );

            audioReceiverFilter.addAction(
                    "com.dev.app.wadi3.safi.broadcast.ERROR"
            );

            audioReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioReceiverFilter);
            }
        }

        IntentFilter ringtoneReceiverFilter;

        if (ringtoneReceiver == null)
        {
            ringtoneReceiverFilter = new IntentFilter("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.dev.app.wadi3.safi.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio477205.SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneReceiverFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.dev.app.wadi3.safi.Audio477205.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerReceiverFilter.addAction("com.dev.app.wadi3.safi.Audio477205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerReceiverFilter.addAction("com.dev.app.wadi3.safi.Audio477205.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerReceiverFilter.addAction("com.dev.app.wadi3.safi.Audio477205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerReceiverFilter.addAction("com.dev.app.wadi3.safi.Audio477205.PlaylistManager.broadcast.ERROR");
            playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter cacheReceiverFilter = new IntentFilter("com.dev.app.wadi3.safi.AudioCache.broadcast.DOWNLOADED");
            cacheReceiverFilter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.DELETED");
            cacheReceiverFilter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.LOADED");
            cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheReceiverFilter);
        }

        refreshPlayerState();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable &&
            !Audio477205_PlaylistManager.isSavingOrExpanding(Audio477205.this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding counts too, because bindService was called and is matched by
        // unbindService even if no connection arrived.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound   = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int palette, int contrastSwatch)
    {
        // A palette of -1 keeps the controls' background; the contrast swatch goes to
        // applyToolbarColors, where -1 falls back to the theme.
        if (palette != -1)
        {
            toolbarColor = palette;
            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);

            if (llControls != null)
            {
                llControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(contrastSwatch);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // No action is taken for these broadcasts.
            if ("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.dev.app.wadi3.safi.SetRingtoneService.ERROR".equals(action))
            {
            }

        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dev.app.wadi3.safi.Audio477205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds one matching the old list.
                boolean samePlaylist =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio477205_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The stored modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back at once; the PLAYLIST_SAVED broadcast
                    // needs no handling.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        // Runs even when syncServicePlaylist left the service alone, as long as
                        // samePlaylist was true.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayerState();

                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            AudioService.PlaybackState audioServiceState = audioService.getState();

                            if (audioServiceState == AudioService.PlaybackState.Paused)
                            {
                                if (titleBlinker != null)
                                {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else
            if ("com.dev.app.wadi3.safi.Audio477205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to expanding the playlist.
                expandPlaylist();
            }
            else
            if ("com.dev.app.wadi3.safi.Audio477205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as a load, without saving or a display refresh, and the refresh animation
                // stops afterwards.
                boolean samePlaylist =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio477205_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else
            if ("com.dev.app.wadi3.safi.Audio477205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.dev.app.wadi3.safi.Audio477205.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS");

                if (statusText != null)
                {
                    // valueOf throws IllegalArgumentException for an unknown status name. Only
                    // ERROR_EXPANDING stops the animation; load and save errors change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            // FALL THROUGH
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any cache broadcast, whether download, deletion or load, runs a fresh sync.
            syncCache();
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this activity's playlist, so
            // playback of another list does not change this screen.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.dev.app.wadi3.safi.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.dev.app.wadi3.safi.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.dev.app.wadi3.safi.extra.PLAYER_TYPE",
                        0
                );

                AudioService.PlaybackState sourceState = AudioService.PlaybackState.valueOf(stateText);

                switch (sourceState)
                {
                    // Preparing shows the pause button, stops the blink and resets the position to
                    // 0:00, with the service's now-playing text as title.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    // Stopped resets position, shows play and clears the title to empty unless it
                    // already shows no_track.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Playing refreshes the whole display, which also restarts the progress
                    // updates.
                    case Playing:
                    {
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }

                        break;
                    }
                }

                // After any state change the cache statuses are synced and the rows redrawn.
                syncCache();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position      = intent.getIntExtra("com.dev.app.wadi3.safi.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else
            if ("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dev.app.wadi3.safi.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; while stopped with some other title showing, the
                // text is blanked, matching the Stopped case.
                if ((text == null) ||
                    (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    (statusText != null) &&
                    !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else
            if ("com.dev.app.wadi3.safi.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.dev.app.wadi3.safi.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.dev.app.wadi3.safi.extra.ERROR_MESSAGE");

                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Runs on a background thread reading owner's fields directly; onPostExecute redraws the list
     * only when something changed.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        Audio477205 owner;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // References are copied once so the whole pass works with the same playlist and
            // service objects.
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            boolean changed;

            if ((playlist == null) ||
                (owner.audioCacheService == null))
            {
                changed = false;
            }
            else
            {
                // When cacheEnabled (from isCacheEnabled) is false, every cached file counts as
                // unavailable in the checks below, so this pass clears every downloaded record.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                String audioItemUri;
                boolean isCurrentTrack;

                if (audioService != null)
                {
                    // Without a match, AudioItem.empty() is the current track, so no item counts
                    // as current.
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (samePlaylist)
                    {
                        currentTrack = audioService.getCurrentItem();
                    }
                    else
                    {
                        currentTrack = AudioItem.empty();
                    }

                    changed = false;
                    int count = playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0;
                         (i < count) && !isCancelled();
                         i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null)
                        {
                            audioItemUri = audioItem.uri;
                            isCurrentTrack = audioItem.isSameAs(currentTrack);

                            if (owner.audioCacheService.isKnown(audioItemUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioItemUri);
                                CacheItem.Status state;
                                boolean isFileAvailable;

                                // A downloaded flag without its file is cleared; a DOWNLOADED
                                // status without the flag sets the flag when the file exists, or
                                // resets the status to NONE otherwise.
                                if (cacheItem.downloaded)
                                {
                                    isFileAvailable =
                                    (cacheEnabled &&
                                        (owner.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()
                                    );

                                    if (!isFileAvailable)
                                    {
                                        owner.audioCacheService.setDownloaded(audioItemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    isFileAvailable =
                                    (cacheEnabled &&
                                        (owner.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()
                                    );

                                    if (isFileAvailable)
                                    {
                                        owner.audioCacheService.setDownloaded(audioItemUri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(audioItemUri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                state = cacheItem.status;

                                // With auto-download on, queued downloadable non-stream items are
                                // started.
                                if (autoDownload &&
                                    (state == CacheItem.Status.QUEUED))
                                {
                                    if (audioItem.isDownloadable() &&
                                        !audioItem.type.isLiveStream())
                                    {
                                        owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else
                                if ((state == CacheItem.Status.PLAYING) ||
                                    (state == CacheItem.Status.STREAMING))
                                {
                                    if (!samePlaylist || !isCurrentTrack)
                                    {
                                        owner.audioCacheService.setStatus(audioItemUri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it unchanged.
                            if ((samePlaylist && isCurrentTrack))
                            {
                                CacheItem.Status currentState;

                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        currentState = CacheItem.Status.STREAMING;
                                    }
                                    else
                                    {
                                        currentState = CacheItem.Status.PLAYING;
                                    }
                                }
                                else
                                if (audioService.isPaused())
                                {
                                    currentState = CacheItem.Status.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                owner.audioCacheService.setStatus(audioItemUri, currentState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; playback statuses are left as
                    // they are.
                    changed = false;
                    int count = playlist.size();

                    for (int i = 0;
                         (i < count) &&
                             !isCancelled();
                         i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null)
                        {
                            audioItemUri = audioItem.uri;

                            if (owner.audioCacheService.isKnown(audioItemUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(audioItemUri);
                                boolean isFileAvailable;

                                if (cacheItem.downloaded)
                                 {
                                     isFileAvailable =
                                     (cacheEnabled &&
                                         (owner.audioCacheService != null) &&
                                         (cacheItem.fileName != null) &&
                                         (cacheItem.fileName.length() > 0) &&
                                         new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()
                                     );

                                     if (!isFileAvailable)
                                     {
                                         owner.audioCacheService.setDownloaded(audioItemUri, false);
                                         changed = true;
                                     }
                                 }
                                 else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                 {
                                     isFileAvailable =
                                     (cacheEnabled &&
                                         (owner.audioCacheService != null) &&
                                         (cacheItem.fileName != null) &&
                                         (cacheItem.fileName.length() > 0) &&
                                         new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()
                                     );

                                     if (isFileAvailable)
                                     {
                                         owner.audioCacheService.setDownloaded(audioItemUri, true);
                                     }
                                     else
                                     {
                                         owner.audioCacheService.setStatus(audioItemUri, CacheItem.Status.NONE);
                                     }

                                     changed = true;
                                 }
                            }
                        }
                    }
                }
            }

            // Boxed so the untyped AsyncTask can return it; onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // isCancelled is checked again, and the list is redrawn only when the pass changed a
            // record.
            if (!isCancelled())
            {
                boolean changed = (Boolean) result;

                if (changed &&
                    (owner.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
