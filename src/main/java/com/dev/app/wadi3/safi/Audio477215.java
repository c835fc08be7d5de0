/*
 * Runs the playlist screen: it builds or requests a playlist, shows it in a RecyclerView, and
 * drives playback by sending action intents to a bound AudioService, while a bound
 * AudioCacheService tracks downloads. Loading, saving and expanding the playlist run in
 * Audio477215_PlaylistManager. The playlist object travels through that class's static
 * current-playlist slot, and completion comes back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers four receivers, and onStop
 * undoes all of it, so the service fields can be null between those points. Most UI updates depend
 * on isPlayingCurrentPlaylist, and shuffle and repeat modes are kept in shared preferences and
 * pushed into both the local and the service playlist.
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
 * Audio playlist screen with playback controls.
 */
public class Audio477215 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The list index, playlist state and current track keys are written to getPreferences (private
     * to this activity) by savePosition. The repeat and shuffle keys further down go to the named
     * file returned by prefs() instead.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYLIST_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate. They carry the
     * track info dialog, the status text and the refresh flags across recreation.
     */
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD7_HTML = "LastBad7Html";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * File name handed to the playlist manager for load, save and expand, and to the load intent
     * built for cache-and-play, so all four refer to one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio477215_playlist.json";

    /**
     * Ids for the legacy showDialog mechanism. onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it before every showing.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Empty text written to the title when playback stops, so a stopped player shows a blank title
     * instead of the last track name.
     */
    private static final String DEFAULT_STATUS_TEXT = "";
    /**
     * Seeds the ringtone, notification, alarm, share and share-menu toggles below, which decide
     * which context and options menu entries appear and which handlers act.
     */
    private static boolean defaultEnabled;
    static {
        defaultEnabled = true;
    }

    // Maximum playlist age is 1 day.
    private static final long MAX_PLAYLIST_AGE_MSECS = 1000 * 60 * 60 * 24;

    /**
     * Each ringtone request code serves both as the permission request code given to
     * ActivityCompat and as the switch key in ensureStoragePermission and
     * onRequestPermissionsResult, which maps it to a RingtoneManager type.
     * MODIFY_SETTINGS_REQUEST_CODE identifies the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int SET_RING_TONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_TONE_REQUEST = 2;
    private static final int SET_ALARM_TONE_REQUEST = 3;
    private static final int MODIFY_SETTINGS_REQUEST_CODE = 50;

    // context menu groups
    private static final int SET_RINGTONE_MENU_ID = 1;
    /**
     * Context menu entries use these values as the group id and the playlist position as the item
     * id, so onContextItemSelected recovers both the action and the track from one MenuItem.
     */
    private static final int SET_NOTIFICATION_SOUNDS_MENU_ID = 2;
    private static final int SET_ALARM_SOUNDS_MENU_ID = 3;
    private static final int SHARE_MENU_ID = 4;
    private static final int TRACK_INFO_MENU_ID = 6;
    private static final int CACHE_ITEM_AND_PLAY_CONTEXT_MENU_ID = 11;
    private static final int CACHE_ITEM_CONTEXT_MENU_ID = 12;
    private static final int CANCEL_CACHE_ITEM_CONTEXT_MENU_ID = 13;
    private static final int PLAY_SETTINGS_MENU_ID = 14;
    private static final int PLAY_MENU_ID = 15;
    private static final int PAUSE_MENU_ID = 16;
    private static final int STOP_MENU_ID = 17;
    private static final int REPEAT_THIS_ITEM_MENU_ID = 18;
    private static final int DELETE_CACHED_ITEM_CONTEXT_MENU_ID = 19;

    /**
     * Shared by all instances and consulted only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker activityHelper;
    static {
        activityHelper = new AndromoActivity.ParentChecker();
    }
    private int toolbarColor;
    int appLabelResId = -1;

    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing. Callers
     * compare it with R.string.no_track to decide whether to replace the title.
     */
    private String statusText;
    /**
     * A value of -1 in either field means no ringtone request is in flight. Both are set before
     * any permission prompt, so the asynchronous result callbacks know which action and which
     * playlist position to finish, and both are reset to -1 when the flow ends either way.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers it only when null, and onStop unregisters it and nulls it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private Audio477215.PlaylistManagerReceiver playlistManagerReceiver;
    private Audio477215.AudioServiceReceiver audioServiceReceiver;
    private Audio477215.SetRingtoneReceiver ringtoneReceiver;
    private Audio477215.AudioCacheServiceReceiver cacheReceiver;

    // player
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid shuffle or repeat toggles replace the visible
     * message instead of queuing several.
     */
    private Toast toast_ = null;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. It is not cleared on
     * disconnect, so it may refer to a service that is no longer bound.
     */
    private AudioService audioService;
    private int activeColor = -1 & ~0x20000000;
    private int inactiveColor = -1 & ~0x20000000;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * bindRequested turns true as soon as bindService is called, and serviceBound turns true only
     * once the connection callback arrives. onStop unbinds when either is set, because a bind that
     * has not yet connected must still be released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // context menu options
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    /**
     * Flipped on every blink tick to alternate the current-time view between visible and invisible
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity and used to post dialog changes from loader callbacks, so
     * removeDialog and showDialog run in a later message rather than inside the callback.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;

    // autoPlay
    private int autoPlayTrack = -1;
    /**
     * When true and no specific track is requested, the first track is started once the playlist
     * and the service are both available.
     */
    private boolean autoPlayPending;

    // options menu
    private MenuItem refreshMenuItem;
    /**
     * Records that progress should show on the refresh item but the menu did not exist yet.
     * onCreateOptionsMenu starts it once the item is found, and the flag survives recreation
     * through the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists or
     * when restored as true.
     */
    private boolean refreshNeeded;
    /**
     * True when the track resources describe a playlist that must be expanded and stored by the
     * playlist manager, rather than built directly from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // track info
    private TextView trackTitleView;
    /**
     * Nulled in onStop and looked up again by refreshPlayerUi, so code running after onStop skips
     * seek updates.
     */
    private SeekBar seekBar;
    /**
     * The list this screen shows. It is replaced when the manager delivers a loaded or expanded
     * list, and by the service's own instance when that instance matches on connection.
     */
    private Playlist playlist;

    // track info dialog
    boolean showingTrackInfo;
    /**
     * The trackInfo strings feed the five sections of the track info dialog in onPrepareDialog.
     * They are filled by showTrackInfo and kept across recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. A non-null value restored after recreation makes
     * onCreate treat the dialog as shown, and onPrepareDialog starts the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    MetadataTask pendingLoader;
    /**
     * URI of the last live stream whose fetch gave a null result. onPrepareDialog skips the
     * network fetch for that URI. It is volatile because it is written from a posted runnable and
     * read elsewhere.
     */
    volatile String lastBadUrl;
    /**
     * Vertical scroll of the track info text. It is saved only while the dialog shows and restored
     * by a posted scrollTo after the dialog is filled.
     */
    int trackInfoScrollY;
    private CacheItemHolder cacheTaskHolder;
    /**
     * The inflated track info layout, kept so onPrepareDialog and onSaveInstanceState can reach
     * its child views.
     */
    private View trackInfoView;
    /**
     * Set from bindService's return value, so a failed bind leaves it false and onStart tries
     * again.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * The cache reconciliation task currently running, if any. syncCache cancels it before
     * starting another, and onStop cancels it before unbinding the cache service.
     */
    private CacheSyncTask cacheSyncTask;


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker whether the parent screen can be reached, passing this activity
        // and the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio477215_activity_title);
    }

    @Override
    protected void setContentView()
    {
        // Inflates the audio_main layout, which must hold the music_controls stub, the recycler
        // and the ad container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Returning from the system write-settings screen. If the permission is now granted and a
        // ringtone request was waiting, the flow continues to the storage permission with the same
        // action and position. Otherwise the pending request is dropped.
        if (requestCode == MODIFY_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The base class is called for every request code, including the one handled here.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as an adapter reporting no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added unless the playlist exists and the position is in range, so an invalid
        // position gives an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                // A missing item gets the generic header and no track info entry.
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_MENU_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony hardware, as reported by isPhoneAvailable.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(SET_RINGTONE_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION_SOUNDS_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(SET_ALARM_SOUNDS_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
            }
            // Each playback and cache entry is offered where its handler acts: pause and stop on
            // the track the service plays from this list, the cache entries on downloadable tracks
            // by their cache state.
            final boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
            // current is true only when isPlayingCurrentPlaylist already checked that audioService
            // is non-null, so the calls below are reached only with a service. If the row is
            // current and playing, Pause is offered. If it is current but not playing, Play uses
            // PLAY_MENU_ID, and any other row uses PLAY_SETTINGS_MENU_ID. Both play ids are routed
            // to playTrack.
            if (!current || !audioService.isPlaying()) {
                menu.add(current ? PLAY_MENU_ID : PLAY_SETTINGS_MENU_ID, position, 0,
                        R.string.audio_context_menu_play);
            } else {
                menu.add(PAUSE_MENU_ID, position, 0, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped()) {
                menu.add(STOP_MENU_ID, position, 0, R.string.audio_context_menu_stop);
            }
            // The reset entry needs the service, plus either the current row or a bound cache
            // service, because its handler either seeks the playing track to 0 or resets the
            // stored cache progress.
            if (audioService != null && (current || audioCacheService != null)) {
                menu.add(REPEAT_THIS_ITEM_MENU_ID, position, 0,
                        R.string.audio_context_menu_mark_as_finished);
            }
            // Cache entries are offered only for downloadable items that are not live streams.
            // Without a bound cache service, CacheItem.empty() supplies the status and downloaded
            // flag that choose the entries.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                final CacheItem cacheItem = audioCacheService != null
                        ? audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
                // A queued or downloading item offers only Cancel. A downloaded one offers only
                // Remove. Anything else offers both Download-and-play and Add-to-cache.
                if (cacheItem.status == CacheItem.Status.QUEUED
                        || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                    menu.add(CANCEL_CACHE_ITEM_CONTEXT_MENU_ID, position, 0,
                            R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.downloaded) {
                    menu.add(DELETE_CACHED_ITEM_CONTEXT_MENU_ID, position, 0,
                            R.string.audio_context_menu_remove_from_cache);
                } else {
                    menu.add(CACHE_ITEM_AND_PLAY_CONTEXT_MENU_ID, position, 0,
                            R.string.audio_context_menu_download);
                    menu.add(CACHE_ITEM_CONTEXT_MENU_ID, position, 0,
                            R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this screen's playlist before the play intent is sent,
                    // so the index below refers to this list. Without a playlist the index sent is
                    // 0.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", playlist != null
                            ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is the same value sent when binding in onStart and in the
                    // cache-and-play intent.
                    playIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, the service moves to the previous track.
                // Otherwise only the local cursor moves and the rows redraw, and no playback
                // starts.
                if (isPlayingCurrentPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    // Same split as for previous, with MANUAL given as the reason for advancing
                    // the local cursor.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, persisting the choice and showing a
                // toast through setShuffleMode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // off -> repeat one -> repeat all -> off -> ...
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static slot, not through the intent, so
     * the slot must be set before the service starts. The intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.wadi3.safi.Audio477215.PlaylistManager.action.SAVE",
                null, this, Audio477215_PlaylistManager.class);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio477215_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the stored file, passing the maximum accepted age. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PLAYLIST_NOT_LOADED leads
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dev.app.wadi3.safi.Audio477215.PlaylistManager.action.LOAD",
                null, this, Audio477215_PlaylistManager.class);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and current track are stored on every pause, so bindPlaylist can
        // scroll back after recreation or a later launch.
        savePosition();

        retainingInstance = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is forced into the action bar with its icon.
        // Otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Holding it in refreshMenuItem
        // lets startProgress and stopProgress animate it, and a progress request made before the
        // menu existed is applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // false is passed to the base class's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        // Marks the submenu entry that matches the persisted shuffle mode.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Starts as the off entry, which is used if the mode matches no case.
                int id = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh stores the scroll position first, then rebuilds the playlist through the
                // manager.
                savePosition();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                eventHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                eventHandled = true;
                break;

            case R.id.goto_current_track:
                // This entry only shows a message and does not move the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                eventHandled = true;
                break;

            // The shuffle entries leave eventHandled false, so the base class is also consulted
            // and its result returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                // The repeat entries are handled only with a playlist loaded. Without one they
                // fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;

            case R.id.share:
                String text = "";

                // While the service has a prepared track, the text is "listening to" plus the
                // now-playing title, with the URI appended for remote items. For example, title
                // "Song" and a remote item give the formatted title followed by a space and the
                // URI. The no-track placeholder is not quoted.
                if (audioService != null && audioService.isPrepared()) {
                    AudioItem audioItem = null;

                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    AudioItem audioItem = playlist.getCurrentItem();

                    text = buildTrackText(audioItem);
                }

                // If nothing could be described, the app label is shared instead.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AudioColors.getLabel(this, appLabelResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);

                eventHandled = true;
                break;

            default:
                break;
            }

        if (!eventHandled) {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }

        return eventHandled;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from the podcast preferences at each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // if the service is already bound, don't rebind
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The service is bound with a START action intent carrying player type 0. The binding
            // itself creates the service, through BIND_AUTO_CREATE.
            Intent intent = new Intent("com.dev.app.wadi3.safi.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player, for the cache entries and the sync.
        if (!audioCacheBound) {
            // The cache service is bound separately. Its connection selects the cache file and
            // starts the first cache sync.
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, so two onStart
        // calls without an onStop between them do not register it twice.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.wadi3.safi.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.wadi3.safi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.wadi3.safi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio477215.SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.Audio477215.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.wadi3.safi.Audio477215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.wadi3.safi.Audio477215.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.wadi3.safi.Audio477215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.wadi3.safi.Audio477215.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio477215.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.DELETED");
            filter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new Audio477215.AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Draws the player from whatever is known now. If the service has not connected yet, this
        // shows the empty no-track state until onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The expandable playlist is saved on stop unless the manager is already saving or
        // expanding, in which case it will store the result itself.
        if (playlistExpandable && !Audio477215_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The sync task reads audioCacheService from a background thread, so it is stopped before
        // that service is unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags reset together, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Dropping the cached views makes later updates look them up again, and stopProgress
        // collapses the refresh item.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. The manager's stored status decides
        // the path: EXPANDED expands again, SAVED reloads with the one-day age limit, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdBanner.refresh();

            PlaylistStatus status = Audio477215_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MSECS);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the loader keeps its callback from posting dialog work for a destroyed
        // activity.
        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio477215_activity_title);

        // The controls layout is inflated into the stub. NO_ID as the inflated id keeps the ids
        // declared inside the inflated layout. If inflation gives nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // All six control buttons route their clicks to onClick, which dispatches on the view id.
        // Missing buttons are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null){
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null){
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null){
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null){
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null){
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null){
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler's size does not depend on its adapter contents.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appLabelResId as not yet set. It is filled once here and later passed to
        // AppInfo.getName for share text.
        if (appLabelResId == -1)
        {
            appLabelResId = AudioColors.getDefaultNameResId(this);
        }

        // true while track info is shown or still being fetched
        boolean showDialog;
        // Restore path: showDialog becomes true when the info dialog was open or a fetch was still
        // pending, and it affects how the playlist is reloaded below.
        if (savedInstanceState != null) {
            showDialog = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            showingTrackInfo = showDialog;
            lastBadUrl = savedInstanceState.getString(SAVED_LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);

            if (pendingTrackItem != null) {
                showDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);

            // The saved title is shown at once, before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        } else {
            showDialog = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch. After recreation autoPlayTrack stays
        // -1, so the track is not started a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is idle, the playlist is either requested from storage (expandable) or
        // built synchronously from the resource arrays and bound at once. If the manager is busy,
        // its result will arrive by broadcast.
        if (!Audio477215_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio477215_track_types,
                    R.array.Audio477215_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // With no info dialog shown or pending, the stored file may be up to 86,400,000 ms
                // old. Otherwise a maximum age of 0 is passed.
                long maxAge = (!showingTrackInfo && !showDialog)
                        ? MAX_PLAYLIST_AGE_MSECS
                        : 0; // always reload playlist
                loadPlaylist(maxAge);
            } else {
                // load the static array
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The expander reads the resource arrays for files, titles, descriptions and
                // types. The current shuffle and repeat modes and the owning class name are added
                // before build.
                playlistExpander.assetPath = "Audio477215/playlist_907809_532887_477215";
                playlistExpander = playlistExpander.fromResources(this,
                                R.array.Audio477215_track_files,
                                R.array.Audio477215_track_titles,
                                R.array.Audio477215_track_descriptions,
                                R.array.Audio477215_track_types);

                playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;

                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();

                bindPlaylist();
            }
        } else {
            // While the manager is busy, the expandable flag and the refresh item are recomputed
            // only on a fresh launch. Recreation keeps the restored values. An expansion in
            // progress shows progress, deferred until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio477215_track_types,
                        R.array.Audio477215_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio477215_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdBanner.load(this, adContentLayout);

        // The display rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to derive the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the banner into the same content ad layout used in onCreate.
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while the service is playing some other list, so another
            // screen's playback does not change this screen's controls.
            String action = intent.getAction();

            // Is the current audio playlist playing the same playlist as this activity?
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.dev.app.wadi3.safi.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.dev.app.wadi3.safi.extra.STATE");
                intent.getIntExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf, so the extra must name a PlaybackState
                // constant. A null or unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Playing refreshes the whole player, shows the pause button and stops any
                    // pause blink.
                    case Playing:
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Preparing shows the upcoming title and resets the progress to 0:00 before
                    // the new track's position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Paused starts blinking the current-time text.
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    case Stopped:
                        // seekBar may have been nulled in onStop, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio477215.this.findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();

                        // A stopped player blanks the title unless the title already shows the
                        // no-track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(DEFAULT_STATUS_TEXT);
                        }

                        break;
                }
                // After any state change the cache statuses are reconciled, and the rows are
                // redrawn so their icons reflect the new state.
                syncCache();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                // Position updates are dropped, including the time text, while seekBar is null.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.dev.app.wadi3.safi.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dev.app.wadi3.safi.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track placeholder. A non-empty text is replaced by
                // blank when the service is stopped and the title is not already the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = DEFAULT_STATUS_TEXT;
                    }
                }

                setTrackTitle(text);
            } else if ("com.dev.app.wadi3.safi.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dev.app.wadi3.safi.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // Errors are shown in the title line. A missing message leaves the title as it
                    // was.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download, a deletion and a cache load all trigger the same full reconciliation.
            syncCache();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dev.app.wadi3.safi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.dev.app.wadi3.safi.Audio477215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceOnThisPlaylist must be computed before the playlist field is replaced
                // below. Here isSamePlaylist compares against the old playlist. It is true when
                // the service has no playlist or holds this one.
                final boolean serviceOnThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // The persisted modes are read before the loaded list replaces the field, so the
                // user's current choice overrides whatever modes the stored file carried.
                final Playlist loadedPlaylist;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is taken from the manager's static slot. If the slot is empty,
                // nothing changes.
                loadedPlaylist = Audio477215_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    bindPlaylist();

                    // The repeatMode and shuffleMode may have changed.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The adopted list is sent back to the manager to be saved.
                    savePlaylist();

                    if (serviceOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // After the swap the player is redrawn. If this list is paused in the service,
                    // the pause blink starts again.
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.dev.app.wadi3.safi.Audio477215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable stored list exists, the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.dev.app.wadi3.safi.Audio477215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, but without saving (the expand request already
                // asked the manager to save afterwards) and without redrawing the player. Progress
                // stops even when the slot was empty.
                final boolean serviceOnThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                final Playlist loadedPlaylist;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                loadedPlaylist = Audio477215_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    bindPlaylist();

                    // The repeatMode and shuffleMode may have changed.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                }

                stopProgress();
            } else if ("com.dev.app.wadi3.safi.Audio477215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // not used internally
            } else if ("com.dev.app.wadi3.safi.Audio477215.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status is parsed with valueOf. Only an expansion error affects the UI,
                    // by stopping the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // not used internally
                            break;

                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the track that is
     * currently playing selected when the service already holds a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service holds no list, the new
        // list is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.checkState();

                // The receivers assign the field before calling here, so the field and newPlaylist
                // are normally the same object. If the service's list is not sameAs it and does
                // not match it either, the method returns and the service keeps its own list.
                if (!serviceList.sameAs(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }

                    // The playing track's position is carried over. The service list's current
                    // index is used when its item is the one the service is playing. Otherwise the
                    // playing item is searched in the new list, first as an item and then by URI.
                    // For example, if the item moved from index 2 to 5 in the new list, index 5 is
                    // selected, and if it is absent, -1 leaves the selection unchanged.
                    int currentTrack = serviceList.getCurrentIndex();

                    if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new list takes the service's playback state, which savePosition later stores
                // by name.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present, so a later restore reads null otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO,
                    pendingTrackItem);
        }

        outState.putString(SAVED_LAST_BAD7_HTML, lastBadUrl);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it shows. Otherwise the
        // key is absent and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG_ID: {
                // Indeterminate dialog shown while metadata loads. Cancelling it cancels the
                // loader, forgets the pending item and removes the dialog, so the next request
                // builds a fresh one.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (pendingLoader != null) {
                                    pendingLoader.cancel(true);
                                    pendingLoader = null;
                                    pendingTrackItem = null;

                                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                }
                            }
                        }
                );

                return dialog;
            }

            case TRACK_INFO_DIALOG_ID:
                // The view is inflated here and kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState reach its children. Both OK and cancel clear
                // showingTrackInfo, so the dialog is not restored after recreation.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Nothing is filled unless the info is meant to show and the view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    String titleText = trackInfoTitle;

                    // An empty or missing title shows a "no title" text.
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.track_has_no_title);
                    }

                    textView.setText(titleText);
                }

                // Artist, album, year, stream status and description each follow the same rule: a
                // non-empty value shows heading, line and text, otherwise all three are hidden.
                // showTrackInfo sets artist, album and year to empty strings, so after a fetch
                // only the stream status and description sections can appear.
                View lineView = null;
                View headingView = null;
                TextView valueView = null;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the text has been laid
                        // out. It uses trackInfoScrollY, which is 0 after a fresh fetch and the
                        // saved offset after recreation.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                // Starts the fetch for the pending item each time the progress dialog is prepared.
                // Live streams go to AudioInfoTask, bundled assets to AssetInfoTask on an opened
                // file descriptor, and everything else to FileInfoTask. Each callback ends in
                // showTrackInfo.
                final AudioItem requestedItem = pendingTrackItem;

                if (requestedItem != null) {
                    if (requestedItem.type.isLiveStream()) {
                        // A null URI, or one equal to lastBadUrl, skips the network fetch and
                        // shows the item with empty stream info.
                        if (isDifferentFromLastBad(requestedItem.uri)) {
                            pendingTrackItem = requestedItem;

                            MetadataTask.Listener streamCallback = new MetadataTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo result) {
                                    showTrackInfo(requestedItem, result);
                                }
                            };

                            AudioInfoTask loader = new AudioInfoTask(streamCallback);
                            pendingLoader = loader;
                            loader.execute(new String[]{requestedItem.uri});
                            return;
                        }

                        showTrackInfo(requestedItem, TrackInfo.empty());
                        return;
                    }

                    pendingTrackItem = requestedItem;

                    MetadataTask.Listener callback = new MetadataTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            showTrackInfo(requestedItem, result);
                        }
                    };

                    if (requestedItem.isAsset()) {
                        AssetInfoTask assetLoader = new AssetInfoTask(callback);
                        pendingLoader = assetLoader;

                        try {
                            String fileName = requestedItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // For example, folder "songs" and URI "a.mp3" open "songs/a.mp3". A
                            // null or empty folder opens "a.mp3" directly.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                            assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is dropped and the dialog
                            // removed with an error toast. The removal is posted so it runs after
                            // the dialog being prepared has been shown.
                            e.printStackTrace();

                            pendingLoader = null;
                            pendingTrackItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        Toast.makeText(Audio477215.this,
                                                getString(R.string.error_could_not_open_file,
                                                        requestedItem.uri),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }

                    FileInfoTask loader = new FileInfoTask(callback);
                    pendingLoader = loader;
                    loader.execute(new String[]{requestedItem.uri});
                    return;
                }

                // Without a pending item, for example after the fetch was cancelled, the progress
                // dialog is removed on the next message.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }

                break;
        }
    }

    private boolean isDifferentFromLastBad(String uri) {
        // Returns false for a null URI and for the URI stored in lastBadUrl. With lastBadUrl null,
        // any non-null URI returns true.
        return uri != null && !uri.equals(lastBadUrl);
    }

    private boolean cachedFileExists(String fileName) {
        // True only when the cache service is bound, the name is non-empty, and the file exists at
        // the path the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // The pending fields are cleared first, so a recreated activity does not start the same
        // fetch again.
        pendingLoader = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    String status;
                    String newLine = System.getProperty("line.separator");

                    // Stream details are used only for a non-null result that is not the same
                    // object as TrackInfo.empty() and reports a stream. The title becomes the item
                    // title, a blank line and the song title, or just the item title when the song
                    // title is empty. The status lists online or offline (nonzero status means
                    // online), listeners, peak, maximum and bitrate, one per line.
                    if (info != null && info != TrackInfo.empty() && info.isStream()) {
                        String title;
                            title = info.getSongTitle().length() > 0 ? item.title
                                    + newLine + newLine + info.getSongTitle() : item.title;

                        trackInfoTitle = title;
                        status = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        status += newLine + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners),
                                Integer.valueOf(info.uniqueListeners)) + newLine;
                        status += getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners)) + newLine;
                        status += getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners)) + newLine;
                        status += getString(R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        status = "";
                    }

                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0; // scroll the user to the beginning of the text area

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    // A null result for a live stream stores its URI, so the next request for it
                    // skips the network fetch.
                    if (info == null && item.type.isLiveStream()) {
                        lastBadUrl = item.uri;
                    }
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // Shuffle only changes the tint and keeps the current drawable. Sequential and any
            // other mode reset the drawable and apply the inactive tint.
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The local list is reshuffled when shuffle is chosen. The service's list gets the
            // same mode, but it is shuffled on its own only when there is no local list or the two
            // do not share order.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                && (playlist == null || !serviceList.sharesOrderWith(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = prefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // The mode is stored by enum name with commit, which writes synchronously.
                // getShuffleMode reads it back with valueOf. A null message, as passed from the
                // options menu, suppresses the toast.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created on first use with empty text and then re-texted and re-shown.
            if (toast_ == null) {
                toast_ = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast_ != null) {
                toast_.setText(text);
                toast_.show();
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            // Repeat-one has its own drawable. Repeat-all and off share a drawable and differ only
            // by the active or inactive tint.
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.
                            colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatIndicator.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode is applied to the service and the local list, shown, and stored by name in the
        // shared preference file. getRepeatMode reads it back from there.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = prefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private String buildTrackText(AudioItem audioItem) {
        String text = "";

        // Builds "title (album, artist, year)" with only the parts present. For example, title
        // "Song", album "Live" and artist "Band" give "Song (Live, Band)". Remote items append a
        // space and the URI. An untitled item falls back to its URI, and the result is wrapped in
        // the "listening to" format string.
        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                text = title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    text += " (";
                    if (haveAlbum) {
                        text += album;

                        if (haveArtist) {
                            text += ", " + artist;
                        }

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveArtist) {
                        text += artist;

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (audioItem.isRemote()) {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Buttons count as playing only when the service plays this list. Exactly one of play and
        // pause is visible when both views are found.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        boolean showPauseButton = playing;

        if (playButton == null)
        {
            playButton = (ImageButton) Audio477215.this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) Audio477215.this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // The action and position are stored before the dialog. OK opens the system screen for
        // this package's write-settings permission, and the answer returns to onActivityResult.
        // Cancel, the negative button or dismissing the dialog clears them.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dev.app.wadi3.safi"));
                                startActivityForResult(intent, MODIFY_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onToolbarSwatchReady(int commonColor, int titleColor) {
        // -1 means no swatch color, leaving the controls background unchanged. The title color is
        // passed on either way.
        if (commonColor != -1) {
            toolbarColor = commonColor;

            LinearLayout messageLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (messageLayout != null) {
                messageLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener receives both buttons and tells them apart by the which argument. A
        // separate listener handles dismissal.
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    private void applyToolbarColors(int titleColor) {
        // With -1, the active color comes from the primary color of the toolbar theme, if that
        // attribute resolves. Otherwise the previous activeColor stays. A given title color is
        // used directly.
        if (titleColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = titleColor;
            }
        } else {
            activeColor = titleColor;
        }

        // The inactive color starts equal to the active one and is replaced by the theme's
        // secondary color when the toolbar theme resolves.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        // Playback controls and time texts take the active color. The shuffle and repeat
        // indicators start inactive, and their update methods retint them later.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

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

    private boolean canWriteSettings() {
        boolean approved = true;

        // Before Android M, writing system settings needs no runtime grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            approved = Settings.System.canWrite(this);
        }

        return approved;
    }

    private void ensureStoragePermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The pending code and type are stored first because onRequestPermissionsResult reads the
        // track position back from pendingTrackIndex, not from its arguments.
        if (ContextCompat.checkSelfPermission
                (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio477215.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Each request code maps to one RingtoneManager type. An unknown code does nothing
                // and only clears the pending values.
                case SET_RING_TONE_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_TONE_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_TONE_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code selects the tone type, and the position comes from pendingTrackIndex.
        // Empty or denied results do nothing. The pending values are cleared after every code,
        // including codes passed to the base class.
        switch (requestCode) {
            case SET_RING_TONE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex holds the playlist position chosen from the context menu,
                    // not a ringtone type. The type comes from the request code.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION_TONE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM_TONE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions,  grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setRingtone(final int track, final int type) {
        // External storage must be mounted. Then the playlist must exist, the index must be in
        // range, the item must not be a live stream, and a plain ringtone also needs telephony. If
        // all pass, the item, its folder and the type go to SetRingtoneService, whose result is
        // broadcast to SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(track) ? playlist.getItem(track) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int type) {
        int id;

        // Only the three RingtoneManager types used by setRingtone are accepted. Any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position set in onCreateItemContextMenu. -1 means an
        // item not built there, which goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case TRACK_INFO_MENU_ID:
                // Showing the progress dialog makes onPrepareDialog start the fetch for
                // pendingTrackItem.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null) {
                        trackItem.type.isLiveStream();

                        pendingTrackItem = trackItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                return true;

            case SET_RINGTONE_MENU_ID:
                if (ringtoneEnabled) {
                    // Setting a tone needs write-settings access first, then storage access. A
                    // missing write-settings grant takes the detour through the system screen,
                    // with the same code and position.
                    if (canWriteSettings()) {
                        ensureStoragePermission(SET_RING_TONE_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(SET_RING_TONE_REQUEST, position);
                    }
                }
                return true;

            case SET_NOTIFICATION_SOUNDS_MENU_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(SET_NOTIFICATION_TONE_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_TONE_REQUEST, position);
                    }
                }
                return true;

            case SET_ALARM_SOUNDS_MENU_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(SET_ALARM_TONE_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_TONE_REQUEST, position);
                    }
                }
                return true;

            // Shares the selected row's text rather than the now-playing track. Failures only show
            // a toast.
            case SHARE_MENU_ID:
                if (shareEnabled) {
                    String text = "";
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            text = buildTrackText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AudioColors.getLabel(this, appLabelResId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case PLAY_SETTINGS_MENU_ID:
            case PLAY_MENU_ID:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case STOP_MENU_ID:
                // Stop and pause act only when the service plays this list and the row is its
                // current track. Both reset the retry count and turn off autoplay before sending
                // the action.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    Intent stopIntent = null;

                    audioService.retryCount = 0;

                    audioService.setAutoPlay(false);
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            case PAUSE_MENU_ID:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    Intent pauseIntent = null;

                    audioService.retryCount = 0;

                    audioService.setAutoPlay(false);
                    pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;

            case REPEAT_THIS_ITEM_MENU_ID:
                // On the playing track, the player seeks to 0 and the cached progress is reset. On
                // any other track, only the cached progress is reset, which needs the cache
                // service. Either change redraws the rows so the item's icon updates.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    // update the item's icon
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case CACHE_ITEM_CONTEXT_MENU_ID: {
                if (playlist != null) {
                    AudioItem itemToCache = playlist.getItem(position);

                    if (itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isLiveStream()) {
                        // With the cache service bound the download starts directly. Otherwise the
                        // service is started with a DOWNLOAD intent and autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(itemToCache.uri);
                        } else {
                            Intent intent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", itemToCache.uri);
                            intent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
            }

            return true;

            case CANCEL_CACHE_ITEM_CONTEXT_MENU_ID: {
                // Cancelling needs the bound service. Without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem itemToCancel = playlist.getItem(position);

                    if (itemToCancel != null) {
                        audioCacheService.cancelDownload(itemToCancel.uri);
                    }
                }
            }

            return true;

            case DELETE_CACHED_ITEM_CONTEXT_MENU_ID: {
                if (playlist != null) {
                    AudioItem itemToUncache = playlist.getItem(position);

                    if (itemToUncache != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(itemToUncache.uri);
                        } else {
                            Intent intent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", itemToUncache.uri);

                            startService(intent);
                        }
                    }
                }
            }

            return true;

            case CACHE_ITEM_AND_PLAY_CONTEXT_MENU_ID: {
                if (playlist != null) {
                    AudioItem itemToCache = playlist.getItem(position);

                    // A PLAY intent for AudioService is prepared for when the download completes.
                    // It carries the position, player type 0, playlist id, manager prefix,
                    // optional title, and a nested PendingIntent that loads the stored playlist.
                    // Fresh request codes from IdGenerator keep each PendingIntent distinct, so an
                    // earlier one is not reused.
                    if (itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = itemToCache.title;

                        // The intent to this service will be delivered when the item is cached.
                        Intent intent = new Intent("com.dev.app.wadi3.safi.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", position);
                        intent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio477215_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dev.app.wadi3.safi.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio477215_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        intent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId,
                                intent, 0);

                        // Without a PendingIntent nothing is queued and an error toast is shown.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();

                            return true;
                        }

                        // The bound service gets the URI, the two flags and the play intent.
                        // Otherwise the service is started with autoplay on and the same
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(itemToCache.uri,
                                    false,
                                    true,
                                    pendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", itemToCache.uri);
                            cacheIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }

            return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screens are read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The cursor moves even when playback cannot start, so the list selection follows the
            // tap.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem itemToPlay = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        // Playback needs both an adapter item and a connected service. The service gets this list,
        // autoplay is turned off, and a play intent with the position is sent.
        if (itemToPlay != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If the service is not bound yet, binding with the play intent lets
            // onServiceConnected refresh the UI. Otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Shows refresh progress on the refresh menu item, or remembers to do so once it exists.
     */
    private void startProgress() {
        // Once the refresh item exists its action view expands and the deferred flag is cleared.
        // Before that, the flag is read by onCreateOptionsMenu and kept in the saved state.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Hides refresh progress on the refresh menu item.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // The deferred request is dropped as well, so a menu built later does not start progress.
        progressWhenReady = false;
    }

    /**
     * Returns the analytics event name for this activity type.
     */
    private static String getEventName() {
        // "Audio" lowercased with the suffix gives "audio_event".
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";

        return eventName;
    }

    private void expandPlaylist() {
        // An empty expander playlist carrying the current modes and owner goes into the manager's
        // static slot. The intent carries the resource array ids, the file name and a
        // save-after-expanding flag. Progress shows until PLAYLIST_EXPANDED or an expansion error
        // arrives.
        Intent intent = new Intent("com.dev.app.wadi3.safi.Audio477215.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio477215_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio477215/playlist_907809_532887_477215";

        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.ownerClassName = getClass().getName();

        Audio477215_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477215_track_files);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477215_track_titles);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477215_track_descriptions);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477215_track_types);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startProgress();
    }

    private void bindPlaylist() {

        // Without a recycler nothing is bound, including the cache sync and autoplay.
        if (this.recyclerView == null) {
            return;
        }

        // The first call creates the adapter, with this activity as item click and context menu
        // listener. Later calls swap the adapter's playlist.
        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio477215));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();

        // Scrolls to the first fully visible row stored by savePosition, or to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay is decided only when both the playlist and the service exist. Otherwise
        // autoPlayTrack is kept for onServiceConnected. For example, with autoPlayTrack 3 and the
        // service paused on another list, track 3 plays. If the service is paused on this list,
        // nothing starts. Either way the request is consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0 ) {
                // If another playlist is being played it will be stopped by playTrack().
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending){
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service exists, a playlist is loaded, and that playlist matches the one
        // the service holds.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Runs the cache sync again with the current playlist and services; a sync still running is
     * cancelled first.
     */
    private void syncCache() {
        // Only one sync runs at a time. The new task holds this activity and reads its fields from
        // its background thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up on every refresh. Without it nothing is drawn.
        seekBar = (SeekBar) Audio477215.this.findViewById(R.id.seekbar);

        if (seekBar != null) {
            // When this list is not the service's, the player is reset to disabled, 0:00 and the
            // no-track title.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no view is cached, no text is set, or it shows
                // the placeholder, so an error or status message already shown stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getCurrentPosition();

                String time;

                // A position of -1 shows as 0 and 0:00. The same rule applies to the total time.
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);

                    time = TimeFormatter.format(currentTime);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }

                setCurrentTimeText(time);

                int totalTime = audioService.getDuration();
                String totalTimeText = "0:00";

                if (totalTime != -1) {
                    totalTimeText = TimeFormatter.format(totalTime);
                }

                setTotalTimeText(totalTimeText);

                // While playing, progressUpdater is scheduled 1000 ms ahead and reposts itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }


            // The listener is replaced on each refresh. User drags seek the service only while it
            // plays this list, but the time text follows the drag in every case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null){
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private SharedPreferences prefs() {
        // A named preference file, so the shuffle and repeat modes are kept apart from the
        // per-activity preferences used by savePosition.
        return getSharedPreferences("com.dev.app.wadi3.safi.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = prefs();

        if (prefs != null) {
            // The stored name defaults to OFF, so a result is always produced when prefs is
            // non-null, and valueOf throws if the stored name is not a RepeatMode constant. The
            // playlist, service and OFF fallbacks apply only when prefs() returns null.
            String mode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = prefs();

        if (prefs != null) {
            // Same scheme as getRepeatMode, with SEQUENTIAL as the stored default.
            String mode = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL; // default shuffle mode
            }
        }

        return result;
    }

    private void savePosition() {
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is stored, with NO_POSITION stored as row 0. With a
        // playlist, its state name and current index are stored too.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt(PREF_LIST_INDEX, position);

                if (playlist != null) {
                    editor.putString(PREF_PLAYLIST_STATE, playlist.state.name());
                    editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        // The view is looked up once and then reused. setTotalTimeText and setTrackTitle cache
        // their views the same way.
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean phoneAvailable = false;

        // A missing TelephonyManager counts as a phone being present. Only PHONE_TYPE_NONE reports
        // no phone.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            phoneAvailable = true;
        }

        return phoneAvailable;
    }
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // The service comes from the binder's reference. Later steps check it for null because
            // get can yield null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist()&&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // If the service holds no list or an empty one, it takes this screen's list. If it
            // holds a matching list, this screen adopts the service's instance, so the rows show
            // the same cursor and state the service uses.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // As in bindPlaylist, a requested track plays only when the player is stopped, or
                // paused on another playlist. A pending autoplay of track 0 always plays.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }


            // The indicators are drawn from the persisted modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned before execute. The task reads the activity's playlist and services from its
         * background thread.
         */
        Audio477215 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With the service bound, each known item's record is reconciled. The downloaded flag
            // is cleared when caching is off or the file is gone. A DOWNLOADED status without the
            // flag gets the flag or falls back to NONE. Queued items start downloading when
            // auto-download is on. PLAYING or STREAMING on any other track becomes STOPPED, and
            // the active track takes the service's playing, streaming or paused status.
            Playlist playlistCopy = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean modified = false;

            if (playlistCopy != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean enqueueingEnabled = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean activePlaylist = playlistCopy.matches(audioService.getPlaylist());
                    // When the service plays another list, every item is compared with
                    // AudioItem.empty() as the active track.
                    AudioItem activeTrack = activePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlistCopy.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = playlistCopy.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isActiveTrack = item.isSameAs(activeTrack);

                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    modified = true;
                                }

                                // The status was read before the setStatus and setDownloaded calls
                                // above, so those changes are not seen here. For example, a record
                                // changed from DOWNLOADED to NONE still counts as DOWNLOADED for
                                // the queue check.
                                CacheItem.Status itemStatus = cacheItem.status;

                                if (enqueueingEnabled && itemStatus == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((itemStatus == CacheItem.Status.PLAYING ||
                                        itemStatus == CacheItem.Status.STREAMING) && (!activePlaylist || !isActiveTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    modified = true;
                                }
                            }

                            if (activePlaylist && isActiveTrack) {
                                CacheItem.Status itemStatus;

                                if (audioService.isPlaying()) {
                                    itemStatus = audioService.isStreaming() ?
                                            CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                } else {
                                    // A stopped or idle service leaves the active track's record
                                    // unchanged.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    itemStatus = CacheItem.Status.PAUSED;
                                }

                                activity.audioCacheService.setStatus(uri, itemStatus);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded flags and DOWNLOADED
                    // statuses are reconciled against the files on disk.
                    int count = playlistCopy.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = playlistCopy.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }

            // The boxed flag tells onPostExecute whether any record changed.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;

            // Runs on the main thread. Rows are redrawn only when a record changed and the task
            // was not cancelled.
            if (!this.isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
            IBinder service) {
        // The shared cache file is selected before this screen's own file is merged into it, and
        // the first sync then runs with the merged data.
        audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        audioCacheBound = true;

        audioCacheService.selectFile("audio_cache.dat");
        audioCacheService.loadAndMerge("Audio477215_cache.dat");
        syncCache();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        audioCacheBound = false;
        // Only the bound flag and the holder are cleared. audioCacheService keeps its last
        // reference.
        cacheTaskHolder = null;
    }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts every 1000 ms while the service plays. The chain stops when playback stops
            // or when onStop nulls seekBar.
            if (audioService != null && seekBar != null) {
                int currentTime = audioService.getCurrentPosition();

                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private BlinkController blinkHelper =
            new BlinkController(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    private void resetBlink() {
        // Stops the blink and leaves the time visible. It does nothing until setCurrentTimeText
        // has looked up currentTimeView.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view cannot be found, so later comparisons see the
        // latest text.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

}
