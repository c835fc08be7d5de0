/*
 * Shows one audio playlist as a scrolling list with a control bar (play, pause, previous, next,
 * shuffle, repeat and a seek bar), and drives a bound AudioService for playback and a bound
 * AudioCacheService for downloads and cached files. The playlist is either built at once from
 * resource arrays in onCreate or, when expandable, loaded and expanded by
 * Audio477200_PlaylistManager through service intents, with the results coming back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers four local
 * receivers, and onStop saves, unbinds and unregisters them again. Player broadcasts update the
 * controls and rerun CacheSyncTask, which checks cache entries against the files on disk and the
 * playback state. Row context menus send track actions (ringtone permission steps, share, the info
 * dialog, download and cache) through onContextItemSelected.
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
import android.graphics.Color;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and also takes the adapter's row click and context menu
 * callbacks, so control buttons, list rows and row menus all call back into this one instance.
 */
public class Audio477200 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Extra key for the playlist position to play; playTrack, the play button and the download
     * autoplay intent all put it on intents aimed at AudioService.
     */
    private static final String EXTRA_TRACK_INDEX = "com.dev.app.wadi3.safi.extra.TRACK_INDEX";
    /**
     * Preferences file that getPrefs opens for the shuffle and repeat modes; it is separate from
     * getPreferences(MODE_PRIVATE), which savePlaylistState writes and setupAdapter reads for the
     * list scroll position.
     */
    private static final String SHARED_PREFS_NAME = "com.dev.app.wadi3.safi.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; only the key strings
     * matter, and both sides must use the same constant.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Pieces that buildNowPlayingText uses to append the metadata after a title, e.g. title
     * "Song", artist "A" and year "1999" give "Song (A, 1999)".
     */
    private static final String TITLE_PART_PREFIX = " (";
    private static final String TITLE_PART_SEPARATOR = ", ";
    private static final String TITLE_PART_SUFFIX = ")";
    /**
     * Joins playlist.folder and an asset track's uri before AssetManager.openFd in
     * onPrepareDialog.
     */
    private static final String PATH_SEPARATOR = "/";

    // Intent actions
    private static final String ACTION_DOWNLOAD_CACHE = "com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD";
    /**
     * Both actions start AudioCacheService by intent, and they are used only when the cache
     * service is not bound; while it is bound, its methods are called directly.
     */
    private static final String ACTION_DELETE_CACHE = "com.dev.app.wadi3.safi.AudioCache.action.DELETE";

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog flow; the progress dialog
     * stays up while metadata is fetched, and showTrackInfoOnUi then swaps it for the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These codes are also kept in pendingRequestCode, and each one selects the ringtone type when
     * the result arrives. REQUEST_WRITE_SETTINGS (50) comes back through onActivityResult instead.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids for row context menu entries; onCreateItemContextMenu passes the row position as
     * the item id, so onContextItemSelected reads the action from getGroupId and the position from
     * getItemId.
     */
    private static final int IDM_RINGTONE = 1;
    private static final int IDM_NOTIFICATION_SOUND = 2;
    private static final int IDM_ALARM_SOUND = 3;
    private static final int IDM_TRACK_INFO = 6;
    private static final int IDM_SHARE = 4;
    private static final int IDM_DOWNLOAD = 11;
    private static final int IDM_ADD_TO_CACHE = 12;
    private static final int IDM_START_PLAYBACK = 14;
    private static final int IDM_PLAY = 15;
    private static final int IDM_PAUSE_PLAYBACK = 16;
    private static final int IDM_STOP_PLAYBACK = 17;
    private static final int IDM_REMOVE_FROM_CACHE = 19;
    private static final int IDM_CANCEL_DOWNLOAD = 13;
    private static final int IDM_MARK_AS_FINISHED = 18;

    private static boolean defaultAllow = true;
    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even while titleView is null; refreshPlayerUi
     * compares it with the no_track string before replacing the title, and it is saved in the
     * instance state.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * clears only serviceBound, so the code checks this field for null before each use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected; onStop
     * unbinds the cache connection only while it is true.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync is tracked; syncCache cancels the previous task before starting a new one,
     * and onStop cancels it and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Body of the info dialog, inflated in onCreateDialog and filled on each show in
     * onPrepareDialog; onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Read from the dialog's ScrollView in onSaveInstanceState and applied with a posted scrollTo
     * in onPrepareDialog; showTrackInfoOnUi resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, saved in the bundle and shown by
     * onPrepareDialog; showTrackInfo sets artist, album and year to empty strings, so those
     * sections stay hidden unless a restored bundle holds text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched. Non-null means the progress dialog is working on it;
     * it is saved as "GettingTrackInfo", so after recreation the fetch starts again and onCreate
     * loads the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfoOnUi clears it once a result arrives.
     */
    MetadataTask currentInfoTask;
    /**
     * Live stream URI whose last metadata fetch returned null; isNewBadHtml compares against it,
     * so that stream shows empty info without a new fetch, and it survives recreation under
     * STATE_LAST_BAD_HTML.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it decides
     * whether onCreate loads rather than builds, whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to be played once both a playlist and the service are present; setupAdapter
     * and onServiceConnected check it after autoPlayTrack and clear it.
     */
    private boolean autoPlayRequested;

    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view serves as the busy indicator; it is null until
     * onCreateOptionsMenu runs and whenever needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Records an animation start requested while refreshItem was null; onCreateOptionsMenu replays
     * it, and it is kept across recreation.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is on screen; OK or cancel clears it, and a restored true value
     * makes onCreate load the playlist with max age 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheItemHolder cacheHandle;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stays -1 until onCreate takes the default from AudioColors; the share actions use it for the
     * fallback label when no track text is available.
     */
    int appLabelResId = -1;
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message updates the same toast instead of creating
     * another.
     */
    private Toast toast = null;
    /**
     * These starting values hold only until applyToolbarTheme, which onCreate calls, replaces
     * them; iconColor tints the controls and indicatorColor tints shuffle and repeat when they are
     * off.
     */
    private int iconColor = -0x20000001;
    private int indicatorColor = -0x20000001;
    /**
     * serviceBinding marks a bindService call whose connection has not yet arrived; onStart checks
     * both flags to avoid binding twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * All start true; they decide which row menu entries appear and are checked again when an
     * entry is chosen.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean allowShareMenu = true;
    /**
     * Flipped on each blinker tick to alternate the elapsed time between shown and hidden.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted from the metadata
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Position from the launching intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none. Whichever of setupAdapter and onServiceConnected first has both a playlist and
     * the service acts on it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; Android calls both callbacks on the main thread, so they touch
     * views directly.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // Takes the service from the binder's reference; refreshPlayerUi and the checks below
            // all handle a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            // A paused session on this list makes the elapsed time blink as the pause cue, as the
            // Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciles the two playlists. If the service already holds a non-empty list that
            // matches this one, the activity adopts the service's instance so both share one
            // current index and state; a missing or empty service list is replaced with the
            // activity's. A non-matching list on the service is left alone, so playback of another
            // list continues.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // retryCount 0 and autoplay off are set on every handover to the service,
                        // here and in playTrack, the play button and the pause, stop and
                        // mark-finished menu items.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay from the intent fires only if nothing would be interrupted: the service
                // is stopped, or paused on a different list. Example: AutoPlayTrack 3 while the
                // service is paused on this same list leaves it paused, and the request is still
                // cleared.
                if (autoPlayTrack >= 0) {
                    boolean isMatchingPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isMatchingPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayRequested = false;
                } else if (autoPlayRequested) {
                    playTrack(0);
                    autoPlayRequested = false;
                }
            }

            // Repaints the shuffle and repeat icons from the stored modes now that the service is
            // there.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // audioService keeps its reference; only the bound flag changes.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // Gives the service its two file names before the first sync, which reads cache
            // entries through audioCacheService and therefore must run after this assignment.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio477200_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time view; stopBlink stops the ticks and forces the view
     * visible so it is not left hidden.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position once a second and reschedules itself only while the service is
     * playing, so a pause or stop ends the loop on its own; a position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title, then the non-empty ones of artist, album and
     * year in parentheses, then the URI for remote items, all formatted into listening_to.
     * Example: title "Song", no artist, album "Best", year "2001" gives "Song (Best, 2001)". A
     * track without a title falls back to its URI alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String shareText = item.title;
            if (item.artist != null && item.artist.length() > 0 || item.album != null
                    && item.album.length() > 0 || item.year != null && item.year.length() > 0) {
                shareText += TITLE_PART_PREFIX;
                if (item.artist != null && item.artist.length() > 0) {
                    shareText += item.artist;
                    if (item.album != null && item.album.length() > 0) {
                        shareText += TITLE_PART_SEPARATOR + item.album;
                    }
                    if (item.year != null && item.year.length() > 0) {
                        shareText += TITLE_PART_SEPARATOR + item.year;
                    }
                } else if (item.album != null && item.album.length() > 0) {
                    shareText += item.album;
                    if (item.year != null && item.year.length() > 0) {
                        shareText += TITLE_PART_SEPARATOR + item.year;
                    }
                } else if (item.year != null && item.year.length() > 0) {
                    shareText += item.year;
                }
                shareText += TITLE_PART_SUFFIX;
            }
            text = shareText;
            // Remote items also carry their URI so the recipient can reach the stream; a space
            // separates it from any title text.
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }

        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Makes sure external storage may be written before setRingtone runs. If it is already
     * granted, the sound is set at once; if the system asks for a rationale, an explanation dialog
     * comes first; otherwise the system prompt is shown and onRequestPermissionsResult finishes
     * the work.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // pendingRequestCode holds the REQUEST_PERMISSION_* code and pendingTrackIndex holds the
        // playlist position, which setRingtone and onRequestPermissionsResult read. Both return to
        // -1 once the request finishes, is declined or is cancelled, and -1 in either one means no
        // request is pending.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals requestCode at this point.
                                        // Requesting with it sends the result to
                                        // onRequestPermissionsResult under the same
                                        // REQUEST_PERMISSION_* code, and that code picks the
                                        // ringtone type there.
                                        ActivityCompat.requestPermissions(Audio477200.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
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
                // The answer arrives in onRequestPermissionsResult, which reads the
                // pendingTrackIndex set above.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held, so the sound type is picked from the request code and set
            // right away; an unknown code sets nothing and only clears the pending state.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM_SOUND:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge on as
     * milliseconds, e.g. 24*60*60*1000 = 86,400,000 for one day. The outcome comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.dev.app.wadi3.safi.Audio477200.PlaylistManager.action.LOAD", null,
                this, Audio477200_PlaylistManager.class);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477200_playlist.json");
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the fields that onPrepareDialog shows. For a stream TrackInfo that is not the
     * TrackInfo.empty() instance (a reference comparison), the current song title is added after a
     * blank line, and the stream block lists status, listeners, peak, maximum and bitrate, one per
     * line. Otherwise only the item's title and description are used.
     */
    private void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
        if (trackInfo != null
                && trackInfo != TrackInfo.empty() && trackInfo.isStream()) {
            final String LINE_SEPARATOR = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR
                        + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 counts as offline and any other value as online.
            trackInfoShoutcast =
                    (trackInfo.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)) + LINE_SEPARATOR;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners) + LINE_SEPARATOR;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners) + LINE_SEPARATOR;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners) + LINE_SEPARATOR;
            trackInfoShoutcast += getString(R.string.metadata_bitrate,
                    trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Reached from the metadata task listeners and directly for known bad streams. It clears the
     * task fields at once, then posts to the handler so the dialog swap runs on the main thread. A
     * null result for a live stream stores its URI in lastBadUrl, so the next info request for
     * that stream skips the fetch.
     */
    private void showTrackInfoOnUi(final AudioItem item, final TrackInfo trackInfo) {
        currentInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog entirely, so it is not
                    // brought back if the activity is recreated.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(item, trackInfo);
                    // A new info dialog starts at the top; only a restored dialog reuses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (trackInfo == null && item.type.isLiveStream()) {
                        lastBadUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, stores it, updates the
     * icon and shows an optional toast. The service's list is shuffled on its own only when
     * sharesOrderWith says it does not already share its order with the activity's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || servicePlaylist.sharesOrderWith(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences sp = getPrefs();
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the control color; SEQUENTIAL and any other value reset the icon and switch to
     * the secondary indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int color = iconColor;
            switch (mode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences sp = getPrefs();
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in indicatorColor, ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color = iconColor;
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils
                            .resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument; back or a
     * touch outside goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog dialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. The playing flag counts only when the service
     * plays this activity's list, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves the cache file name through the bound service and checks the disk; false when the
     * service is unbound or the name is null or empty. CacheSyncTask calls it on its background
     * thread.
     */
    private boolean isCacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URI that differs from lastBadUrl. While lastBadUrl is null, every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null
                && !uri.equals(lastBadUrl);
    }

    /**
     * From API 23, setting sounds needs write-settings access, which only the system settings
     * screen grants. The dialog opens that screen for this package; on return, onActivityResult
     * checks canWriteSettings and, with the pending code and index still set, goes on to
     * requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.dev.app.wadi3.safi"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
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

    // Moves the service's playlist over to the newly loaded one, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When sameAs reports that the service holds this activity's current list, the new
                // list is taken as it is. Otherwise the new list is handed over only if it matches
                // the service's list, and the service's playing track is then looked up in it.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Lookup order: the service's index if it still points at the playing item,
                    // else item equality, else the URI. Example: the service is on index 4 and
                    // that item is at index 2 in the new list, so indexOf gives 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Not found (-1) or out of range leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Carries the playback state over, so the new list reflects whether the service is
                // playing.
                newPlaylist.state = audioService.getState();
            }
            // Apart from the early return above, the service ends up on newPlaylist, including
            // when it had no list before.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the control colors. A white foreground, which onCreate passes before any swatch
     * exists, takes the primary color of toolbar_theme when that attribute resolves; any other
     * foreground is used as it is. indicatorColor is the theme's secondary color derived from
     * iconColor, or iconColor itself when no theme is set.
     */
    private void applyToolbarTheme(int toolbarForegroundColor) {
        if (toolbarForegroundColor == Color.WHITE) {
            final int toolbarTheme =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils
                        .createThemedContext(this, toolbarTheme));
            }
        } else {
            iconColor = toolbarForegroundColor;
        }

        indicatorColor = iconColor;
        final int toolbarTheme =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), iconColor);
        }

        final ImageView playImageView =
                (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView =
                (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(iconColor);
        }
        final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImageView =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImageView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(iconColor);
        }
    }

    /**
     * Last step for all three sound types: it needs mounted external storage, a playlist and a
     * valid item. Live streams are refused; a ringtone needs a phone radio, but notification and
     * alarm sounds do not. SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type, and its broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (null != playlist) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (null != item) {
                    if (item.type.isLiveStream() == true) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony()
                                || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Sets the current index, hands the list to the service and sends it a play intent carrying
     * the index. Starting the service keeps it running apart from the binding, and it is bound
     * here only when not yet bound. titleView is cleared so refreshPlayerUi looks it up again and
     * takes the service's now-playing text. Nothing is sent when the adapter returns no item or
     * the service is not connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item =
                adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);
            titleView = null;
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Builds the event name "audio_event" from the activity type word.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string for the toasts; only the three types used
     * in this class are accepted, and any other value throws.
     */
    private String getTypeLabel(int type) {
        final int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * statusText changes even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds a placeholder playlist from the asset path and the stored modes, publishes it through
     * the manager's static setter, and asks the manager service to expand it from the four
     * resource arrays and save the JSON afterwards. The result comes back as PLAYLIST_EXPANDED, or
     * as ERROR with ERROR_EXPANDING, and both stop the animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dev.app.wadi3.safi.Audio477200.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio477200_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio477200/playlist_907809_532887_477200";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio477200_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio477200_track_files);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio477200_track_titles);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio477200_track_descriptions);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio477200_track_types);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477200_playlist.json");
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list: the adapter is created once, and after that only its
     * playlist is swapped. It then reruns the cache sync, restores the saved scroll position and,
     * if the service is already connected, performs any pending autoplay under the same conditions
     * as onServiceConnected.
     */
    private void setupAdapter() {
        if (null == recyclerView) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio477200));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (null != settings) {
            int position = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) { // Explicit track number
                boolean isMatchingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isMatchingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayRequested) { // Autoplay first track
                boolean isMatchingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isMatchingPlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayRequested = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, OFF when none is stored. valueOf throws on a name outside the
     * enum, so stored values must stay valid enum names; the fallback chain applies only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences sp = getPrefs();
        Playlist.RepeatMode mode = null;

        if (sp != null) {
            final String modeName =
                    sp.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same as getRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences sp = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (sp != null) {
            final String modeName =
                    sp.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for setupAdapter to
     * scroll back to, together with the playlist state and current index, in the activity's own
     * preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                final SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's list matches this activity's; it does not check the playback state,
     * so a paused or stopped service on this list also counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 write-settings access comes with the install, so it counts as granted there.
     */
    private boolean canWriteSettings() {
        boolean ok;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        } else {
            ok = true;
        }

        return ok;

    }

    /**
     * A device reporting PHONE_TYPE_NONE cannot take a ringtone; a missing TelephonyManager is
     * treated as a phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Expands the refresh item's action view as the busy indicator; before the menu exists, the
     * request waits in refreshPending.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Rebuilds the control bar from the service. When the service plays this list, seeking is
     * enabled, the maximum is set to the duration, the times and the title are shown, and the
     * one-second poll starts if playing; otherwise everything resets to 0:00 with the no_track
     * title and the rows are redrawn. Each call installs a new seek listener in place of the old
     * one.
     */
    private void refreshPlayerUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null
                    && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, or
                    // the current text is null or no_track, so an error text shown by a broadcast
                    // stays.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        progressBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        progressBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    final int duration = audioService.getDuration();
                    positionText = duration != -1 ? TimeFormatter.format(duration)
                            : "0:00";
                    setTotalTime(positionText);

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        // Only drags by the user seek; the poll's setProgress calls also reach
                        // this listener, with fromUser false. The label follows the thumb even
                        // when the service plays another list, but no seek is sent then.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String positionText = TimeFormatter.format(progress);
                            setCurrentTime(positionText);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar s) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist is published through the manager's
     * static setter before the save starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dev.app.wadi3.safi.Audio477200.PlaylistManager.action.SAVE", null,
                this, Audio477200_PlaylistManager.class);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477200_playlist.json");
        Audio477200_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs the cache sync again with the current playlist and services; a sync still running is
     * cancelled first.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and the services through this reference when it runs, not
        // when it is created.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void startBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Does nothing before currentTimeView has been looked up.
     */
    private void stopBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu is built only for a valid position; the track info entry needs a non-null item,
        // and the ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(IDM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                menu.add(IDM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(IDM_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(IDM_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(IDM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Each playback and cache entry is offered where its handler acts: pause and stop on
            // the track the service plays from this list, the cache entries on downloadable tracks
            // by their cache state.
            final boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
            // Short-circuiting keeps audioService from being read when current is false; when it
            // is true, isPlayingCurrentPlaylist has already shown the service is non-null.
            if (!current || !audioService.isPlaying()) {
                menu.add(current ? IDM_PLAY : IDM_START_PLAYBACK, position, 0,
                        R.string.audio_context_menu_play);
            } else {
                menu.add(IDM_PAUSE_PLAYBACK, position, 0, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped()) {
                menu.add(IDM_STOP_PLAYBACK, position, 0, R.string.audio_context_menu_stop);
            }
            // Mark as finished appears for the current track, or for any row while the cache
            // service can reset stored progress.
            if (audioService != null && (current || audioCacheService != null)) {
                menu.add(IDM_MARK_AS_FINISHED, position, 0,
                        R.string.audio_context_menu_mark_as_finished);
            }
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without a bound cache service an empty CacheItem stands in; its status and
                // downloaded flag still decide which cache entries appear, and the handlers then
                // reach AudioCacheService by intent.
                final CacheItem cacheItem = audioCacheService != null
                        ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                if (cacheItem.status == CacheItem.Status.QUEUED
                        || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                    menu.add(IDM_CANCEL_DOWNLOAD, position, 0,
                            R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.downloaded) {
                    menu.add(IDM_REMOVE_FROM_CACHE, position, 0,
                            R.string.audio_context_menu_remove_from_cache);
                } else {
                    menu.add(IDM_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    menu.add(IDM_ADD_TO_CACHE, position, 0,
                            R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio477200_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        final boolean handle = false;

        return handle;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings round trip is handled here; the result code is not read, and
     * canWriteSettings decides instead.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must still be set; a cancelled dialog resets them to -1, and then
                // nothing follows.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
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

    /**
     * Routes the control bar buttons. Play asks the service to play the playlist's current index,
     * or 0 without a playlist; previous and next go through the service while it plays this list,
     * and otherwise only move this list's current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle starts from the stored mode, not from the icon's look.
            final Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode mode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each step with its own
            // toast.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * An item id of INVALID_POSITION (-1) cannot be a row position from onCreateItemContextMenu,
     * so it goes to the superclass. Otherwise the group picks the action and the item id is the
     * playlist position. Every handled group returns true, even when its checks stop it from
     * acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int menuPosition = item.getItemId();
        if (menuPosition == ListView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);
            case IDM_RINGTONE:
                if (allowRingtone) {
                    // Without write-settings access the settings screen comes first; storage
                    // permission is asked only after that access is granted.
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_PERMISSION_RINGTONE, menuPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, menuPosition);
                    }
                }
                break;

            case IDM_NOTIFICATION_SOUND:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_PERMISSION_NOTIFICATION_SOUND,
                                menuPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND,
                                menuPosition);
                    }
                }
                break;

            case IDM_ALARM_SOUND:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_PERMISSION_ALARM_SOUND, menuPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND,
                                menuPosition);
                    }
                }
                break;

            case IDM_START_PLAYBACK:
            case IDM_PLAY:
                playTrack(menuPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case IDM_PAUSE_PLAYBACK:
                // Acts only when the row is the current track of the list the service plays, the
                // same condition under which the menu offered pause and stop.
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuPosition)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;

            case IDM_STOP_PLAYBACK:
                if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuPosition)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;

            // Sends the track back to its start: the current track of the active list seeks to 0,
            // and the cache service's stored progress for the row's URI is set to 0 when the
            // service is bound.
            case IDM_MARK_AS_FINISHED:
                if (audioService != null &&
                        playlist != null) {
                    boolean updated = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuPosition)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(menuPosition), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getUri(menuPosition), 0);
                        updated = true;
                    }

                    if (updated) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Sends the row's track text as plain text with ACTION_SEND; a missing playlist or
            // item shows an error toast instead.
            case IDM_SHARE:
                if (allowShare) {
                    Intent intent = null;
                    int errorMessageId = 0;
                    if (playlist != null) {
                        final AudioItem track =
                                playlist.getItem(menuPosition);
                        if (track != null) {
                            String nowPlayingText =
                                    buildNowPlayingText(track);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText =
                                        getString(R.string.listening_to,
                                                AudioColors.getLabel(this, appLabelResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    nowPlayingText);
                        } else {
                            errorMessageId =
                                    R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessageId = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(this, errorMessageId,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case IDM_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem track =
                            playlist.getItem(menuPosition);
                    if (track != null) {
                        track.type.isLiveStream();
                        // Only the item is stored and the progress dialog shown here;
                        // onPrepareDialog starts the fetch when the dialog appears.
                        pendingTrackItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case IDM_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(menuPosition);
                    if (track != null) {
                        if (track.isDownloadable() &&
                                track.type.isLiveStream() == false) {
                            // Pending intent that starts playback once the download is done
                            final int downloadRequestCode = IdGenerator.next();
                            final Playlist cplaylist = playlist;
                            final String title = track.title;
                            // When the download finishes, this intent plays the track at
                            // menuPosition on AudioService; it also carries the playlist id, the
                            // manager's action prefix and a pending load intent for this
                            // playlist's JSON file.
                            final Intent autoplayIntent =
                                    new Intent(
                                            "com.dev.app.wadi3.safi.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                            autoplayIntent.putExtra(EXTRA_TRACK_INDEX,
                                    menuPosition);
                            autoplayIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
                            if (cplaylist != null) {
                                autoplayIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_ID",
                                        cplaylist.id);
                            }
                            autoplayIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio477200_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.dev.app.wadi3.safi.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio477200_PlaylistManager.createLoadIntent(this,
                                    "Audio477200_playlist.json");
                            autoplayIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent
                                            .getService(this, IdGenerator.next(),
                                                    loadIntent, 0));
                            final PendingIntent pendingIntent =
                                    PendingIntent.getService(this, downloadRequestCode,
                                            autoplayIntent, 0);

                            if (pendingIntent != null) {
                                // While bound, the cache service gets the download together with
                                // the autoplay intent; while unbound, the same request goes out by
                                // intent with FROM_URI, AUTOPLAY true and the pending intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false,
                                            true,
                                            pendingIntent);
                                } else {
                                    final Intent downloadIntent =
                                            new Intent(ACTION_DOWNLOAD_CACHE, null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI",
                                            track.uri);
                                    downloadIntent
                                            .putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.dev.app.wadi3.safi.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Same as the download entry but without an autoplay intent, so the file is only
            // cached.
            case IDM_ADD_TO_CACHE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(menuPosition);
                    if (track != null) {
                        if (track.isDownloadable() == true
                                && track
                                .type.isLiveStream() == false) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri);
                            } else {
                                final Intent downloadIntent =
                                        new Intent(ACTION_DOWNLOAD_CACHE, null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            case IDM_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(menuPosition);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Deletion goes through the bound service or, while unbound, through an
            // ACTION_DELETE_CACHE intent carrying the track URI.
            case IDM_REMOVE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(menuPosition);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                        } else {
                            final Intent deleteIntent =
                                    new Intent(ACTION_DELETE_CACHE, null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI",
                                    track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Inflates the control bar, wires its buttons to onClick, sets up the list, restores the
     * dialog and refresh state and then gets a playlist: an expandable one is loaded through the
     * playlist manager, and a plain one is built from the resource arrays at once. If the manager
     * is already busy, only the refresh flags are set, and the manager's broadcast delivers the
     * playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio477200_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps whatever id the music_controls layout gives it.
            controlsStub.setInflatedId(-1); // ViewStub.NO_ID
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks in many methods, so audio_main must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AudioColors.getDefaultNameResId(this);
        }

        // Restore instance state if available

        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        // Restoring the info dialog fields lets onPrepareDialog redraw it; a saved
        // pendingTrackItem means a fetch was running, and it starts again when the managed dialog
        // is shown again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation does not play the track
        // a second time.
        if (null != intent && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayRequested = false;

        // While the manager is loading or expanding, no new request is sent; its result broadcast
        // delivers the playlist.
        if (Audio477200_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio477200_track_types, R.array.Audio477200_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age 0 while an info dialog is open or being fetched, otherwise one day,
                // 86,400,000 ms.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : (24 * 60 * 60 * 1000));
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audio477200/playlist_907809_532887_477200";
                final Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio477200_track_files, R.array.Audio477200_track_titles, R.array.Audio477200_track_descriptions, R.array.Audio477200_track_types);
                filledExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
                setupAdapter();
            }
        } else {
            // After recreation the saved flags stay; on a fresh start they come from the resource
            // arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio477200_track_types, R.array.Audio477200_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio477200_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // White here means no swatch is known yet, so the theme sets the colors until
        // onToolbarSwatchReady passes the real foreground.
        applyToolbarTheme(Color.WHITE);
    }

    /**
     * Builds each managed dialog once; its content is filled in onPrepareDialog, which runs on
     * every show. Closing the info dialog by OK or by cancel clears showingTrackInfo so it is not
     * restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the running task and forgets the item, so
                        // recreation does not start the fetch again.
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is kept in the toolbar with its icon when sharing is allowed. The refresh
     * item stays only while needRefresh is set, and its animation starts here if it was requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (allowShareMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the metadata fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (null != currentInfoTask) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // With a prepared track, the text comes from the service's now-playing text (skipped
            // when it equals no_track) plus the URI of a remote item; otherwise the playlist's
            // current item goes through buildNowPlayingText. An empty result falls back to the app
            // label.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    final AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem listItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(listItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.listening_to,
                                    AudioColors.getLabel(this, appLabelResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so setupAdapter can restore it when the
                // expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        } else {
            handled = true;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here covers every way of leaving, recreation included, so setupAdapter can scroll
        // back later.
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, hiding the heading, divider and text of
     * each empty section, and for the progress dialog starts the metadata fetch for
     * pendingTrackItem. Managed dialogs are prepared again after recreation, so a fetch in
     * progress starts again by itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleTextView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView
                                .setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.album_heading);
                        View line = trackInfoView.findViewById(R.id.album_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.year_heading);
                        View line = trackInfoView.findViewById(R.id.year_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView textView = (TextView) trackInfoView
                                .findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.description_heading);
                        View line = trackInfoView.findViewById(R.id.description_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // scrollTo is posted so it runs after the new text has been laid
                                // out.
                                final ScrollView scrollView = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }

                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        // A live stream URI equal to lastBadUrl is not fetched again; empty info
                        // is shown at once.
                        if (isNewBadHtml(item.uri) == false) {
                            final TrackInfo trackInfo = TrackInfo.empty();
                            showTrackInfoOnUi(item, trackInfo);
                        } else {
                            pendingTrackItem = item;
                            final MetadataTask.Listener listener =
                                    new MetadataTask.Listener() {

                                        @Override
                                        public final void onTrackInfo(final TrackInfo trackInfo) {
                                            showTrackInfoOnUi(item, trackInfo);
                                        }
                                    };
                            // The task gets the stream URI and reports back through the listener
                            // to showTrackInfoOnUi.
                            final MetadataTask task = new AudioInfoTask(listener);
                            currentInfoTask = task;
                            task.execute(item.uri);
                        }
                    } else {
                        pendingTrackItem = item;
                        final MetadataTask.Listener listener =
                                new MetadataTask.Listener() {

                                    @Override
                                    public final void onTrackInfo(final TrackInfo trackInfo) {
                                        showTrackInfoOnUi(item, trackInfo);
                                    }
                                };
                        // Asset tracks are opened through the AssetManager, with the playlist
                        // folder as a prefix, e.g. folder "music" and uri "a.mp3" give
                        // "music/a.mp3"; other tracks pass their URI to FileInfoTask.
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            currentInfoTask = task;
                            AssetFileDescriptor asset = null;
                            String pathName;
                            try {
                                pathName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    pathName = folder + PATH_SEPARATOR + pathName;
                                }
                                asset = getAssets().openFd(pathName);
                                task.execute(asset);
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, TrackInfo.empty());
                                            showingTrackInfo = true;
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            final FileInfoTask task = new FileInfoTask(listener);
                            currentInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so the spinner is removed on the
                    // next pass of the main loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            break;
        }
    }

    /**
     * Each time the menu opens, the submenu entries for the stored shuffle and repeat modes are
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                final int idCheckedItem =
                        mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;
                MenuItem shuffleCheckedItem = submenu.findItem(idCheckedItem);
                if (shuffleCheckedItem != null) {
                    shuffleCheckedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int idCheckedItem;
                switch (mode) {
                    default:
                    case OFF:
                        idCheckedItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idCheckedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idCheckedItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatCheckedItem = submenu.findItem(idCheckedItem);
                if (repeatCheckedItem != null) {
                    repeatCheckedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // pendingTrackIndex is the playlist position that requestRingtonePermission stored. Only a
        // granted first result sets a sound; a denial does nothing visible.
        switch (requestCode) {

            case REQUEST_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_PERMISSION_ALARM_SOUND: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including the ones passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from stopped, an expandable playlist is refreshed according to the manager's last
        // status: EXPANDED starts a new expansion and SAVED a reload from JSON; other statuses do
        // nothing.
        if (playlistExpandable) {
            AdBanner.refresh();
            final PlaylistStatus status = Audio477200_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog texts and flags that onCreate reads back. The scroll offset comes from the
     * live dialog only while it is showing; otherwise it is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadUrl);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent, binds the cache service and registers four local
     * receivers, skipping each step that is already done. refreshPlayerUi runs last, so the
     * controls reflect whatever service reference is held before the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && !serviceBinding) {
            serviceBinding = true;
            final Intent intent =
                    new Intent("com.dev.app.wadi3.safi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player, for the cache entries and the sync.
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, which leaves cacheBound
            // false, so onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.dev.app.wadi3.safi.broadcast.STATE_CHANGED");

            filter.addAction("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.wadi3.safi.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.wadi3.safi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver,
                        filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.dev.app.wadi3.safi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.dev.app.wadi3.safi.Audio477200.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.dev.app.wadi3.safi.Audio477200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.wadi3.safi.Audio477200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.wadi3.safi.Audio477200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.wadi3.safi.Audio477200.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.dev.app.wadi3.safi.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.DELETED");
            filter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds both services and unregisters every receiver, so no broadcasts reach a
     * stopped activity.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio477200_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds a binding that has connected or is still pending.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next refresh looks the views up again.
        titleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
                                        int foregroundColor) {
        // -1 is also Color.WHITE, so a white background leaves the controls' background as it was.
        // Only other colors are painted onto music_controls.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // foregroundColor, not the swatch color, picks the icon colors.
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Walks the playlist in the background and checks each known cache entry against the disk and
     * the player. A downloaded entry whose file is gone is unmarked; a DOWNLOADED status becomes
     * the downloaded flag or NONE; queued entries start downloading when auto-download is on;
     * PLAYING or STREAMING on a non-current track becomes STOPPED; and the current track gets
     * PLAYING, STREAMING or PAUSED. The result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio477200 activity;

        @Override
        protected final Object doInBackground(Object[] arg) {
            // The playlist and the player are read once into locals for the whole walk.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            boolean modified = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean allowCaching = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlaylistActive =
                            playlist.matches(audioService.getPlaylist());
                    // When this list is not the service's, rows are compared against an empty
                    // item, and the isPlaylistActive checks below keep any row from being treated
                    // as current.
                    final AudioItem currentItem = isPlaylistActive
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();

                    // isCancelled is checked on every row, so a cancel from syncCache ends a stale
                    // walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isKnown(key)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    // With caching disabled the file counts as missing, so each
                                    // downloaded entry is unmarked.
                                    boolean isCacheFileExists = allowCaching
                                            && activity.isCacheFileExists(cacheItem.fileName);
                                    if (!isCacheFileExists) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.status ==
                                        CacheItem.Status.DOWNLOADED) {
                                    boolean isCacheFileExists = allowCaching
                                            && activity.isCacheFileExists(cacheItem.fileName);
                                    if (isCacheFileExists) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                    modified = true;
                                }
                                final CacheItem.Status state = cacheItem.status;
                                if (autoDownload && state == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() &&
                                            item.type.isLiveStream() == false) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state ==
                                        CacheItem.Status.PLAYING ||
                                        state ==
                                                CacheItem.Status.STREAMING) {
                                    // A playing or streaming mark stays only on the current track
                                    // of the active list; other rows become STOPPED.
                                    if (!isPlaylistActive || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // Runs for the current track whether or not the cache service already
                            // knew its URI.
                            if (isPlaylistActive && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setStatus(key, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setStatus(key, CacheItem.Status.PLAYING);
                                    }
                                    modified = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService
                                            .setStatus(key, CacheItem.Status.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the disk checks are made, and playback marks are
                    // left as they are.
                    final int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;

                            if (activity.audioCacheService.isKnown(key)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    boolean isCacheFileExists = allowCaching
                                            && activity.isCacheFileExists(cacheItem.fileName);
                                    if (!isCacheFileExists) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.status ==
                                        CacheItem.Status.DOWNLOADED) {
                                    boolean isCacheFileExists = allowCaching
                                            && activity.isCacheFileExists(cacheItem.fileName);
                                    if (isCacheFileExists) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // A cancelled task does not redraw; the task that replaced it will.
            if (!isCancelled() && ((Boolean) result).booleanValue() &&
                    activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result and error broadcasts; both are accepted, and nothing
     * on screen changes.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dev.app.wadi3.safi.SetRingtoneService.ERROR".equals(action)) {
            } else {
                return;
            }
        }
    }


    /**
     * Turns player broadcasts into control bar updates, but only while the service plays this
     * activity's list; broadcasts about another list are ignored, so the controls keep their
     * stopped look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingCurrentPlaylist() == false) {
                return;
            }

            if ("com.dev.app.wadi3.safi.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dev.app.wadi3.safi.extra.STATE");
                intent.getIntExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be a PlaybackState name; a null or unknown name
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped blanks the title unless it already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing counts as playing for the buttons and restarts the elapsed time at
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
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
                // Any state change can move the playing and paused marks, so the cache sync reruns
                // and the rows are redrawn.
                syncCache();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position =
                            intent.getIntExtra("com.dev.app.wadi3.safi.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.dev.app.wadi3.safi.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // A new text that arrives while stopped becomes an empty title unless the
                    // title already shows no_track, matching what the Stopped case leaves.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dev.app.wadi3.safi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dev.app.wadi3.safi.broadcast.ERROR".equals(action)) {
                // The error text replaces the title until a later now-playing broadcast or refresh
                // writes over it.
                String text = intent.getStringExtra("com.dev.app.wadi3.safi.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every download, delete or load broadcast from the cache service reruns the sync so
            // the rows show the current cache state.
            syncCache();
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the manager's current playlist
     * with the stored modes, hand it to the service and rebind the adapter; LOADED also saves it
     * and refreshes the controls, and EXPANDED stops the refresh animation. NOT_LOADED falls back
     * to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dev.app.wadi3.safi.Audio477200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no list or one that matches the old one, and only then is the service moved
                // to the new list.
                boolean isPlaylistActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio477200_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateIndicators();
                    savePlaylist();
                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.dev.app.wadi3.safi.Audio477200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dev.app.wadi3.safi.Audio477200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio477200_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateIndicators();
                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dev.app.wadi3.safi.Audio477200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dev.app.wadi3.safi.Audio477200.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status =
                        intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS");
                // valueOf throws for a name outside PlaylistStatus; only ERROR_EXPANDING needs the
                // animation stopped.
                if (status != null) {
                    final PlaylistStatus resultStatus = PlaylistStatus.valueOf(status);
                    switch (resultStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
