/*
 * Shows one audio playlist as a list and drives three services around it: an AudioService that
 * plays tracks, an AudioCacheService that downloads and tracks cached copies, and
 * Audio477222_PlaylistManager, which loads, saves and expands the playlist file. onCreate either
 * builds the playlist straight from resource arrays or asks the manager to load or expand it.
 * onStart binds both services and registers four local broadcast receivers, and onStop saves,
 * unbinds and unregisters them. Service and manager results come back through those receivers,
 * which replace the shared playlist field, hand it to the player, redraw the list and rerun
 * CacheSyncTask. That task reconciles each track's cache status in the background. Row actions
 * travel through the context menu, with the group id naming the action and the item id carrying
 * the track index; track details are fetched by background metadata tasks behind the managed
 * dialogs 3 and 2.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity passes itself three times to PlaylistAdapter, as the row click, item click and
 * context-menu listener, so row taps and long presses come back to onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio477222 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of the activity; isParentReachable asks it with the
     * key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means no label resource has been chosen yet; onCreate replaces it with AudioColors'
     * default name resource, which the share actions use when there is no track text.
     */
    int appLabelResId = -1;
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) while a permission or
     * settings round trip is under way; the same number doubles as the runtime permission request
     * code, and -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index that goes with pendingPermissionRequest; both are set together and reset to -1
     * together after every outcome, so a later callback cannot act on a stale track.
     */
    private int pendingTrackIndex = -1;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog; read from its ScrollView in onSaveInstanceState
     * and restored after the description is laid out in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackX strings are the text dialog 2 shows; they are filled by fillTrackInfo or by the
     * tag listener and written to and read back from the saved instance state, so the dialog can
     * be redrawn after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose details dialog 3 is fetching; non-null means a fetch is pending, and it is saved
     * as "GettingTrackInfo" so onCreate can tell a fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can stop it;
     * cleared whenever a result is shown.
     */
    MetadataTask infoTask;
    /**
     * Written by the live-stream info task's error callback and read by isNewHtml; marked volatile
     * because writer and reader may run at different points than the UI code that shows the
     * dialog.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources can be expanded, meaning the playlist goes through the
     * manager's load, save and expand actions instead of being built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshAdapter call starts the list at track 0,
     * then clears the flag so the start happens once.
     */
    private boolean needsPlaylistRefresh;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh action; startRefreshProgress falls back to
     * startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts it, and it is kept in the saved state so a spinner survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; cleared by its OK button and by cancelling, and saved so
     * the dialog content can be restored.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * activeColor tints the transport buttons and time texts; inactiveColor tints the shuffle and
     * repeat icons when their mode is off. Both are recomputed by applyToolbarTheme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop, which
     * unbinds.
     */
    private boolean serviceBound = false;
    /**
     * On connect, captures the player, redraws the controls, then reconciles the playlist held
     * here with the one the service holds before honouring any pending autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through a reference; its get() result is null-checked
            // below before any playlist work.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused player on this list makes the current-time text blink, matching what
            // AudioServiceReceiver does when a Paused broadcast arrives.
            if ((audioService != null) && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is handed this list without
                // autoplay, so binding alone never starts playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A launch request from the "AutoPlayTrack" extra is honoured only if the player
                // is stopped, or paused on another list; for example AutoPlayTrack 3 with a
                // stopped service plays track 3. It is reset to -1 either way so a later reconnect
                // does not replay it.
                if (autoPlayTrack >= 0) {
                    boolean servicePlayingPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !servicePlayingPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                }
                else if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }

            // Redraws the shuffle and repeat icons now that the service can be asked for modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Set as soon as bindService is called so onStart and playTrackAt do not bind twice before the
     * connection arrives; cleared with serviceBound in onStop.
     */
    private boolean serviceBindRequested = false;
    /**
     * On connect, stores the cache service, points it at its cache file, merges this activity's
     * own cache file into it, and reruns the cache sync so the list shows cache states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;

            // selectFile runs before loadAndMerge, so the merge lands in the file just selected.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio477222_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            // The holder is dropped with the connection so nothing built on the old service is
            // reused.
            cacheItemHolder = null;
        }
    };
    private CacheItemHolder cacheItemHolder;
    /**
     * These switches gate both which context entries are added and whether onContextItemSelected
     * acts on them.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkState = false;
    /**
     * Each tick from the blinker flips the current-time text between visible and invisible;
     * stopBlinking forces it back to visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Created with the activity, so posted runnables run on the thread that owns the dialogs; task
     * callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index requested by the launch intent; -1 means none.
     */
    private int autoPlayTrack = -1;

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index, then, if the row exists and the player is bound, hands
     * the whole playlist to the service and sends its play action with the index as TRACK_INDEX.
     * Without a bound service only the index moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // The action and class come from the bound service itself, so the intent reaches the
            // same service instance.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi rewrite the title
            // from the service's now-playing text, since that method refreshes the title whenever
            // the view is not cached.
            trackTitleView = null;
            // If the connection is not up yet the play intent is reused to bind;
            // onServiceConnected then redraws the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Returns "audio_event", the lowercased activity type plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item, since the info dialog needs
                // it.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices that hasTelephony reports as phones;
            // notification and alarm sounds are offered everywhere.
            if (contextRingtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Each playback and cache entry is offered where its handler acts: pause and stop on
            // the track the service plays from this list, the cache entries on downloadable tracks
            // by their cache state.
            final boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position);
            // When current is false the condition short-circuits, so audioService is only
            // dereferenced after isPlayingPlaylist has already found it non-null; the same holds
            // for the stop entry below.
            if (!current || !audioService.isPlaying()) {
                // Group 15 marks the service's current track when it is not playing, for example
                // paused; group 14 is any other row. Both are handled by playTrackAt.
                menu.add(current ? 15 : 14, position, 0, R.string.audio_context_menu_play);
            }
            else {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped()) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Mark as finished needs the player, plus either the row being the playing track (so
            // it can seek back) or a cache service (so stored progress can be reset).
            if (audioService != null && (current || audioCacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_mark_as_finished);
            }
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // With no cache service bound, CacheItem.empty() is examined instead, so the
                // entries depend only on its status and flags.
                final CacheItem cacheItem = audioCacheService != null
                        ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                // Queued or downloading items get a cancel entry, downloaded items a remove entry,
                // and everything else both download-and-play and add-to-cache.
                if (cacheItem.status == CacheItem.Status.QUEUED
                        || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else if (cacheItem.downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_remove_from_cache);
                }
                else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download);
                    menu.add(12, position, 0, R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    /**
     * Sets the chosen sound once WRITE_EXTERNAL_STORAGE is held. If it is missing, it shows a
     * rationale or asks directly, using type as the request code, and returns;
     * onRequestPermissionsResult then finishes the job with pendingTrackIndex. If it is held, type
     * 1, 2 or 3 maps to the matching RingtoneManager type and the pending values are reset.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform says the user refused before;
            // its OK asks for the permission with the same request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat
                                            .requestPermissions(
                                                    Audio477222.this,
                                                    new String[]{
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                    },
                                                    pendingPermissionRequest);
                                    break;

                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    // Cancel, or any other button, drops the pending request so a
                                    // later permission result cannot act on it.
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                type);
            }
            // Returning here keeps the pending type and index for the permission callback.
            return;
        }

        // Any type outside 1 to 3 does nothing except reset the pending values.
        switch (type) {
        case 1:
            setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
            break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Writing system settings cannot be granted through the runtime permission dialog, so after a
     * confirm dialog this opens the system screen that manages that right for this package, with
     * request code 50; onActivityResult resumes the pending request from there.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            // This action string is the one Settings.ACTION_MANAGE_WRITE_SETTINGS
                            // names, and the package URI limits the screen to this app.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.dev.app.wadi3.safi"));
                            startActivityForResult(intent, 50);
                            break;

                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks the conditions in order: external storage mounted, a playlist, an item at index, not
     * a live stream, and a phone when a ringtone is asked for. Each failure shows its own toast;
     * when all pass, the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Only the ringtone type is refused without telephony; notification and alarm
                    // sounds still go to the service.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, and only the three listed types are passed in here.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio477222_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Fills the track info fields from the stream metadata
    private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
        // Both null and the instance returned by TrackInfo.empty() (compared by reference) leave
        // just the item title and no stream section.
        if (trackInfo == null || trackInfo == TrackInfo.empty()) {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        else {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line: item "Radio X" playing "Tune"
            // gives "Radio X", an empty line, then "Tune".
            trackTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                    : item.title;
            // The stream section lists online or offline status, current and unique listeners,
            // peak, maximum and bitrate on separate lines, with no separator after the bitrate.
            StringBuilder sb = new StringBuilder(
                    getString(trackInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator);
            sb.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                    trackInfo.uniqueListeners)).append(lineSeparator);
            sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                    .append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                    .append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
            trackShoutcast = sb.toString();
        }
        // Artist, album and year are blanked so tags from a previously shown file track do not
        // leak into a stream's dialog.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Shows dialog 2 for item with the given metadata: the fetch bookkeeping is cleared at once,
     * and the dialog swap is posted to the handler so it runs on the dialog thread. There the
     * progress dialog 3 is removed, the fields are filled, scroll is reset and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, reruns the
     * cache sync, scrolls to the "listIndex" row saved by savePlaybackPosition, and then, only
     * with both a playlist and a bound player, applies any pending autoplay or refresh start.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio477222));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored row defaults to 0, so a first launch starts at the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        // Same one-shot rule as the service connection: autoplay starts only on a stopped player
        // or one paused on another list, and the request is reset to -1 either way.
        if (autoPlayTrack >= 0) {
            boolean servicePlayingPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !servicePlayingPlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            needsPlaylistRefresh = false;
        }
        else if (needsPlaylistRefresh) {
            // Unlike the connection path, a refresh start here also waits for a stopped or
            // paused-elsewhere player, so a list already playing is not restarted.
            boolean servicePlayingPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !servicePlayingPlaylist)) {
                playTrackAt(0);
            }
            needsPlaylistRefresh = false;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedIndex = item.getItemId();
        Intent actionIntent;
        if (selectedIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
        case 1:
            if (contextRingtoneEnabled) {
                // Sound entries first need the right to write system settings; with it they go to
                // the storage permission step, otherwise to the settings screen, whose result
                // re-enters setRingtoneWithPermission.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, selectedIndex);
                }
                else {
                    requestWriteSettingsPermission(1, selectedIndex);
                }

            }
            break;

        case 2:
            if (contextNotificationEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, selectedIndex);
                }
                else {
                    requestWriteSettingsPermission(2, selectedIndex);
                }
            }
            break;

        case 3:
            if (contextAlarmEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, selectedIndex);
                }
                else {
                    requestWriteSettingsPermission(3, selectedIndex);
                }
            }
            break;

        case 4:
            if (contextShareEnabled) {
                actionIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        // The share text uses the row's title, tags and remote URI, and falls back
                        // to the app label when empty.
                        String extraText = nowPlayingText(audioItem);
                        if (extraText.length() == 0) {
                            extraText = getString(R.string.listening_to,
                                    AudioColors.getLabel(this, appLabelResId));
                        }
                        actionIntent = new Intent(Intent.ACTION_SEND);
                        actionIntent.setType("text/plain");
                        actionIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (actionIntent != null) {
                    startActivity(actionIntent);
                }
            }
            break;

        // Stores the row in pendingItem and shows progress dialog 3; onPrepareDialog for that
        // dialog starts the metadata fetch.
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(selectedIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        // Download then play: a play intent for AudioService is built with the index, player type
        // 0, playlist id, manager action prefix, title and a PendingIntent that reloads the
        // playlist file, and is wrapped in a PendingIntent the cache service fires once the
        // download completes.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(selectedIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // A fresh request code from IdGenerator for each PendingIntent keeps the
                    // system from treating it as the same PendingIntent as an earlier one whose
                    // intent differs only in extras.
                    int requestCode = IdGenerator.next();
                    actionIntent = new Intent("com.dev.app.wadi3.safi.audio.action.PLAY", null, this,
                            AudioService.class);
                    actionIntent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", selectedIndex);
                    actionIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        actionIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_ID",
                                playlist.id);
                    }
                    actionIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio477222_PlaylistManager.getActionPrefix());
                    String title = audioItem.title;
                    if (title != null && !title.isEmpty()) {
                        actionIntent.putExtra("com.dev.app.wadi3.safi.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio477222_PlaylistManager.createLoadIntent(this,
                            "Audio477222_playlist.json");
                    actionIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, actionIntent,
                            0);
                    if (autoplayIntent != null) {
                        // With the cache service bound the download is requested directly;
                        // otherwise the service is started with its DOWNLOAD action carrying the
                        // URI, the autoplay flag and the PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        }
                        else {
                            actionIntent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", audioItem.uri);
                            actionIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", true);
                            actionIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(actionIntent);
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                        // Leaving the switch here skips the analytics calls when the PendingIntent
                        // could not be made.
                        break;
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        // Add to cache queues the same download without autoplay, either directly or through the
        // DOWNLOAD action with AUTOPLAY false.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(selectedIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                    else {
                        actionIntent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        actionIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", audioItem.uri);
                        actionIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", false);
                        startService(actionIntent);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; without it the entry does nothing.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(selectedIndex);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case 14:
            playTrackAt(selectedIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case 15:
            playTrackAt(selectedIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only when the service plays this list and the row is its current
        // track; any other row is ignored.
        case 16:
            if (audioService != null) {
                boolean servicePlaysThisList = (playlist != null)
                        && playlist.matches(audioService.getPlaylist());
                if (servicePlaysThisList && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    actionIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(actionIntent);
                }
            }
            break;

        case 17:
            if (audioService != null) {
                boolean servicePlaysThisList = (playlist != null)
                        && playlist.matches(audioService.getPlaylist());
                if (servicePlaysThisList && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    actionIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(actionIntent);
                }
            }
            break;

        // Mark as finished: on the playing track the player seeks to 0 and, if possible, the
        // cached progress is set to 0; on any other track only the cached progress is reset, which
        // needs the cache service. The list is redrawn only if something was reset.
        case 18:
            if (audioService != null && playlist != null) {
                boolean servicePlaysThisList = playlist.matches(audioService.getPlaylist());
                boolean positionReset = false;
                if (servicePlaysThisList && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                    }
                    positionReset = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                    positionReset = true;
                }
                if (positionReset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Remove from cache deletes directly through the bound service or starts it with its
        // DELETE action and the URI.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(selectedIndex);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(audioItem.uri);
                    }
                    else {
                        actionIntent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        actionIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", audioItem.uri);
                        startService(actionIntent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio477222_activity_title);

        // The transport controls come from a ViewStub; NO_ID as inflated id lets the inflated
        // layout keep its own ids, which the findViewById calls below rely on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control button routes its clicks to onClick, which dispatches on the view id.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so setHasFixedSize spares a relayout of
        // the list on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AudioColors.getDefaultNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // gettingTrackInfo becomes true if dialog 2 was showing or a fetch for dialog 3 was
        // pending, and it later shortens the allowed playlist age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status line is put back on the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start; after recreation it is ignored so the
        // same track is not started again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistRefresh = false;
        // If the manager is not already loading or expanding, the playlist source is chosen here;
        // otherwise the manager's broadcast delivers it later.
        if (!Audio477222_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio477222_track_types,
                    R.array.Audio477222_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist may be up to one day old (86,400,000 ms); the limit drops to 0
                // when track info was showing or being fetched.
                long maxPlaylistAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxPlaylistAgeMillisecs = 0;
                }
                loadPlaylist(maxPlaylistAgeMillisecs);
            }
            else {
                // A playlist that cannot be expanded is built synchronously from the track files,
                // titles, descriptions and types arrays, with stored shuffle and repeat modes, and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audio477222/playlist_907809_532887_477222";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio477222_track_files,
                        R.array.Audio477222_track_titles, R.array.Audio477222_track_descriptions,
                        R.array.Audio477222_track_types);
                tracksExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh start while the manager is busy, expandability is still computed so the
            // refresh action appears; an expansion in progress shows the spinner until
            // PLAYLIST_EXPANDED or an expansion error arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio477222_track_types,
                        R.array.Audio477222_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio477222_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setView(trackInfoView);
            alertDialogBuilder = alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            });
            alertDialogBuilder = alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = alertDialogBuilder.create();
            break;

        case 3:
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) dialog).setIndeterminate(true);
            ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;

        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the track_has_no_title text.
                    String title = trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable so it runs after the
                        // description text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:
            // Live streams are queried by URL with AudioInfoTask; other tracks have their tags
            // read by AssetInfoTask from an asset descriptor or by FileInfoTask from the URI.
            // Every path ends in dialog 2, with empty info on failure.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // isNewHtml compares the item's uri with lastBadUrl, the string stored by the
                    // last metadata failure. When they are equal, no fetch is made and empty
                    // stream info is shown at once.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask metadataTask = new AudioInfoTask(new AudioInfoTask.ResultListener() {

                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // The failing URL is remembered so a later request for the same
                                // stream skips the fetch, and empty info is shown now.
                                lastBadUrl = url;
                                showTrackInfo(item, TrackInfo.empty());
                            }
                        });
                        // Kept so cancelling dialog 3 or destroying the activity can stop the
                        // task.
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                    break;
                }

                pendingItem = item;
                // A null tag result falls back to empty info; otherwise the file's artist, album
                // and year fill the dialog and the stream section is left empty.
                MetadataTask.Listener tagsListener = new MetadataTask.Listener() {

                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        if (tags == null) {
                            onTagsFailed();
                            return;
                        }
                        String artist = tags.artist, album = tags.album, year = tags.year, details = "";
                        // The fetch bookkeeping is cleared before the progress dialog is removed
                        // and dialog 2 is shown.
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackTitle = item.title;
                        trackArtist = artist;
                        trackAlbum = album;
                        trackYear = year;
                        trackShoutcast = details;
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }

                    public void onTagsFailed() {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                };
                // An asset path gets the playlist folder in front when the folder is set: folder
                // "music" with uri "a.mp3" opens "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(tagsListener);
                    infoTask = assetInfoTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        // openFd throws IOException for an asset it cannot open as a descriptor,
                        // such as a missing one; the catch below still shows dialog 2 with empty
                        // info, posted like the normal path.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, TrackInfo.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                }
                else {
                    FileInfoTask fileInfoTask = new FileInfoTask(tagsListener);
                    infoTask = fileInfoTask;
                    fileInfoTask.execute(new String[]{item.uri});
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            break;

        default:
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stores the first fully visible row (0 when none is) as "listIndex", plus the playlist's
     * state name and current track, in this activity's private preferences; refreshAdapter scrolls
     * back to that row.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    // commit writes synchronously, so the values are stored before the caller
                    // continues with a refresh or leaves the screen.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.refresh: {
            // The scroll position is saved before expanding so refreshAdapter can return to it
            // when the new list arrives.
            savePlaybackPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
            break;

        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
            break;

        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
            break;

        case R.id.shuffle_mode_off: {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
            break;

        case R.id.shuffle_mode_on: {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
            break;

        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
            break;

        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
            break;

        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
            break;

        case R.id.share: {
            Intent intent = null;
            String extraText = "";
            // With a prepared player, the share text is the now-playing line (skipped when it is
            // the no_track text) plus the URI of a remote current item; otherwise the playlist's
            // current item is described, and as a last resort the app label is used.
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    extraText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (extraText.length() > 0) {
                        extraText += " ";
                    }
                    extraText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                extraText = nowPlayingText(playlist.getCurrentItem());
            }

            if (extraText.length() == 0) {
                extraText = getString(R.string.listening_to,
                        AudioColors.getLabel(this, appLabelResId));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, extraText);
            startActivity(intent);
            handled = true;
        }
            break;

        default: {
            break;
        }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainedInstance = false;
    }

    /**
     * True for a non-null URI that differs from the last URL whose metadata fetch failed; a null
     * URI gives false, so a live stream with no URI shows empty info without a fetch.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
        case 1:
            if (granted) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (granted) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (granted) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBanner.refresh();
            final PlaylistStatus status = Audio477222_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read only while it is showing; otherwise the last stored
        // value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dev.app.wadi3.safi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player, for the cache entries and the sync.
        if (!audioCacheBound) {
            // bindService returns whether the bind was started; storing it at once keeps a second
            // onStart from binding again before the connection callback arrives.
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.wadi3.safi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dev.app.wadi3.safi.Audio477222.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.wadi3.safi.Audio477222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.wadi3.safi.Audio477222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.wadi3.safi.Audio477222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.wadi3.safi.Audio477222.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.wadi3.safi.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio477222_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also when a bind was only requested matches the earlier bindService call,
        // which registered the connection whether or not it had connected.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        // With seekBar null, progressUpdater stops rescheduling itself while the screen is
        // stopped.
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(fgColor);
    }

    /**
     * Picks the active color: with -1, the primary color of the toolbar theme style if one
     * resolves, otherwise the previous activeColor; any other value is used as given. The inactive
     * color is the theme's secondary color derived from it, or the active color when no style
     * resolves. Transport buttons and times get the active color, shuffle and repeat icons the
     * inactive one.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, styleId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, styleId), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Every title change goes through here so statusText, which is saved and compared against
     * no_track elsewhere, always matches the text on screen.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Looks up the seek bar if needed, zeroes it and resets the time text to "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Runs the cache sync again with the current playlist and services; a sync still running is
     * cancelled first.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // The task reads playlist, services and views through this reference, so it is set before
        // execute.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it stops the blinker and
     * forces the time back to visible, so it is not left hidden halfway through a blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shuffle and repeat modes are kept in this named preference file, apart from the activity
     * preferences that hold the scroll position.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.dev.app.wadi3.safi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL by default. Enum valueOf never returns null and
     * throws for an unknown name, so the fallbacks below are reached only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to this playlist, shuffling it when SHUFFLE is chosen, and to the service's
     * playlist. The service list is shuffled again only when it does not share its order with this
     * one, so one shared list is not shuffled twice. The mode is then shown, stored and announced.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the player and on this playlist, then updates the icon, stores the mode and
     * shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; every other mode resets the
     * icon and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS and ONE_TRACK get the active tint, OFF
     * and anything else the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button code; back-press
     * cancellation goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAgeMillisecs; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        final Intent intent = new Intent("com.dev.app.wadi3.safi.Audio477222.PlaylistManager.action.LOAD", null,
                Audio477222.this, Audio477222_PlaylistManager.class);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477222_playlist.json");
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.dev.app.wadi3.safi.Audio477222.PlaylistManager.action.SAVE", null, this,
                Audio477222_PlaylistManager.class);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477222_playlist.json");
        // The playlist travels to the manager through its static setCurrentPlaylist, since the
        // intent carries only the file name.
        Audio477222_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager a new expander-built playlist carrying the stored modes and this class as
     * owner, plus the resource ids of the track arrays, and asks it to save after expanding. The
     * spinner starts here and PLAYLIST_EXPANDED or an expanding error stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.wadi3.safi.Audio477222.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio477222_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio477222/playlist_907809_532887_477222";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio477222_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477222_track_files);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477222_track_titles);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio477222_track_descriptions);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio477222_track_types);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME",
                "Audio477222_playlist.json");
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True when a player is bound and its playlist matches this one; most playback UI and
     * broadcast handling is gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    // Checks that a cached file name points to an existing file
    private boolean isCachedFileValid(String fileName) {
        // The file name is resolved through the cache service's getFilePath before checking the
        // disk, so without the service nothing counts as cached.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Keeps the current track of a freshly loaded playlist in line with the one the service plays
    private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
        // Without a player or a loaded list nothing happens; when the player has no playlist, the
        // loaded list is handed over directly.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list is not the current object but matches the loaded one,
                // the loaded list's current index is aligned with what the service plays; a
                // service on an unrelated list is left untouched.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // A missing index, or one whose item differs from the service's current item,
                    // is searched for again in the loaded list, first by item and then by URI; -1
                    // leaves the index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state before it replaces the
                // service's list.
                loadedPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Redraws seek bar, times, title and play/pause from the player. If no player is bound or it
     * plays another list, everything is reset to the idle "0:00" and no_track state. Otherwise the
     * values come from the service, and the seek listener is installed again on each call.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is taken from the service only when no view is cached or the status is
            // empty or no_track, so an error or status line set by a broadcast stays visible.
            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentTime = audioService.getCurrentPosition();
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                setCurrentTime(TimeFormatter.format(currentTime));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int totalTime = audioService.getDuration();
            setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
            if (audioService.isPlaying()) {
                // While playing, progressUpdater takes over the seek bar once a second.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only when this list is the one playing; the time text
                // follows the thumb either way.
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Empty or null text shows nothing; otherwise the shared Toast is reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Moves the seek bar to the player's position and reposts itself one second later while the
     * player plays; it stops when playback stops, when the player is gone, or when onStop nulls
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        Playlist.RepeatMode repeatMode;

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and plays its current index, or 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            } else {
                return;
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                return;
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                return;
            }
        } else if (viewId == R.id.prev) {
            // Prev and next go to the service when it plays this list; otherwise only the
            // highlighted row moves and the list is redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with
            // its own toast.
            repeatMode = getRepeatMode();
            switch (repeatMode) {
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
                break;
            }
        }
    }

    /**
     * Reports no telephony only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a
     * missing manager counts as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the "listening to" text for one item: the title with whichever of artist, album and
     * year are present in brackets, then the URI for remote items. Title "Song", artist "A" and
     * album "B" give "Song (A, B)". With no title, the URI alone is used, and a null item gives an
     * empty argument.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String extraText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                extraText = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    extraText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, extraText);
    }

    /**
     * Before Android M the right to write system settings is held by installation, so true is
     * returned; from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Turns player broadcasts into UI updates, but drops every broadcast while the service is not
     * playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dev.app.wadi3.safi.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dev.app.wadi3.safi.extra.STATE");
                intent.getIntExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is mapped back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing shows the new title and the pause button and zeroes the time; Playing
                // redraws everything; Paused starts blinking; Stopped zeroes the bar and blanks a
                // real title.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }
                // After any state change, cache statuses such as PLAYING or PAUSED are recomputed
                // and the list redrawn.
                syncCache();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.dev.app.wadi3.safi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dev.app.wadi3.safi.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the player is stopped, a new text replaces a
                // real title with an empty string instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.dev.app.wadi3.safi.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.dev.app.wadi3.safi.broadcast.ERROR".equals(action)) {
                // Error messages reuse the title line.
                String message = intent.getStringExtra("com.dev.app.wadi3.safi.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.dev.app.wadi3.safi.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * The pause button appears only when isPlaying is passed and the service plays this list;
     * otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reconciles every playlist item's cache record with the files on disk, the cache settings and
     * the player's state, off the UI thread, and redraws the list afterwards if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio477222 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Playlist and player are read once at the start, so the whole pass works on one
            // snapshot even if the fields change meanwhile.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                    // When the service plays another list, an empty item is compared instead, so
                    // no track counts as playing.
                    AudioItem playingItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = currentPlaylist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        final AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            final String audioUri = audioItem.uri;
                            boolean playingTrack = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.isKnown(audioUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                // A downloaded flag is cleared when caching is off or the file is
                                // gone; a DOWNLOADED status without the flag is either promoted to
                                // downloaded or reset to NONE by the same test.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.isCachedFileValid(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(audioUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(audioUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status cacheStatus = cacheItem.status;
                                // With auto-download on, QUEUED downloadable items start
                                // downloading; a PLAYING or STREAMING status on any track that is
                                // not the current one becomes STOPPED.
                                if (autoDownload && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.Status.PLAYING
                                        || cacheStatus == CacheItem.Status.STREAMING)
                                        && (!playingPlaylist || !playingTrack)) {
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; any other player state leaves its record as it is.
                            if (playingPlaylist && playingTrack) {
                                CacheItem.Status playingStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playingStatus = CacheItem.Status.STREAMING;
                                    }
                                    else {
                                        playingStatus = CacheItem.Status.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(audioUri, playingStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the downloaded flag and status are reconciled; items
                    // already consistent are skipped and do not mark the pass as changed.
                    final int trackCount = currentPlaylist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        final AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            final String audioUri = audioItem.uri;
                            if (activity.audioCacheService.isKnown(audioUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(audioUri, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(audioUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for a pass that was not cancelled and found a change.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Any cache broadcast (downloaded, deleted, loaded) reruns the whole sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    }

    /**
     * Receives the manager's results and installs the new playlist into the activity and the
     * player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dev.app.wadi3.safi.Audio477222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the player is updated only if it
                // has no list or its list matches the one being replaced.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) ? true
                        : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Audio477222_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the stored modes, is aligned with the player by
                    // mergeLoadedPlaylist, shown, and saved again through the manager before the
                    // controls are redrawn.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshAdapter();

                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.dev.app.wadi3.safi.Audio477222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded, for example one older than the allowed age,
                // is rebuilt from the resources instead.
                expandPlaylist();
            }
            else if ("com.dev.app.wadi3.safi.Audio477222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as a load, but without saving here, since the expand intent
                // already asked the manager to save; the spinner stops whether or not a list came
                // back.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) ? true
                        : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Audio477222_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.dev.app.wadi3.safi.Audio477222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.dev.app.wadi3.safi.Audio477222.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The failed job arrives as a PlaylistStatus name; only an expansion error stops
                // the refresh spinner.
                String statusName = intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
