/*
 * Shows one playlist of audio tracks as a list with transport controls, and drives playback by
 * sending intents to AudioService while bound to it and to AudioCacheService. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded, expanded and saved
 * through Audio477219_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. Player broadcasts for state, position and now-playing text feed
 * AudioServiceReceiver, which redraws the seek bar, buttons and title, and a CacheSyncTask
 * reconciles each track's cache entry with the files on disk and the player's state. Binding and
 * the four receivers are set up in onStart and released in onStop, so service fields are checked
 * for null before use. A per-track context menu routes by group id to sharing, a track info
 * dialog, cache actions and a two-step permission flow for setting a track as ringtone,
 * notification or alarm sound.
 */
package com.dev.app.wadi3.safi;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own button listener and its own item click and item context menu listener,
 * so the control bar and the PlaylistAdapter rows all call back into this instance.
 */
public class Audio477219 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; clicks, menus and
     * broadcasts can arrive before the bind completes, so callers test it for null first.
     */
    private AudioService audioService;
    /**
     * At most one sync is kept: syncCache cancels the previous task before storing a new one, and
     * onStop cancels and clears it.
     */
    private Audio477219.CacheSyncTask cacheSyncTask;

    /**
     * When true, track 0 is started as soon as both the playlist and the service exist; onCreate
     * resets it to false, and onServiceConnected and refreshPlaylistView clear it after acting on
     * it.
     */
    private boolean autoPlayPending;

    private static boolean defaultFlag = true;
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The list shown in the RecyclerView. When the service already holds a matching playlist, this
     * field is replaced by the service's own instance, so the activity and the service then share
     * one object and its cursor.
     */
    private Playlist playlist;
    private PlayerType podcastPlayerType = PlayerType.STREAM;

    /**
     * Set from bindService's return value in onStart and again when the connection arrives; onStop
     * unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private final Handler handler = new Handler();

    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    private LocalBroadcastManager localBroadcastManager;
    private Audio477219.AudioServiceReceiver audioServiceReceiver;
    private Audio477219.SetRingtoneReceiver ringtoneReceiver;
    private Audio477219.PlaylistManagerReceiver playlistReceiver;
    private Audio477219.AudioCacheServiceReceiver cacheReceiver;

    /**
     * Marks a bind call made before onServiceConnected has set audioServiceBound, so onStart does
     * not bind twice and onStop still unbinds a connection that never completed.
     */
    private boolean bindRequested = false;
    /**
     * The toolbar refresh entry, present only while refreshEnabled is set; when progress is
     * requested before the menu exists, refreshPending remembers the request and
     * onCreateOptionsMenu expands the entry later.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean refreshEnabled;
    /**
     * Last text passed to setTrackTitleText, kept even when no title view is found, so the title
     * survives recreation through onSaveInstanceState.
     */
    private String statusText;

    private CacheItemHolder cacheItemHolder;

    private int toolbarColor;

    /**
     * Content view of dialog 2, inflated once in onCreateDialog and refilled each time
     * onPrepareDialog runs for that dialog.
     */
    private View trackInfoView;
    /**
     * The info strings and the dialog's scroll offset are filled by fillTrackInfo and saved in
     * onSaveInstanceState, so dialog 2 can be redrawn after recreation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3. It is cleared by showTrackInfo or when the
     * fetch is cancelled, and saved as a parcelable so a recreated activity knows a fetch was in
     * progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can stop it.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri of the last live stream whose fetch produced null info; isNewTrackInfoUrl compares
     * against it. It is saved under the key LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * True while dialog 2 is up; both its OK button and its cancel listener reset it. onCreate
     * passes a max age of 0 instead of a day to the playlist load while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track resource arrays describe a playlist that goes through the playlist
     * manager; it decides between loading via the manager and building in place, and whether
     * onStop saves.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * -1 means not yet resolved; onCreate fills it with AudioColors' default name resource, which
     * share text uses when no track text is available.
     */
    int appLabelResId = -1;
    /**
     * The ringtone flow needs both values across asynchronous steps (system settings screen,
     * rationale dialog, permission dialog); -1 in either means no request is pending, and
     * onActivityResult only continues when both are set.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reused so that a new mode message replaces the toast already on screen instead of queuing
     * behind it.
     */
    private Toast statusToast = null;
    /**
     * Tints for the control icons; applyToolbarTheme overwrites both, from the toolbar theme at
     * creation and from the toolbar swatch later.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Polls the service once a second while it plays, moving the seek bar and the elapsed time. It
     * reschedules itself only while isPlaying holds, so pause or stop ends the loop, and
     * refreshServiceState starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is still written to the bar, and the label shows 0:00
                    // rather than a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed once, by
     * whichever of onServiceConnected and refreshPlaylistView first finds both the playlist and
     * the service present.
     */
    private int autoPlayTrackIndex = -1;

    private boolean audioServiceBound = false;
    /**
     * Runs each time the player binds: takes the service object, redraws the controls, reconciles
     * which playlist object is in use, handles pending auto-play, and retints the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference points at the
            // running AudioService; the reference may yield null, which the later checks allow
            // for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            refreshServiceState();
            // A service already paused on this list makes the elapsed time blink straight away.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service holds a non-empty playlist that matches this one, the activity adopts
            // the service's instance so both share the current index and state; a non-matching
            // service playlist is left alone, and the adapter is not touched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given this activity's
                    // list; retries are reset and auto-play turned off so nothing starts by
                    // itself.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play starts a track only when the service is stopped, or paused on a
                // different playlist; a service that is playing, or paused on this list, is left
                // as it is. Example: service paused on this list with autoPlayTrackIndex 2 starts
                // nothing and just clears the index.
                if (autoPlayTrackIndex >= 0) {
                    boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // selectFile and loadAndMerge are called before the first sync, so syncCache already
            // works against the cache data named here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio477219_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheItemHolder = null;
        }
    };

    // Toggles the current time label to make it blink while paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkVisible is flipped after each tick, so successive runs alternate VISIBLE
                // and INVISIBLE; the tick period comes from BlinkController.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Phase of the blink, read and flipped only by the blink runnable.
     */
    private boolean blinkVisible = false;
    private int lastRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio477219_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the app may now write settings and a request is still pending, the flow moves on to the
     * storage step with the same kind and position; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionForRingtone(pendingPermissionRequest,
                            pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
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
     * Handles the control bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this activity's list to the service before starting, so
                    // pressing play switches the service to this list at the list's current index,
                    // or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop only send the action; the button states change when the
                    // service's STATE_CHANGED broadcast arrives.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is not holding this list, prev and next only move this list's
                // cursor and redraw, so nothing sounds until play is pressed and playback then
                // begins at the new track.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference rather than the playlist, so it flips
                // whatever the user chose last, even before any playlist exists.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // saved preference, each step showing its own toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
    }

    /**
     * The item id carries the playlist position and the group id the action, both set in
     * onCreateItemContextMenu. Group 6 opens track info, 1 to 3 start the ringtone flow, 4 shares,
     * 11 to 19 are playback and cache actions, and other groups or an item id of -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean cacheUpdated = false;
                // break groups leaves the outer switch and reaches the final return true, so an
                // action in 11 to 19 that finds nothing to do still consumes the selection; a
                // plain break in the inner switch instead reaches the analytics calls before
                // returning true.
                groups:
                switch (groupId) {
                    case 1:
                        // Ringtone, notification and alarm share one flow, with the group id
                        // reused as request code: if the app may already write system settings it
                        // goes straight to the storage permission step, otherwise it first asks
                        // for write-settings access.
                        if (showRingtoneMenu) {
                            if (canWriteSettings()) {
                                requestStoragePermissionForRingtone(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (showNotificationMenu) {
                            if (canWriteSettings()) {
                                requestStoragePermissionForRingtone(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (showAlarmMenu) {
                            if (canWriteSettings()) {
                                requestStoragePermissionForRingtone(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        // Shares the track's descriptive line as plain text; a missing playlist or
                        // item shows an error toast and nothing is shared.
                        if (showShareMenu) {
                            int messageId;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = buildNowPlayingText(audioItem);
                                    // When the built text is empty the share falls back to the
                                    // listening_to string with the app's label from appLabelResId.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to,
                                                    AudioColors.getLabel(this, appLabelResId))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, 1).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, 1).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            // Download then play: the service's play intent, wrapped in a
                            // PendingIntent, is what the cache service is given to fire after the
                            // download. Live streams and tracks that are not downloadable fall
                            // through and do nothing.
                            case 11:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = track.title;
                                        Intent playIntent = new Intent("com.dev.app.wadi3.safi.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
                                        // The play intent carries the playlist id and the
                                        // manager's action prefix along with the position, so the
                                        // service receives everything it needs with the intent
                                        // itself.
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_MANAGER_PREFIX", Audio477219_PlaylistManager.getActionPrefix());
                                        // An empty or null title is left out rather than sent as
                                        // an empty extra.
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.dev.app.wadi3.safi.extra.TITLE", title);
                                        }
                                        // A second PendingIntent, for a playlist load of
                                        // Audio477219_playlist.json, rides along inside the play
                                        // intent.
                                        Intent loadIntent = Audio477219_PlaylistManager.createLoadIntent(this, "Audio477219_playlist.json");
                                        playIntent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        // PendingIntents whose intents match and share a request
                                        // code are reused by the system with their old extras, so
                                        // each one here takes its own request code from
                                        // IdGenerator.next().
                                        PendingIntent successfulDownloadIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (successfulDownloadIntent != null) {
                                            // With the cache service bound the download is
                                            // requested directly; otherwise an explicit DOWNLOAD
                                            // intent starts the service with the uri, AUTOPLAY
                                            // true and the PendingIntent to fire afterwards.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(track.uri, false, true, successfulDownloadIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY_INTENT", successfulDownloadIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when getService gave no PendingIntent; the
                                        // user sees the service start error and the selection is
                                        // consumed.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Add to cache: the same eligibility checks as group 11 but with no
                            // playback afterwards; downloadFile when bound, otherwise a DOWNLOAD
                            // intent with AUTOPLAY false.
                            case 12:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(track.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.dev.app.wadi3.safi.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling needs the bound cache service; with it unbound, or the
                            // item missing, the selection is consumed with no effect.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null) {
                                        audioCacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // 15 is the label given when the row is the service's current track
                            // and 14 otherwise; both simply play that row.
                            case 14:
                            case 15:
                                playTrackAt(itemId);
                                break;
                            // Pause and stop act only when the service holds this list and the row
                            // is its current track; they also reset retries and auto-play before
                            // sending the action.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            // Mark as finished resets saved progress to 0. For the track the
                            // service is playing from this list it also seeks the player to the
                            // start; for other rows only the cache entry changes, and only when
                            // the cache service is bound. The list is redrawn when anything
                            // changed.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.retryCount = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                        }
                                        cacheUpdated = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                        cacheUpdated = true;
                                    }

                                    if (cacheUpdated) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Remove from cache: deleteCached when bound, otherwise an explicit
                            // DELETE intent carrying the uri starts the cache service.
                            case 19:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCached(track.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.dev.app.wadi3.safi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.dev.app.wadi3.safi.extra.FROM_URI", track.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the control bar and list, restores dialog and refresh state, reads auto-play from a
     * fresh intent, then either starts a load through the playlist manager or builds the playlist
     * from resources, and finally loads the banner and tints the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio477219_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 leaves the inflated root view with whatever id its own layout
            // gives it.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the list is used without a null check from here
        // on.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelResId == -1) {
            appLabelResId = AudioColors.getDefaultNameResId(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when dialog 2 was showing or a fetch was in progress;
        // either case changes the max age passed to the playlist load further down.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // The auto-play index is read only on a fresh start, so a recreated activity does not
        // start the same track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is idle, the decision is made here: an expandable list is loaded from its
        // saved file, anything else is built at once from resource arrays. If the manager is busy,
        // the result arrives as a broadcast, so only the flags are set, and the refresh progress
        // is shown while it expands.
        if (!Audio477219_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio477219_track_types, R.array.Audio477219_track_files);
            if (playlistExpandable) {
                refreshEnabled = true;
                // 86400000 ms is 24 hours; while track info is showing or being restored, 0 is
                // passed instead.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built in place from the track file, title, description
                // and type arrays, with the asset folder path and the owning class name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audio477219/playlist_907809_532887_477219";
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this,
                        R.array.Audio477219_track_files,
                        R.array.Audio477219_track_titles, R.array.Audio477219_track_descriptions,
                        R.array.Audio477219_track_types);
                filledExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so the list opens in the
                // modes the user left.
                filledExpander.shuffleMode = getSavedShuffleMode();
                filledExpander.repeatMode = getSavedRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the flags; a recreated activity keeps the values
                // restored from the bundle.
                refreshEnabled = playlistExpandable = Playlist.isExpandable(this, R.array.Audio477219_track_types, R.array.Audio477219_track_files);
            }

            if (Audio477219_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(3);

        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info is
     * fetched. Cancelling dialog 3 while a fetch runs cancels it and removes the dialog, so the
     * next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share entry becomes a toolbar action or is removed, according to showShareAction. The
     * refresh entry is kept only while refreshEnabled, and a refresh requested before the menu
     * existed is expanded here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshEnabled) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch so its listener does not act on a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items left unhandled, or handled with handled kept false, are passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            // Saves the scroll position first, then asks the manager to expand the playlist again;
            // the refresh entry shows progress until PLAYLIST_EXPANDED or an expanding error
            // arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers what a prepared service reports as now playing, skipping the
            // no_track placeholder, and appends the uri of a remote current item. Example: now
            // playing Song A on a remote item gives the listening_to text for Song A, a space,
            // then the uri.
            case R.id.share: {
                String combinedText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        combinedText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (combinedText.length() > 0) {
                            combinedText = combinedText + " ";
                        }
                        combinedText = combinedText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current track is described
                    // instead, if it has one.
                    combinedText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // An empty result falls back to naming the app through appLabelResId.
                String shareText = combinedText.length() == 0
                        ? getString(R.string.listening_to,
                                AudioColors.getLabel(this, appLabelResId)) : combinedText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The mode is applied and saved, and because handled stays false the item is also
            // passed on to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent to the service when there is a reference; the item counts as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saves the list's scroll position and the playlist's state and current index each time the
     * activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the stored info fields and, for dialog 3, starts the fetch that will
     * later replace it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Sections are filled only while showingTrackInfo is set; each of artist, album, year,
            // stream status and description is shown with its heading and line only when its
            // string is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after layout, when the scroll
                        // view knows its content; the offset comes from onSaveInstanceState or is
                        // 0 after showTrackInfo.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // The item is captured in a final local so the listeners report against the track that
            // was asked for, whatever pendingTrackInfoItem holds by then.
            final AudioItem requestedItem = pendingTrackInfoItem;
            if (requestedItem != null) {
                if (requestedItem.type.isLiveStream()) {
                    // A live stream whose info fetch failed before, recorded in lastBadUrl, is
                    // not fetched again. The dialog opens with empty info instead.
                    if (isNewTrackInfoUrl(requestedItem.uri)) {
                        pendingTrackInfoItem = requestedItem;
                        MetadataTask.Listener streamListener = new MetadataTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null result from a stream records its uri in lastBadUrl; the
                                // dialog still opens, with whatever showTrackInfo makes of null
                                // info.
                                if (info == null) {
                                    lastBadUrl = requestedItem.uri;
                                }
                                showTrackInfo(requestedItem, info);
                            }
                        };
                        AudioInfoTask streamTask = new AudioInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{requestedItem.uri});
                        return;
                    }

                    // The stream failed before, so dialog 2 opens at once with empty info.
                    showTrackInfo(requestedItem, TrackInfo.empty());
                    return;
                }

                pendingTrackInfoItem = requestedItem;
                MetadataTask.Listener fileListener = new MetadataTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        showTrackInfo(requestedItem, info);
                    }
                };
                // Bundled assets are read through a file descriptor, with the name resolved
                // against the playlist's folder: folder music and name a.mp3 give music/a.mp3,
                // while a null or empty folder leaves the name unchanged.
                if (requestedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = requestedItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(requestedItem, TrackInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Every other non-stream track is read from its uri by a FileInfoTask.
                FileInfoTask fileTask = new FileInfoTask(fileListener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{requestedItem.uri});
                return;
            }

            // With no pending item, for example after a fetch was cancelled, the progress dialog
            // removes itself; the removal is posted to the handler rather than run during
            // preparation.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat preferences each time the
     * menu opens, so outside changes are reflected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests made by requestStoragePermissionForRingtone. A grant,
     * result 0, sets the remembered position with ringtone type 1, 2 or 4, so request 3 maps to
     * type 4. Pending state is cleared whatever the outcome, including for codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, the manager's last status decides what to do on return: EXPANDED
     * starts a fresh expand, SAVED a load with a 24-hour max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio477219_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    /**
     * Records that a configuration change is under way; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when present, so a missing key reads back as null in
        // onCreate.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored offset is saved as it is.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player at most once per start, marking the request before binding; the START
     * action intent serves as the bind intent. The player type preference is reread on each start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        podcastPlayerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dev.app.wadi3.safi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, 1);
        }
        // The cache service is bound beside the player, for the cache entries and the sync.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 1);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls it, so each registers once per start and stop cycle.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.wadi3.safi.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.wadi3.safi.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Audio477219.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.wadi3.safi.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new Audio477219.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.Audio477219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.wadi3.safi.Audio477219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.wadi3.safi.Audio477219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.wadi3.safi.Audio477219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.wadi3.safi.Audio477219.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new Audio477219.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.wadi3.safi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.DELETED");
            filter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new Audio477219.AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Redraws the controls from whatever service reference is currently held;
        // onServiceConnected does the same again once the bind completes.
        refreshServiceState();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then releases
     * what onStart set up. Unbinding also covers a bind that was requested but never connected.
     * The title view and seek bar are dropped so they are looked up again next time.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving while the manager is busy would overlap its own save or expand, so the save is
        // skipped in that case.
        if (playlistExpandable && !Audio477219_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 means no swatch colour, so the control bar keeps its background; the
     * icons are retinted from the foreground either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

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
     * Applies the manager's results: a loaded or expanded playlist replaces this one, a failed
     * load falls back to expanding, and an expanding error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.dev.app.wadi3.safi.Audio477219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // updateService is decided before playlist is replaced, against the old list: it
                // stays true only when a service exists and either holds no playlist or holds one
                // matching the old list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager hands over the result through its static current playlist; the saved
                // repeat and shuffle modes overwrite whatever the loaded list carried.
                Playlist loadedPlaylist = Audio477219_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is saved straight back through the manager with the modes
                    // just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshServiceState();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // No saved list could be loaded, so the list is expanded from resources; the expand
            // request already asks the manager to save afterwards.
            if ("com.dev.app.wadi3.safi.Audio477219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same adoption as for a loaded list but with no save here, since the expand request
            // set SAVE_AFTER_EXPANDING; the refresh progress is stopped afterwards.
            if ("com.dev.app.wadi3.safi.Audio477219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio477219_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshAction();
                return;
            }

            // A SAVED result is ignored. For errors only ERROR_EXPANDING changes the UI, by
            // stopping the refresh progress; valueOf throws on a status name the enum does not
            // know.
            if (!"com.dev.app.wadi3.safi.Audio477219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dev.app.wadi3.safi.Audio477219.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.wadi3.safi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the controls from the player's broadcasts, but only while the service holds this
     * activity's playlist, so another list's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dev.app.wadi3.safi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dev.app.wadi3.safi.extra.STATE");
                intent.getIntExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or names no known state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and a steady time label, and resets
                    // the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showBlinkingTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showBlinkingTitle();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        refreshServiceState();
                        updatePlayPauseButtons(true);
                        showBlinkingTitle();
                        break;
                    // Paused leaves the elapsed time blinking until the next state change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change re-syncs the cache, so cache statuses such as PLAYING,
                // STREAMING or PAUSED follow the player, and then redraws the list.
                syncCache();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position broadcasts move the bar and label only while a seek bar is held; onStop
            // drops it.
            if ("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.wadi3.safi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            // An empty or missing text becomes no_track; a non-empty text is blanked while the
            // service is stopped and the title is not already no_track, which keeps a stopped
            // player's title empty.
            if ("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dev.app.wadi3.safi.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitleText(nowPlaying);
                return;
            }

            // TRACK_CHANGED needs no action here; an ERROR replaces the title with its message
            // when one is given.
            if (!"com.dev.app.wadi3.safi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dev.app.wadi3.safi.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dev.app.wadi3.safi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Any cache broadcast (downloaded, deleted, loaded) triggers a full resync of the list's cache
     * states.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    }

    /**
     * Runs the cache sync again with the current playlist and services; a sync still running is
     * cancelled first.
     */
    private void syncCache() {
        // The previous task is cancelled but not awaited; its isCancelled check ends its loop, and
        // onPostExecute never runs for a cancelled task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new Audio477219.CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Brings the cache state of every playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the activity's playlist and services directly, taking
         * local copies of the playlist and player at the start.
         */
        Audio477219 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean doNotify = false;
            // Without both a playlist and a bound cache service the task changes nothing and
            // returns false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // currentItem is the service's current item only while this list is in the
                    // service; otherwise AudioItem.empty() is compared instead.
                    boolean playlistPlaying = currentPlaylist.matches(audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    doNotify = false;
                    // The loop checks isCancelled on every item, so a newer syncCache stops this
                    // pass between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isKnown(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A downloaded entry whose caching is off or whose file is gone is
                                // marked not downloaded. An entry with DOWNLOADED status but no
                                // downloaded flag is promoted when its file exists, and otherwise
                                // reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        doNotify = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    doNotify = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // With auto download on, a QUEUED entry is started if its track is
                                // downloadable and not a live stream. A PLAYING or STREAMING entry
                                // that is not this list's current track is marked STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playlistPlaying || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    doNotify = true;
                                }
                            }

                            // The current track's status follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; any other player state leaves
                            // it unchanged.
                            if (playlistPlaying && isCurrent) {
                                AudioCacheService service;
                                CacheItem.Status newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                service.setStatus(url, newStatus);
                                doNotify = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run, the same two rules as above; no
                    // play statuses are touched.
                    int count = currentPlaylist.size();
                    doNotify = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.isKnown(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                doNotify = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(doNotify);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when an entry changed and the task was not cancelled, so a superseded sync
         * does not redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Formats title (album, artist, year) with only the parts present, comma separated, and remote
     * tracks get their uri appended. Example: title Song, artist Ann, year 1999, no album gives
     * Song (Ann, 1999). Without a title the uri alone is used, and the result is always wrapped in
     * the listening_to string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // The title is non-empty on this branch, so a remote item always gets a space
                // before its uri.
                text = track.isRemote() ? (title.length() > 0 ? title + " " : title) + track.uri : title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    text = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * API 23 and later check the runtime write-settings grant; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Seeds the manager's current playlist with one built from the asset path and the saved modes,
     * then sends EXPAND with the resource array ids and the file name, asking it to save
     * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress shows
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.wadi3.safi.Audio477219.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio477219_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio477219/playlist_907809_532887_477219";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio477219_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio477219_track_files);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio477219_track_titles);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio477219_track_descriptions);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio477219_track_types);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477219_playlist.json");
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Negative positions, such as a row without an adapter position, are ignored; any other
     * position plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu; the group id of each entry is what onContextItemSelected
     * dispatches on, and the item id is always the row position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position or when there is no playlist.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone-capable device as well as the flag; notification
            // and alarm need only their flags.
            if (showRingtoneMenu && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Each playback and cache entry is offered where its handler acts: pause and stop on
            // the track the service plays from this list, the cache entries on downloadable tracks
            // by their cache state.
            final boolean current = isPlaylistPlaying() && playlist.isCurrentIndex(position);
            // current can only be true when audioService is set, so the isPlaying and isStopped
            // calls below only run with a reference present.
            if (!current || !audioService.isPlaying()) {
                menu.add(current ? 15 : 14, position, 0, R.string.audio_context_menu_play);
            } else {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped()) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Mark as finished needs a player, and either the row is the current track or a cache
            // service is bound to reset its progress.
            if (audioService != null && (current || audioCacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_mark_as_finished);
            }
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                // Without a bound cache service an empty CacheItem decides which cache entries
                // appear: cancel while queued or downloading, remove once downloaded, otherwise
                // download-and-play and add to cache.
                final CacheItem cacheItem = audioCacheService != null
                        ? audioCacheService.getCacheItem(track.uri) : CacheItem.empty();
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

    /**
     * A null uri is never new, and a uri equal to lastBadUrl is not new either.
     */
    private boolean isNewTrackInfoUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Needs a bound cache service and a non-empty name; the path comes from the service and is
     * checked on disk each call.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A missing TelephonyManager counts as phone capable; otherwise any phone type other than 0,
     * PHONE_TYPE_NONE, does.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * True whenever the service holds a playlist matching this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Moves the list's cursor first, even if nothing can start, then plays only when the adapter
     * has an item at that index and a service reference exists. Clearing trackTitleView makes
     * refreshServiceState take the service's now-playing text.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null;
            // When not bound, the play intent doubles as the bind intent, and onServiceConnected
            // redraws the controls instead of refreshServiceState here.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, 1);
                return;
            }
            refreshServiceState();
        }
    }

    /**
     * Maps the ringtone types used by setAsRingtone, 1, 2 and 4, to their names; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }

        return getString(nameId);
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, then re-syncs the
     * cache, scrolls to the saved listIndex (0 if none), and runs pending auto-play under the same
     * rule as onServiceConnected. Without both a playlist and a player, auto-play is left pending
     * for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio477219));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                // With no index and no pending flag there is nothing to start, and the flags stay
                // as they are.
                if (!autoPlayPending) {
                    return;
                }

                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * The stored REPEAT_MODE wins, defaulting to OFF when the key is absent; the playlist, then
     * the player, then OFF are consulted only when prefs is null. valueOf throws on an unknown
     * stored name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same rule as the repeat mode with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * One preferences file holds both modes, read by the getters above and written by
     * setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.wadi3.safi.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Collapses the refresh action view when the menu exists and always clears the pending
     * request, so a later onCreateOptionsMenu does not expand it again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    /**
     * Empty or null messages are skipped; the single toast is created lazily and its text replaced
     * each time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", 0);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Asks the manager to load Audio477219_playlist.json with the given max age; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.dev.app.wadi3.safi.Audio477219.PlaylistManager.action.LOAD", null, this, Audio477219_PlaylistManager.class);
        loadIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477219_playlist.json");
        loadIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * For stream info the title becomes the item title, two line separators and the song title
     * when there is one, and the status block lists online or offline, current and unique
     * listeners, peak, maximum and bitrate, one per line. Otherwise the title is the item's and
     * the status empty. Artist, album and year are always cleared, so those dialog sections stay
     * hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        String status;
        if (info != null && info != TrackInfo.empty() && info.isStream()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // status 0 counts as offline and any other value as online.
            status = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then on the handler swaps progress dialog 3 for info dialog
     * 2 with the scroll offset reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoUrl(item.uri);
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. The index comes
     * from the service's own list if that still points at the playing item, otherwise it is
     * searched in the new list by item and then by uri. Example: service list cursor at 3 but the
     * playing item sits at 5 in the new list gives 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.sameAs(playlist)) {
                    // When the service's list is neither the activity's list nor a match for the
                    // new one, the service is left with its own playlist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; -1 from a failed search leaves the new list's
                    // own cursor.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied into the new list before it is handed over.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Refuses, with a toast, when external storage is not mounted, when there is no playlist or
     * valid item, for live streams, and for ringtone type 1 on devices without phone support;
     * otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 1).show();
                        return;
                    }
                    if (!isPhoneCapable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 1).show();
    }

    private void requestStoragePermissionForRingtone(int requestCode, int index) {
        // pendingTrackIndex holds the track position, not a ringtone type. The request code
        // carries the kind (1, 2 or 3), and both are kept for the asynchronous permission result.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = index;
        // Without storage permission, a rationale is shown first when the system asks for one, and
        // its OK button requests with the stored code while cancel or dismiss clears the pending
        // state. Otherwise the permission is requested directly and onRequestPermissionsResult
        // finishes the job.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -2 is the negative button and -1 the positive one, as wired in
                            // showPermissionRationale.
                            case -2:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio477219.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Permission already held: act now, mapping request 3 to ringtone type 4, then clear the
        // pending state.
        switch (requestCode) {
            case 1:
                setAsRingtone(index, 1);
                break;
            case 2:
                setAsRingtone(index, 2);
                break;
            case 3:
                setAsRingtone(index, 4);
                break;
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Redraws the control bar from the player. With this list in the service the bar is enabled,
     * given the duration as max and the current position, and the poller starts while it plays.
     * Otherwise every control resets to idle and the list is redrawn. Nothing happens when the
     * layout has no seek bar.
     */
    private void refreshServiceState() {
        // Looked up on each call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, or it holds nothing
                    // or the no_track text, so an error message shown there is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows 0:00, and a duration of -1 does the same for the
                    // total.
                    int startFrom = audioService.getCurrentPosition();
                    String time;
                    if (startFrom != -1) {
                        seekBar.setProgress(startFrom);
                        time = TimeFormatter.format(startFrom);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTimeText(time);
                    int endTime = audioService.getDuration();
                    setTotalTimeText(endTime != -1 ? TimeFormatter.format(endTime) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call. Only user drags seek, and only while
                // this list is in the service, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Idle state: the bar is disabled, both times read 0:00, play shows, and the title
            // reads no_track without blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            showBlinkingTitle();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes the bar and the time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The manager takes the list through its static current playlist before SAVE is sent, so the
     * service saves this exact list; PLAYLIST_SAVED or ERROR follows.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dev.app.wadi3.safi.Audio477219.PlaylistManager.action.SAVE", null, this, Audio477219_PlaylistManager.class);
        saveIntent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477219_playlist.json");
        Audio477219_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's state name and
     * current index when there is a playlist, in this activity's private preferences; commit
     * writes synchronously. refreshPlaylistView reads listIndex back.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Starts blinking the elapsed time through the BlinkController runnable.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops blinking and leaves the elapsed time visible; nothing happens until currentTimeView
     * has been looked up by setCurrentTimeText.
     */
    private void showBlinkingTitle() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh action when the menu exists; otherwise records the request so
     * onCreateOptionsMenu can expand it later.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }

        refreshPending = pending;
    }

    /**
     * Retints both indicators from the saved preferences, not from the playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint, SHUFFLE keeps the current icon with
     * the active tint; a null mode throws in the switch.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, reshuffling each when
     * turning shuffle on, then retints the indicator, saves PLAYLIST_MODE and shows the message if
     * one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when sharesOrderWith the activity's list is
            // false, or there is no activity list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the repeat icon and ONE_TRACK the repeat-one icon; the tint is
     * inactive for OFF and active otherwise.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the player and to this list, retints the indicator, saves REPEAT_MODE and
     * shows the message if one is given; the menu calls pass a null message and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the player plays and holds this list, so exactly one of the two
        // buttons is visible at a time.
        boolean showPause = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * -1 takes the primary colour of the toolbar theme, and leaves activeColor unchanged when the
     * theme attribute is absent; any other value becomes the active colour directly. The inactive
     * colour is derived from the theme and the active colour, or equals the active one without a
     * theme.
     */
    private void applyToolbarTheme(int colorTheme) {
        if (colorTheme == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                colorTheme = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = colorTheme;
            }
        } else {
            activeColor = colorTheme;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }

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

        // The mode indicators get the inactive tint here; updateModeIndicators later gives an
        // active mode the active tint.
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

    /**
     * Looks the view up lazily and keeps it; a layout without the view just drops the text.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so it holds the text even when the layout has
     * no title view.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The same listener serves OK and cancel, telling them apart by the which argument: -1 for OK,
     * -2 for cancel.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request, then explains why write-settings access is needed; cancel and
     * dismiss clear the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        return;
                    case -1:
                        // Opens the system write-settings screen for this package with request
                        // code 50, which onActivityResult picks up.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dev.app.wadi3.safi"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }
}
