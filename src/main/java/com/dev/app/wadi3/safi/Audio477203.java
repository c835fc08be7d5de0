/*
 * Drives an Android screen that lists an audio playlist in a RecyclerView and controls playback
 * through a bound AudioService, while a bound AudioCacheService keeps a download record for each
 * track. onCreate either builds a fixed playlist at once from resource arrays or, for an
 * expandable one, asks the playlist manager service to load or expand it and then waits for its
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. onStart binds both services and registers four
 * local broadcast receivers; onStop unbinds them, unregisters the receivers and saves an
 * expandable playlist. The connection callbacks and receivers keep the playlist field, the
 * service's playlist and the controls in step. Context menu entries, keyed by group id with the
 * row position as item id, set sounds, share, cache and control tracks, while CacheSyncTask
 * reconciles each track's cache record with stored files and the player.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's item click and context
 * menu listener, so a tap on a row goes to playTrack and a long press builds the per-track menu
 * that onContextItemSelected later resolves by group id and row position.
 */
@SuppressWarnings("unused")
public class Audio477203 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Intent extra read only on a first creation, never after a recreation; its integer picks a
     * track to start once both the playlist and the player service are available, and
     * DEFAULT_AUTOPLAY_TRACK (-1) means no track.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Key in the activity's own preferences under which savePlaylistState stores the first fully
     * visible row, read back by updatePlaylistView to scroll there after the list is shown or
     * reloaded.
     */
    private static final String PREF_KEY_TRACK_LIST_INDEX = "listIndex";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so the track info dialog
     * with its texts and scroll offset, a metadata load in flight, the refresh indicator flags and
     * the status line all survive a configuration change.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_PLAYLIST_EXPANDABLE= "PlaylistIsExpandable";
    private static final String STATE_LAST_BAD_7_HTML    = "LastBad7Html";
    private static final String STATE_TRACK_BEING_LOADED = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE   = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM   = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST  = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR    = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION   = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y   = "TrackInfoScrollY";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_STATUS_TEXT          = "StatusText";

    /**
     * Track index the play button sends to the player when no playlist has been built yet.
     */
    private static final int DEFAULT_CURRENT_TRACK = 0;
    private static final int DEFAULT_AUTOPLAY_TRACK = -1;

    // File name of the audio cache.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * ACTIVITY_ID prefixes the playlist and per-activity cache file names, e.g.
     * Audio477203_playlist.json and Audio477203_cache.dat; ACTIVITY_NAME is reported as the
     * analytics type and, lower-cased, forms the event name.
     */
    private static final String ACTIVITY_NAME = "Audio";
    private static final String ACTIVITY_ID = "Audio477203";

    /**
     * The progress dialog and the info dialog need distinct ids because onPrepareDialog starts a
     * metadata load for one and fills fields for the other; both are offsets from the same base so
     * they cannot collide with each other.
     */
    private static final int DIALOG_ID_BASE                  = 0;
    private static final int DIALOG_ID_GETTING_TRACK_INFO    = DIALOG_ID_BASE + 3;
    private static final int DIALOG_ID_TRACK_INFO            = DIALOG_ID_BASE + 2;

    private static boolean sEnabled = true;

    // Parent class helper
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    // Color to use for the toolbar color
    private int toolbarColor;

    // Show the status of playlist
    private String statusText;

    // Audio player
    private AudioService audioService;

    /**
     * Registered in onStart and unregistered and set to null in onStop; the null check in onStart
     * keeps a repeated start from registering a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Audio cache service
    private boolean audioCacheBound;
    /**
     * Set by cacheConnection when the cache service binds; while it is null, the download and
     * delete entries send started-service intents instead of calling the service directly.
     */
    private AudioCacheService audioCacheService;

    // Set ringtone service
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist manager service
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Audio cache service receiver
    private AudioCacheServiceReceiver cacheReceiver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one sync is kept: syncCache cancels the previous task before creating the next, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads the scroll offset from its ScrollView.
     */
    private View trackInfoView;

    // Scroll position in the track info dialog.
    int trackInfoScrollY;

    // Contents of the track info dialog.
    String trackInfoTitle;
    /**
     * Texts shown by the info dialog, filled either by setStreamInfo for streams or by the tag
     * listener in onPrepareDialog, and kept in the saved state so a recreated dialog shows the
     * same content.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track item details being loaded.
    AudioItem pendingTrackItem;
    /**
     * The background task loading details for pendingTrackItem; held so cancelling the progress
     * dialog or destroying the activity can cancel it, and set back to null once a result is
     * shown.
     */
    MetadataTask pendingLoader;

    /**
     * Address of the last stream whose status lookup returned null, so hasNewHtml skips asking it
     * again; volatile because the metadata listener writes it and the UI reads it, and it is kept
     * across recreation.
     */
    volatile String lastBadUrl;

    // Playlist can be expanded with details about musical tracks,
    // not just turning the audio files list into a playlist.
    private boolean playlistExpandable;
    /**
     * When true, updatePlaylistView and onServiceConnected start track 0 if the player permits and
     * then clear it; onCreate resets it on every creation.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    /**
     * Created in onCreate; the layout manager is also used to read the first fully visible row
     * when saving and to scroll back to it when the list is shown.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Found in onCreateOptionsMenu only when refreshNeeded is set; it stays null before the menu
     * exists or when the refresh entry is removed, which is why startRefreshing may defer through
     * progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a startRefreshing call made before the menu item existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation so an expansion in progress keeps its
     * indicator.
     */
    private boolean progressWhenReady;
    /**
     * True for an expandable playlist; decides whether onCreateOptionsMenu keeps the refresh
     * entry.
     */
    private boolean refreshNeeded;

    /**
     * True while the info dialog is up; the dialog's OK and cancel handlers clear it,
     * onPrepareDialog fills the view only when it is set, and onCreate uses it to skip the
     * playlist file's age limit.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter; after onServiceConnected adopts the service's matching list
     * this field and the service refer to the same object, so mode and index changes made here
     * reach the player too.
     */
    private Playlist playlist;

    private CacheItemHolder cacheTaskHolder;

    // UI controls
    private SeekBar seekBar;
    /**
     * Looked up lazily by the small setters; onStop drops trackTitleView and seekBar and playTrack
     * drops trackTitleView, so the next update finds them in the current layout again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stays -1 until onCreate asks AudioColors for a default; both share paths use that label when
     * the track yields no text.
     */
    int appLabelResId = -1;

    // Permission request that is waiting for the user's answer.
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, carries a sound request through the settings page and
     * permission prompt round trips; both return to -1 whenever the request completes, is refused
     * or is cancelled.
     */
    private int pendingTrackIndex = -1;

    // Type of the player
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused so a new message replaces the text on screen instead of queueing behind
     * the previous one.
     */
    private Toast toast = null;

    /**
     * Both colours are replaced by applyColors: the active one tints the transport buttons and
     * time texts, the inactive one the shuffle and repeat indicators while those modes are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * The pending flag is set when bindService is called and is cleared only in onStop, so a
     * second onStart before the connection arrives does not bind again; onStop unbinds when either
     * flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindPending = false;

    /**
     * These flags gate both the context menu entries and their handlers, and the share one-off
     * gates the toolbar share action; nothing in this class sets them to false.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();

    private int lastRotation = -1;

    // Track to automatically start playing, or -1 for none
    private int autoPlayTrack = DEFAULT_AUTOPLAY_TRACK;

    // Connect to AudioService
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the AudioService from the binder, refreshes the controls, then reconciles
        // playlists: a matching non-empty list already in the service is adopted so both sides
        // share one object, and an empty or missing one is replaced by this activity's list. A
        // pending autoplay request is then served.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            // Refreshing before the playlists are reconciled shows the idle state when the lists
            // do not match yet; later steps such as playTrack refresh again.
            updatePlaybackUi();

            // A player paused on this list is shown by blinking the current time, the same cue
            // PlaylistManagerReceiver restores after a reload.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();
                if (temp != null && temp.size() != 0) {
                    // The service has initialized one earlier,
                    // use it.
                    if (playlist.matches(temp)) {
                        // Adopting the service's instance carries over its current index, playback
                        // state and shuffle order; a non-matching list from the service is left in
                        // place and keeps playing its own tracks.
                        playlist = temp;
                        // The retry counter is reset and autoplay turned off so the adopted list
                        // starts from a clean state; playback starts only through the autoplay
                        // checks below.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted object so the rows reflect the
                        // service's current index rather than the stale local copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                } else {
                    // My playlist is new, the service's isn't.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Start immediately?
                if (autoPlayTrack >= 0) {
                    // Example: autoPlayTrack 3 with the player stopped plays track 3; with the
                    // player paused on this same list nothing starts, so a paused track is not
                    // replaced; with the player playing nothing starts either. The request is
                    // consumed in every case.
                    boolean same = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !same) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed last and even without a playlist, since they follow the stored
            // preferences.
            updateModeIcons();
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy
        // sets it to null.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    // Get a reference to the audio cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Selects audio_cache.dat in the service, merges this activity's own Audio477203_cache.dat
        // into it, then starts a sync so the rows show cache states as soon as the service is
        // reachable.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.loadAndMerge(ACTIVITY_ID + "_cache.dat");
            syncCache();
        }

        // Clearing the flag lets the next onStart bind again; audioCacheService itself keeps its
        // last value.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheTaskHolder = null;
        }
    };

    // Blink handler
    private BlinkController blinkHelper = new BlinkController(new Runnable() {

        // Each tick flips the current time view between visible and invisible; stopBlink forces it
        // visible again. A tick before the view has been looked up does nothing.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Update progress in UI
    private Runnable progressUpdater = new Runnable() {

        // Polls the player's position once a second and posts itself again only while the player
        // is playing, so the loop ends by itself on pause or stop; a position of -1 shows 0:00.
        // updatePlaybackUi starts the loop.
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Build the sharable 'listening to' string for a track: the title
    // followed by album, genre and year in parentheses, and the address
    // when the item wants it shared. Without a title, the address is used.
    private String buildListeningText(AudioItem audioItem) {
        String metadata = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String albumname  = audioItem.album;
                String genre      = audioItem.genre;
                String year       = audioItem.year;

                boolean hasAlbum  = (albumname != null && albumname.length() > 0);
                boolean hasGenre  = (genre != null && genre.length() > 0);
                boolean hasYear   = (year != null && year.length() > 0);

                // Examples: title Song with album Best and year 1999 gives Song (Best, 1999);
                // genre Jazz and year 1999 without an album give Song (Jazz, 1999); a year alone
                // gives Song (1999). With no album, genre or year the title stays bare.
                if (hasAlbum || hasGenre || hasYear) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text += albumname;
                        if (hasGenre) {
                            text += ", " + genre;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }

                    } else if (!hasGenre) {
                        if (hasYear) {
                            text += year;
                        }
                    } else {
                        text += genre;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }

                    title = text + ")";
                }

                // Remote items add a space and their address after the text, e.g. Song (Best)
                // followed by the item's uri; local items share only the text.
                if (audioItem.isRemote()) {
                    metadata = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    metadata = title;
                }
            } else {
                // Without a title the address alone is used; with neither, metadata stays empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    metadata = audioItem.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to string; for an item without title or
        // address the argument is empty, and the share handler checks the length of the result.
        return getString(R.string.listening_to, metadata);
    }

    // Check if we have a permission for something, and if not, ask
    // the user for one.
    private void saveWithPermission(int requestCode, int trackIndex) {
        // Stored first because the dialog listeners, onRequestPermissionsResult and
        // onActivityResult run later and need to know which sound type and which track the request
        // was for.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Codes 1, 2 and 3 stand for ringtone, notification and alarm here, in
        // onRequestPermissionsResult and in the context menu groups; the three places must stay in
        // step.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // After an earlier refusal an explanation is shown first: OK asks the system with the
            // stored code, while Cancel, Back or an outside tap clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio477203.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No need to show rationale, just ask.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already granted.
            switch (requestCode) {

                // Permission already granted: the sound is set at once and the pending pair
                // cleared; an unknown code sets nothing but still clears it.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Load a playlist file
    private void loadPlaylistFile(final long maxAgeMillisecs) {
        // Sends the manager a LOAD request for Audio477203_playlist.json with the maximum age
        // passed through; PlaylistManagerReceiver reacts to the manager's LOADED and NOT_LOADED
        // broadcasts.
        Intent loadIntent = new Intent(
                "com.dev.app.wadi3.safi.Audio477203.PlaylistManager.action.LOAD", null, this, Audio477203_PlaylistManager.class);

        loadIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME",
                ACTIVITY_ID + "_playlist.json");
        loadIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        startService(loadIntent);
    }

    // Fill the track info fields from a stream and its Shoutcast status.
    // The status can be null or empty.
    private void setStreamInfo(AudioItem item, TrackInfo info) {
        String shoutcast;
        // Any status other than null and TrackInfo.empty() fills both the title and the status
        // block; the comparison with TrackInfo.empty() uses != on the object.
        if (info != null && info != TrackInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title Radio and song title Tune give Radio, two line separators, then
            // Tune; an empty song title leaves just Radio. The status block lists online or
            // offline (status non-zero means online), listeners, peak, maximum and bitrate, one
            // per line.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        // Artist, album and year are set to empty strings so onPrepareDialog hides their rows; the
        // description always comes from the playlist item.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Show the information about a stream in the track info dialog.
    private void showStreamInfo(final AudioItem item, final TrackInfo info) {
        // The loader fields are cleared before posting, so a cancel of the progress dialog
        // arriving after the result no longer cancels anything.
        pendingLoader = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            // Dialog work is posted to uiHandler so it runs on the handler's thread even when the
            // metadata listener calls this method.
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog entirely, so the next request
                    // builds it anew and onPrepareDialog starts a fresh load.
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    setStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Change shuffle mode in the state indication
    // at the bottom of the activity
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {

            int colorFilter;

            // SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL resets the
            // icon and tints it inactive, and any other mode is tinted inactive and returns early.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;

                case SHUFFLE:
                    colorFilter = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    // Set shuffle mode to on or off, and update the indicator button to match the state.
    // If message is not empty, show a toast message.
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist ps = null;
        
        if (playlist != null) {
            // Turning shuffle on reshuffles the local list; the service's list, if any, gets the
            // same mode and is shuffled separately only when there is no local list or
            // sharesOrderWith reports false.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        if (audioService != null) {
            ps = audioService.getPlaylist();
        }
        
        if (ps != null) {
            ps.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !ps.sharesOrderWith(playlist)) {
                    ps.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save the preference for the playlist mode
        SharedPreferences prefs = getPrefs();
        // Stored under PLAYLIST_MODE as the enum name, which getShuffleMode reads back with
        // valueOf; a stored name that no longer exists in the enum makes valueOf throw
        // IllegalArgumentException.
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Change repeat mode in the state indication
    // at the bottom of the activity
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {

            int colorFilter;

            // ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
            // drawable, tinted inactive and active respectively, and any other value is tinted
            // inactive and returns early.
            switch (repeatMode) {

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    // Set currently playing track to be repeated.
    // If message is not empty, show a toast message
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the player, the local list and the REPEAT_MODE preference;
        // getRepeatMode reads the preference first, so it decides what the icons and menus show
        // next.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the preference for the repeat mode
        SharedPreferences prefs = getPrefs();
        // Same enum-name storage as the shuffle mode, so renaming a RepeatMode constant
        // invalidates stored values.
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Show a confirmation dialog with the given listeners.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel, so callers tell them apart by the which
        // argument: BUTTON_POSITIVE means OK, anything else a refusal.
        new android.support.v7.app.AlertDialog.Builder(this)
               .setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create().show();
    }

    // When audio plays or is paused, show
    // different play/pause buttons.
    private void updatePlayPauseButtons(boolean playing) {
        int visibility;
        // The pause button shows only when the player is playing and this list is its list; e.g. a
        // player busy with another list still shows play here.
        boolean isButtonVisible = (playing && isPlaylistActive());

        if (playButton == null)
            playButton = (ImageButton) findViewById((R.id.play));
        if (playButton != null) {
            visibility = isButtonVisible ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById((R.id.pause));
        if (pauseButton != null) {
            visibility = isButtonVisible ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    // Check if the file of a cached item is available.
    private boolean cachedFileExists(String fileName) {
        // False without a cache service or with an empty name; otherwise the service turns the
        // name into a path and the file system is checked. CacheSyncTask calls this from
        // doInBackground.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Check if uri is not null and not a 'bad html'.
    private boolean hasNewHtml(String uri) {
        // Compares with lastBadUrl, which holds a stream address; null gives false.
        if (uri != null && !uri.equals(lastBadUrl))
            return true;
        return false;
    }

    // Ask the user to allow changing system settings.
    private void requestWriteSettings(int requestCode, int trackIndex) {
        // OK opens the system page for this package's settings permission with request code 50;
        // onActivityResult then continues into saveWithPermission if access was given, and refusal
        // or cancel clears the pending pair.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dev.app.wadi3.safi"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hand the current playlist over to the audio service, keeping the
    // current track and playback state of the service's older copy.
    private void syncServicePlaylist(Playlist targetPlaylist) {
        // Without a service or a target nothing happens, not even the state copy.
        if (audioService != null && targetPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.checkState();

                // If the service's list is the same as this activity's list, the index transfer is
                // skipped and only the state is copied; a service list that is different and does
                // not match the target is kept, and the method returns before setPlaylist.
                if (!oldPlaylist.sameAs(playlist)) {

                    // Only a playlist for the same stream or podcast is replaced.
                    if (!oldPlaylist.matches(targetPlaylist)) {
                        return;
                    }

                    // The old list's index is trusted only if its item is the one the service is
                    // playing. Example: the old list says index 2 while the service plays the item
                    // at old index 4; that item is then looked up in the target, first as an item
                    // and then by address, and if found at 5, index 5 becomes current.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = targetPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = targetPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the target's own current index as it
                    // was.
                    if (targetPlaylist.isValidIndex(trackIndex)) {
                        targetPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Keep playing mode.
                targetPlaylist.state = audioService.getState();
            }

            // Also reached when the service had no list at all, in which case the target is handed
            // over unchanged apart from nothing being copied.
            audioService.setPlaylist(targetPlaylist);
            audioService.retryCount = 0;
        }
    }

    // Show only one toast message at the time.
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created lazily with empty text; null or empty messages never reach this
            // point.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Apply color of the toolbar text to some of the
    // gadgets in the music controls panel.
    // If the color is -1, use the color
    // of the currently active Toolbar theme.
    private void applyColors(int incomingColor) {
        // With -1 the active colour becomes the toolbar theme's primary colour and stays at its
        // previous value if no toolbar theme resolves; the inactive colour is derived from it
        // through the theme's secondary colour, or equals it without a theme.
        if (incomingColor == -1) {
            int toolBarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolBarResId != 0) {
                Context toolbarContext = ThemeUtils.createThemedContext(this, toolBarResId);
                activeColor = ThemeUtils.getPrimaryColor(toolbarContext);
            }
        } else {
            activeColor = incomingColor;
        }

        inactiveColor = activeColor;
        int toolBarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolBarResId != 0) {
            Context toolbarContext = ThemeUtils.createThemedContext(this, toolBarResId);
            inactiveColor = ThemeUtils.getSecondaryColor(toolbarContext, activeColor);
        }

        ImageView imageView;
        TextView textView;
        
        // Active tints go to play, pause, previous, next and the three texts; both indicators
        // start inactive, and updateShuffleIcon and updateRepeatIcon retint them by mode later.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
                
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    // Set ringtone, alarm, or notification sound.
    // The first parameter is the position of the track in the playlist.
    // The second parameter is one of the RingtoneManager.TYPE_* constants.
    private void setRingtone(int resourcePosition, int ringtoneType) {
        // Checks run in this order, each ending with its own toast: storage mounted, a playlist, a
        // valid item, not a live stream, and for the ringtone type a device with telephony. The
        // work itself is started in SetRingtoneService with the item, the playlist's folder and
        // the type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(resourcePosition)) {
            item = playlist.getItem(resourcePosition);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    // Set total time string for the currently playing track.
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById((R.id.time_total));
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    // Play a specific track
    private void playTrack(int resourcePosition) {
        // The local current index moves first, then the item is taken from the adapter at the same
        // position; with no adapter item there or no service, nothing is sent and only the index
        // has changed.
        if (playlist != null) {
            playlist.setCurrentIndex(resourcePosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = adapter != null ? (AudioItem) adapter.getItem(resourcePosition) : null;

        if (playItem != null && audioService != null) {
            // The whole list goes to the service and the intent carries the index, so the service
            // plays position N of this list; the same intent is used to bind when no connection
            // exists.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", resourcePosition);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            
            // With the service object known but not bound, the play intent also binds and the UI
            // refresh waits for onServiceConnected.
            if (!audioServiceBound) {
                audioServiceBindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Set current time string for the currently playing track.
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById((R.id.time_current));
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    // Name of the event category for analytics.
    private static String getEventName() {
        // Example: ACTIVITY_NAME Audio gives audio_event; the lower-casing uses the default
        // locale.
        return ACTIVITY_NAME.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other value throws
     * IllegalArgumentException, so callers may pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * statusText is updated even when no title view exists, because it is saved across recreation
     * and compared with no_track in several places.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById((R.id.track_title));
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Builds a playlist from the asset path and the stored modes, makes it the manager's current
     * list, and asks the manager to fill it from the four resource arrays and save it to
     * Audio477203_playlist.json. The refresh indicator runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio477203_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = "Audio477203/playlist_907809_532887_477203";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The list is handed to the manager before the intent is sent, so it is in place when the
        // EXPAND request arrives.
        Audio477203_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477203_track_files);
        expandIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477203_track_titles);
        expandIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477203_track_descriptions);
        expandIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477203_track_types);
        expandIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", ACTIVITY_ID + "_playlist.json");
        expandIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshing();
    }
    
    /**
     * Creates the adapter on first use and otherwise gives it the new playlist, then resyncs the
     * cache and restores the saved scroll row; finally it serves any autoplay request once both
     * playlist and service exist, with the same rule as onServiceConnected.
     */
    private void updatePlaylistView() {
        // Show the playlist in the activity's list

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio477203));

        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        syncCache();

        // Restore previous scroll position.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // getPreferences is private to this activity, while getPrefs names a shared file; the
            // scroll row lives in the former and the modes in the latter. Without a stored row the
            // list scrolls to 0.
            int scrollPos = preferences.getInt(PREF_KEY_TRACK_LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(scrollPos);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Start the track if the player is stopped, or paused with another list.
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay the method returns here and leaves the flag
                // untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }

            // Both kinds of request are cleared only when a service exists; without one they wait
            // for onServiceConnected.
            autoPlayPending = false;
        }
    }
    
    /**
     * Named file holding PLAYLIST_MODE and REPEAT_MODE; because the name does not include
     * ACTIVITY_ID, any screen opening this name sees the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.wadi3.safi.AudioActivity", MODE_PRIVATE);
    }

    // Get the repeat mode. The order of searching is as follows:
    //   - Get repeat mode from shared preferences.
    //   - Get repeat mode from playlist.
    //   - Get repeat mode from media service.
    //   - Get default repeat mode OFF.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The lookup has a default of OFF, so repeatMode is set whenever prefs exist and the
            // playlist and service fallbacks apply only when getSharedPreferences returns null; an
            // unknown stored name makes valueOf throw.
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }

    // Get the shuffle mode. The order of searching is as follows:
    //   - Get shuffle mode from shared preferences.
    //   - Get shuffle mode from playlist.
    //   - Get shuffle mode from media service.
    //   - Get default shuffle mode SEQUENTIAL.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As in getRepeatMode, a stored name always wins over the playlist and service; e.g. a
            // first run with nothing stored yields SEQUENTIAL from the default.
            String playlistModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeString);
        }
        
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
    // Save the list position, player state and current track
    // to the activity preferences.
    private void savePlaylistState() {
        // Nothing is saved before onCreate has made the layout manager; NO_POSITION, as with an
        // empty list, is stored as row 0. The state and index are written only when a playlist
        // exists.
        if (layoutManager != null) {
            int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPos == RecyclerView.NO_POSITION)
                listPos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(PREF_KEY_TRACK_LIST_INDEX, listPos);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    // Run the cache sync again with the current playlist and services; a sync still running is
    // cancelled first.
    private void syncCache() {
        // cancel(true) may interrupt the old task, whose loop also checks isCancelled for each
        // item; execute runs tasks on AsyncTask's serial executor, so the new one starts after the
        // old one ends and reads the fields as they are then.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Check if the current playlist is the audio service's playlist.
    private boolean isPlaylistActive() {
        // matches decides whether both lists stand for the same playlist; the pause button,
        // seeking, the seek bar and AudioServiceReceiver all depend on it.
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    // Check if we have write settings permission yet.
    private boolean canWriteSettings() {
        // Before API 23 (Android 6.0) no user grant exists for changing system settings, so true
        // is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    // Check if the device has telephony (or it cannot be told).
    private boolean isPhone() {
        // A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE
        // loses the ringtone entry.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Show the refresh progress in the refresh menu item, or remember
    // to do it once the menu item is ready.
    private void startRefreshing() {
        // Expanding the refresh item's action view is how progress is shown; before
        // onCreateOptionsMenu has found the item, progressWhenReady records the request instead.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    // Stop the refresh progress.
    private void stopRefreshing() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    // Reset the seek bar and the current time.
    private void resetProgress() {
        // The seek bar is looked up again if onStop dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Update the UI to match the current state of the player.
    private void updatePlaybackUi() {

        // Looked up on every call since onStop sets the field to null; a layout without a seek bar
        // leaves everything else untouched too, including the buttons and title.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                // Max is the track duration and progress the current position in the same unit,
                // e.g. duration 180000 and position 60000 put the thumb a third of the way; an
                // unprepared player keeps the bar at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The player's text is used only when no title is shown yet or it still reads
                    // no_track, so a title set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Title not set yet.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime;
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentTime = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int dur = audioService.getDuration();
                    setTotalTime(dur != -1 ? TimeFormatter.format(dur) : "0:00");

                    // Restart progress updater if state is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Installed only in the active case; a drag seeks the player only while this list
                // is still active, and the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Audio service not available, or current
            // playlist is not the active one.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            // recyclerView comes from onCreate; rows are redrawn after the controls are reset.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Run the PlaylistManager to save the playlist
    private void savePlaylistFile() {
        // The literal file name equals the ACTIVITY_ID-based name used for loading and expanding;
        // the list is handed to the manager before the SAVE intent is sent.
        Intent saveIntent = new Intent("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.action.SAVE", null,
                this, Audio477203_PlaylistManager.class);
        saveIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477203_playlist.json");

        Audio477203_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    // Start blinking the play time string.
    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    // Stop blinking the play time string and leave it visible.
    private void stopBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Icons follow the stored modes returned by getShuffleMode and getRepeatMode, not the
     * playlist's own fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Play the clicked track.
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position goes to playTrack, which checks the
        // adapter for an item there.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids name the action and item ids carry the row position, both read back in
     * onContextItemSelected: 6 info, 1 to 3 the sound types, 4 share, 11 to 13 and 19 cache
     * actions, 14 to 18 playback.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem listItem = playlist.getItem(position);

            if (listItem != null) {
                menu.setHeaderTitle(listItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone; notification and alarm sounds do not.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Each playback and cache entry is offered where its handler acts: pause and stop on
            // the track the service plays from this list, the cache entries on downloadable tracks
            // by their cache state.
            boolean current = isPlaylistActive() && playlist.isCurrentIndex(position);
            // Example: for the row the service plays from this list, pause (16) and stop (17)
            // appear; for any other row play uses group 14, while the current row when paused gets
            // play with group 15 plus stop.
            if (!current || !audioService.isPlaying()) {
                menu.add(current ? 15 : 14, position, 0, R.string.audio_context_menu_play);
            } else {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped()) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Mark as finished needs the player and either this row being current or a cache
            // service to store its progress.
            if (audioService != null && (current || audioCacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_mark_as_finished);
            }
            // Downloadable non-live items get cache entries; without a cache service the record
            // comes from CacheItem.empty(). A queued or downloading record offers cancel (13), a
            // downloaded one removal (19), anything else download and play (11) plus add to cache
            // (12).
            if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                CacheItem cacheItem = audioCacheService != null
                        ? audioCacheService.getCacheItem(listItem.uri) : CacheItem.empty();
                if (cacheItem.status == CacheItem.Status.QUEUED
                        || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_remove_from_cache);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download);
                    menu.add(12, position, 0, R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    // Get activity title for tracker.
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio477203_activity_title);
    }

    // Set activity type for tracker.
    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Get class names of the parent activities.
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Check whether parent activity is reachable.
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    // Show toolbar.
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the page opened by requestWriteSettings; once settings access is
        // given, the stored request continues into the storage permission step, otherwise it is
        // dropped.
        if (requestCode == 50) {
            // Returning from Write Settings dialog. Check if it has been enabled.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Control clicks in the activity's layout.
    @Override
    public void onClick(View view) {
        // Views without a handled id fall through with no effect.
        if (view == null)
            return;

        int viewId = view.getId();

        // Play hands this list to the service and plays its current index, or
        // DEFAULT_CURRENT_TRACK without a list; with no service object the tap does nothing.
        if (viewId == R.id.play) {
            // Start playing or continue playing
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : DEFAULT_CURRENT_TRACK);

                intent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            // Stop
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous track
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Without the active list only the local index moves and the rows redraw, so
                // nothing plays until play is pressed; next behaves the same way.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Next track
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Switch shuffle mode
            Playlist.ShuffleMode curShuffleMode = getShuffleMode();
            // Shuffle toggles between two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
            // to OFF, each step showing its own toast.
            if (curShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Switch repeat mode
            Playlist.RepeatMode curRepeatMode = getRepeatMode();

            switch (curRepeatMode) {

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
            }
        }
    }

    // Handle context menu selections
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are row positions set in onCreateItemContextMenu; -1 marks an item not made
        // there, which the superclass handles.
        int resourcePosition = item.getItemId();
        
        if (resourcePosition == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Info only stores the item and shows the progress dialog; onPrepareDialog for that dialog
        // starts the actual load.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(resourcePosition);
                if (currentItem != null) {
                    currentItem.type.isLiveStream();
                    pendingTrackItem = currentItem;
                    showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {

            // Sound types may need two permissions in turn: the system settings page when
            // canWriteSettings is false, then external storage in saveWithPermission; the code 1,
            // 2 or 3 travels through both steps.
            case 1:
                // Set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, resourcePosition);
                    } else {
                        requestWriteSettings(1, resourcePosition);
                    }
                    return true;
                }
                break;

            case 2:
                // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, resourcePosition);
                    } else {
                        requestWriteSettings(2, resourcePosition);
                    }
                    return true;
                }
                break;

            case 3:
                // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, resourcePosition);
                    } else {
                        requestWriteSettings(3, resourcePosition);
                    }
                    return true;
                }
                break;

            // An empty text from buildListeningText is replaced by the app label; a missing item
            // or playlist shows a toast and no share sheet.
            case 4:
                // Share
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(resourcePosition);
                        if (audioItem != null) {
                            String shareText = buildListeningText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AudioColors.getLabel(this, appLabelResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Builds a play intent for AudioService with the index, playlist id, manager prefix
            // and title, plus a pending intent that reloads Audio477203_playlist.json, and gives
            // the cache service a pending play intent to run after the download. Fresh request
            // codes from IdGenerator keep each PendingIntent distinct from earlier ones.
            case 11:
                // Download to cache and play when done.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(resourcePosition);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        int playRequestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = currentItem.title;
                        Intent playIntent = new Intent("com.dev.app.wadi3.safi.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", resourcePosition);
                        playIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio477203_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dev.app.wadi3.safi.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio477203_PlaylistManager.createLoadIntent(this,
                                "Audio477203_playlist.json");
                        playIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playAfterDownloadIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playAfterDownloadIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with the autoplay flag and the pending intent as
                            // extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(currentItem.uri, false, true,
                                        playAfterDownloadIntent);
                            } else {
                                // Let the cache service start and download it.
                                Intent cacheIntent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY_INTENT", playAfterDownloadIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null pending intent still counts as handled once the toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Like 11 without playing afterwards; the fallback intent carries AUTOPLAY false.
            case 12:
                // Download to cache only.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(resourcePosition);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(currentItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", currentItem.uri);
                        cacheIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            // Cancelling needs a bound cache service; otherwise the switch falls out and the
            // selection still counts as handled.
            case 13:
                // Cancel download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem currentItem = playlist.getItem(resourcePosition);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                        return true;
                    }
                }
                break;

            // Play on any row and play on the paused current row both go through playTrack.
            case 14:
            case 15:
                playTrack(resourcePosition);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop check again that the row is the current one of the active list, since
            // the player may have moved on while the menu was open.
            case 16:
                // Pause the current track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(resourcePosition)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                // Stop the current track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(resourcePosition)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // The cache record's progress is set to 0, and for the current row the player also
            // seeks to 0; rows redraw and the item returns true only when an adapter exists.
            case 18:
                // Rewind the track to the beginning.
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(resourcePosition)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(resourcePosition), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(resourcePosition), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletion uses the bound service when present, otherwise a DELETE intent starts the
            // service with the address.
            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(resourcePosition);
                    if (currentItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(currentItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", currentItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Cases that break out of the switch, e.g. a disabled option or a missing item, also
        // report the selection as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before the buttons are looked up, and the
        // RecyclerView and its layout manager exist before updatePlaylistView can run in the
        // fixed-playlist branch below.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio477203_activity_title);

        // Set up the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // NO_ID as inflated id lets the inflated root keep the id from its own layout; a failed
        // inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // Something didn't work, make the stub invisible.
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById((R.id.play));
        if (playButton !=  null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById((R.id.pause));
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = (ImageButton) findViewById((R.id.prev));
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById((R.id.next));
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById((R.id.indicator_shuffle));
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById((R.id.indicator_repeat));
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler view; several methods call getAdapter on it without
        // checking for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AudioColors.getDefaultNameResId(this);
        }

        boolean showingInfo;
        // A metadata load in flight counts as showing info, so the playlist reload below skips its
        // age limit.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_TRACK_BEING_LOADED);
            if (pendingTrackItem != null) {
                showingInfo = true;
            }
            trackInfoTitle         = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum         = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist        = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear          = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast     = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription   = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY       = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // Action bar refresh button and status text
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored text goes straight to the title view so the status line reappears
            // before the player reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        } else {
            showingInfo = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null && savedInstanceState == null) {
            // Read on a first creation only, not after a recreation; updatePlaylistView and
            // onServiceConnected reset it after use.
            autoPlayTrack = startIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK, DEFAULT_AUTOPLAY_TRACK);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is neither loading nor expanding, an expandable list is loaded from
        // file and a fixed list is built here at once; otherwise the activity waits for the
        // manager's broadcast, showing progress only during an expansion.
        if (!Audio477203_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio477203_track_types, R.array.Audio477203_track_files);
            if (playlistExpandable) {
                // Example: a normal start passes 86400000 ms, which is 24 hours, as the maximum
                // age; a restore with the info dialog up passes 0.
                refreshNeeded = true;

                // Load playlist from a file in the background. Reload
                // without age check if the track info is being shown.
                loadPlaylistFile(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                // A fixed list comes from the four resource arrays with the stored modes;
                // updatePlaylistView shows it and serves autoplay.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.assetPath = "Audio477203/playlist_907809_532887_477203";
                Playlist.PlaylistExpander filledExpander = builder.fromResources(this, R.array.Audio477203_track_files,
                        R.array.Audio477203_track_titles,
                        R.array.Audio477203_track_descriptions,
                        R.array.Audio477203_track_types);
                filledExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();

                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // After a recreation the saved flags are kept; on a first start they are
                // recomputed even though the manager is busy.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio477203_track_types, R.array.Audio477203_track_files);
            }

            if (Audio477203_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Set our activity's volume controls to music while this activity is in foreground.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColors use the toolbar theme until onToolbarSwatchReady supplies a swatch
        // colour.
        applyColors(-1);
    }
    
    // Creates dialogs for the activity.
    @Override
    protected Dialog onCreateDialog(int id) {
        // OK and cancel on the info dialog both clear showingTrackInfo so a recreation does not
        // reopen it. Cancelling the progress dialog stops the running metadata task and discards
        // the dialog; with no task running, cancelling leaves the fields alone.
        Dialog dialog;
        
        switch (id) {
        
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
                
            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon when enabled and removed
        // otherwise.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for an expandable list; a progress request made before the
        // menu existed is replayed now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy() {
        // Cancelling the loader keeps a late result from posting dialogs for this activity;
        // pendingTrackItem and audioService are cleared as well.
        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int itemId = item.getItemId();
        // This entry only shows a toast. Refresh saves the scroll state and expands again; the
        // shuffle entries change the mode but report unhandled, so the superclass also receives
        // them.
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

        } else if (itemId == R.id.refresh) {
            // Expand playlist again.
            savePlaylistState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;

        } else if (itemId == R.id.repeat_mode_all) {
            // Repeat all tracks
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat mode off
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            // Repeat single track
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.share) {
            // Share current status.
            String msg = "";

            // A prepared player supplies its now-playing text unless it reads no_track, followed
            // by a space and the address of a remote item; without a prepared player the local
            // current item is described instead, and an empty result falls back to the app label.
            if (audioService != null && audioService.isPrepared()) {
                // Use the text of the currently playing track.
                String metadata = audioService.getNowPlayingText();
                if (metadata != null && metadata.length() > 0
                        && !metadata.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, metadata);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Use the track information.
                msg = buildListeningText(playlist.getCurrentItem());
            }

            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AudioColors.getLabel(this, appLabelResId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(shareIntent);

            handled = true;
            
        } else if (itemId == R.id.shuffle_mode_off) {
            // Shuffle mode off
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            
        } else if (itemId == R.id.shuffle_mode_on) {
            // Shuffle mode on
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;

        } else if (itemId == R.id.stop) {
            // Stop
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

            handled = true;

        } else {
            handled = false;
        }

        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected void onPause() {
        // The scroll row and list state are saved on every pause so updatePlaylistView can restore
        // the row after a reload.
        super.onPause();

        // Save playlist state in the activity preferences.
        savePlaylistState();

        retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showDialog: for the info dialog it fills the inflated view from the
        // trackInfo fields, and for the progress dialog it starts the metadata load for
        // pendingTrackItem or closes the dialog when there is nothing to load.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_ID_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A null or empty title shows track_has_no_title.
                        titleTextView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
                                getString(R.string.track_has_no_title) : trackInfoTitle));
                    }

                    // Hide the fields that have no value.
                    View infoHeaderView;
                    View infoLineView;
                    TextView infoTextView;

                    infoHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                    infoLineView   = trackInfoView.findViewById(R.id.artist_line);
                    infoTextView   = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each field shows heading, divider and text together or hides all three, so
                    // empty artist, album, year, status or description leave no gaps.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (infoHeaderView != null)
                            infoHeaderView.setVisibility(View.VISIBLE);
                        if (infoLineView != null)
                            infoLineView.setVisibility(View.VISIBLE);
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeaderView != null)
                            infoHeaderView.setVisibility(View.GONE);
                        if (infoLineView != null)
                            infoLineView.setVisibility(View.GONE);
                        if (infoTextView != null)
                            infoTextView.setVisibility(View.GONE);
                    }

                    infoHeaderView = trackInfoView.findViewById(R.id.album_heading);
                    infoLineView   = trackInfoView.findViewById(R.id.album_line);
                    infoTextView   = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (infoHeaderView != null)
                            infoHeaderView.setVisibility(View.VISIBLE);
                        if (infoLineView != null)
                            infoLineView.setVisibility(View.VISIBLE);
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeaderView != null)
                            infoHeaderView.setVisibility(View.GONE);
                        if (infoLineView != null)
                            infoLineView.setVisibility(View.GONE);
                        if (infoTextView != null)
                            infoTextView.setVisibility(View.GONE);
                    }

                    infoHeaderView = trackInfoView.findViewById(R.id.year_heading);
                    infoLineView   = trackInfoView.findViewById(R.id.year_line);
                    infoTextView   = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (infoHeaderView != null)
                            infoHeaderView.setVisibility(View.VISIBLE);
                        if (infoLineView != null)
                            infoLineView.setVisibility(View.VISIBLE);
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeaderView != null)
                            infoHeaderView.setVisibility(View.GONE);
                        if (infoLineView != null)
                            infoLineView.setVisibility(View.GONE);
                        if (infoTextView != null)
                            infoTextView.setVisibility(View.GONE);
                    }

                    infoHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    infoLineView   = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoTextView   = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (infoHeaderView != null)
                            infoHeaderView.setVisibility(View.VISIBLE);
                        if (infoLineView != null)
                            infoLineView.setVisibility(View.VISIBLE);
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoShoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeaderView != null)
                            infoHeaderView.setVisibility(View.GONE);
                        if (infoLineView != null)
                            infoLineView.setVisibility(View.GONE);
                        if (infoTextView != null)
                            infoTextView.setVisibility(View.GONE);
                    }

                    infoHeaderView = trackInfoView.findViewById(R.id.description_heading);
                    infoLineView   = trackInfoView.findViewById(R.id.description_line);
                    infoTextView   = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (infoHeaderView != null)
                            infoHeaderView.setVisibility(View.VISIBLE);

                        if (infoLineView != null)
                            infoLineView.setVisibility(View.VISIBLE);

                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoDescription);
                            infoTextView.setVisibility(View.VISIBLE);

                            // Restore the scroll position of the dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known; the offset comes from the saved
                                // state or 0 after a new load.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (infoHeaderView != null)
                            infoHeaderView.setVisibility(View.GONE);

                        if (infoLineView != null)
                            infoLineView.setVisibility(View.GONE);

                        if (infoTextView != null)
                            infoTextView.setVisibility(View.GONE);
                    }
                }
                break;
                
            case DIALOG_ID_GETTING_TRACK_INFO:
                // Copied into a final local so the listeners below keep the item after
                // pendingTrackItem is cleared.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        // Load the Shoutcast status of a live stream,
                        // unless the address has already failed.
                        if (hasNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;

                            MetadataTask.Listener listener = new MetadataTask.Listener() {

                                @Override
                                public final void onTrackInfo(TrackInfo info) {
                                    if (info == null) {
                                        // Do not ask the same address again.
                                        lastBadUrl = audioItem.uri;
                                    }
                                    showStreamInfo(audioItem, info);
                                }
                            };

                            // The task receives the address and reports through the listener;
                            // pendingLoader holds it so a dialog cancel can stop it.
                            AudioInfoTask task = new AudioInfoTask(listener);
                            pendingLoader = task;
                            task.execute(new String[]{audioItem.uri});
                            return;
                        }

                        // An address that failed before is not asked again; the dialog is shown
                        // with TrackInfo.empty() passed as the status.
                        showStreamInfo(audioItem, TrackInfo.empty());
                        return;
                    }

                    pendingTrackItem = audioItem;

                    MetadataTask.Listener metadataListener = new MetadataTask.Listener() {

                        @Override
                        public final void onTrackInfo(TrackInfo tags) {
                            // Null tags leave album, artist and year null and take the title from
                            // the playlist item; a non-empty tag title wins, e.g. tag Song over
                            // item title song.mp3.
                            String title = tags != null ? tags.title : null, album = tags != null ? tags.album : null, artist = tags != null ? tags.artist : null, year = tags != null ? tags.year : null;
                            trackInfoTitle = title != null && title.length() > 0 ? title
                                    : audioItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;

                            pendingLoader = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset items are opened by file descriptor from the app's assets; any other
                    // item is read from its address by FileInfoTask.
                    if (audioItem.isAsset()) {
                        // Read the tags of a file in the assets.
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        pendingLoader = assetTask;

                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and file "a.mp3" give "music/a.mp3"; an
                            // empty or null folder, or a null playlist, leaves the file name alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;

                        } catch (IOException x) {
                            // When the asset cannot be opened the dialog still appears, with the
                            // playlist title and description from setStreamInfo and no status.
                            x.printStackTrace();

                            pendingLoader = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                // Show whatever we have.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        setStreamInfo(audioItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Read the tags of a remote file.
                    FileInfoTask urlTask = new FileInfoTask(metadataListener);
                    pendingLoader = urlTask;
                    urlTask.execute(new String[]{audioItem.uri});
                    return;
                }

                // Without a pending item the progress dialog is just closed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        
        // Update shuffle mode indicator.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        // The checked submenu entries follow the stored modes each time the menu opens; any repeat
        // mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem smi = subMenu.findItem(menuItemId);
                if (smi != null) {
                    smi.setChecked(true);
                }
            }
        }

        // Update repeat mode indicator.
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                }
                MenuItem smi = subMenu.findItem(menuItemId);
                if (smi != null) {
                    smi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from saveWithPermission, and pendingTrackIndex holds the track
        // position. An empty grantResults, as when the request is interrupted, counts as denied.
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, granted or not, so a later request starts from -1.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Reload or expand the playlist depending on the playlist manager's status.
    @Override
    protected void onRestart() {
        // Only expandable lists react: an EXPANDED manager status expands again and SAVED reloads
        // the file with the 24-hour limit; other statuses leave the list as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();

            PlaylistStatus status = Audio477203_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Save UI state changes to the savedInstanceState.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The whole track info state is written even when no dialog is showing, and onCreate reads
        // it back unconditionally.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(STATE_TRACK_BEING_LOADED, pendingTrackItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_7_HTML, lastBadUrl);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    // Connect to audio player service and register the receivers when the activity starts.
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent both names the service and is used for binding; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!audioServiceBound && !audioServiceBindPending) {
            audioServiceBindPending = true;
            Intent connectIntent = new Intent("com.dev.app.wadi3.safi.audio.action.START", null, this, AudioService.class);
            connectIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
            bindService(connectIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player, for the cache entries and the sync.
        if (!audioCacheBound) {
            // bindService's return value becomes the flag, so a failed bind is tried again on the
            // next onStart.
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while null, and onStop unregisters and
        // nulls it, so each is registered at most once per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.wadi3.safi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.wadi3.safi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.wadi3.safi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.wadi3.safi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.wadi3.safi.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        
        // Restore GUI.
        updatePlaybackUi();
    }

    // Save the playlist if needed, disconnect from the service and
    // unregister the receivers.
    @Override
    protected void onStop() {
        // An expandable list is saved unless the manager is already saving or expanding.
        super.onStop();

        if (playlistExpandable && !Audio477203_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // The sync task is cancelled before the services are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from audio player
        if (audioServiceBound || audioServiceBindPending) {
            unbindService(playerConnection);
            audioServiceBound = false;
            audioServiceBindPending = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached views are dropped so the next start looks them up in the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
        // -1 means no background color. The swatch color is applied to the controls either way,
        // where -1 again means the theme color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Apply colors to the contents of the music controls panel.
        applyColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Broadcast receiver for the Set Ringtone Intent Service.
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.wadi3.safi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receiver for broadcasts from the PlaylistManager service that loads
    // the playlist from file and expands the track details.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED take the manager's current list, copy the stored modes onto it, pass
         * it to the service through syncServicePlaylist and refresh the view; NOT_LOADED falls
         * back to expanding; of the rest, only ERROR reaches the status switch.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local list; e.g. a service with no list, or one matching the old list, is
                // given the new list too.
                boolean usingService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist newPlaylist = Audio477203_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // Connect the UI to the new playlist.
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateModeIcons();

                    // A successful load is written straight back to file; an expansion is not
                    // saved here because its intent already set SAVE_AFTER_EXPANDING.
                    savePlaylistFile();

                    // Link the player to the playlist, but don't
                    // start the player.
                    if (usingService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // We have new data, refresh playback controls.
                    updatePlaybackUi();

                    // Restore blinking if music is paused.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }

            if ("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading does not produce a list, a full expansion starts with the refresh
                // indicator shown.
                expandPlaylist();
                return;
            }

            if ("com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean usingService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist newPlaylist = Audio477203_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // Connect the UI to the new playlist.
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateModeIcons();

                    if (usingService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Progress stops even when the manager returned no list.
                stopRefreshing();
                return;
            }

            // Only ERROR passes this test; PLAYLIST_SAVED and other actions end here without
            // effect. ERROR_EXPANDING stops the indicator, the other statuses change nothing, and
            // a status name unknown to PlaylistStatus makes valueOf throw.
            if (!"com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dev.app.wadi3.safi.Audio477203.PlaylistManager.broadcast.ERROR".equals(action)) {

                String result = intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS");
                if (result != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                            
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        default:
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any DOWNLOADED, DELETED or LOADED broadcast from the cache reruns the sync so the
            // rows show the new state.
            syncCache();
        }
    }

    // Receiver for broadcasts from the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        /**
         * Broadcasts are ignored unless this list is the service's, so playback of another list
         * never moves these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the active playlist is of interest.
            if (!isPlaylistActive())
                return;

            if ("com.dev.app.wadi3.safi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dev.app.wadi3.safi.extra.STATE");
                intent.getIntExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);

                // A null or unknown state string makes valueOf throw. Preparing shows pause and
                // resets the time, Stopped resets progress and clears a real title, Playing
                // refreshes everything, and Paused shows play and blinks the time.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // After every state change the cache statuses are resynced and the rows redrawn.
                syncCache();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                
            } else if ("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions from the service move the bar and time only once the bar has been
                // looked up.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.dev.app.wadi3.safi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                
            } else if ("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dev.app.wadi3.safi.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, a real title is replaced by an
                // empty one, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Keep the title empty while stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
                
            } else if (!"com.dev.app.wadi3.safi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dev.app.wadi3.safi.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line; an error without a message leaves it
                // unchanged.
                String errorMessage = intent.getStringExtra("com.dev.app.wadi3.safi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Bring the cache states of the playlist's items up to date with the
    // cached files and the player's state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; doInBackground reads the activity's fields directly
         * from its worker thread.
         */
        Audio477203 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and service are read once at the start, so a later swap in the activity
            // does not affect a pass already running.
            Playlist list = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                // With caching off, every record marked downloaded is reset; with auto download
                // off, queued items are left queued.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean active = list.matches(audioService.getPlaylist());
                    AudioItem current = active ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            // For each known address: a downloaded record whose file is missing or
                            // whose storage is off is reset to not downloaded; a DOWNLOADED status
                            // without the flag becomes downloaded if the file exists, otherwise
                            // NONE. Example: caching off and a downloaded record give
                            // setDownloaded false.
                            if (activity.audioCacheService.isKnown(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // The status comes from the record fetched before the updates
                                // above.
                                CacheItem.Status status = cacheItem.status;
                                // Queued items start downloading when auto download is on; a
                                // PLAYING or STREAMING record on any item other than the active
                                // list's current one is set to STOPPED.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!active || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of the active list then gets STREAMING, PLAYING or
                            // PAUSED from the player; a player neither playing nor paused leaves
                            // its record alone through continue.
                            if (active && isCurrent) {
                                CacheItem.Status playingStatus;
                                if (audioService.isPlaying()) {
                                    playingStatus = audioService.isStreaming()
                                            ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, playingStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are reconciled; playing statuses
                    // are not touched.
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isKnown(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag tells onPostExecute whether the rows need redrawing.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows redraw only when the task was not cancelled, something changed and the recycler
            // view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
