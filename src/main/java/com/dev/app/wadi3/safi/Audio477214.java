/*
 * Drives a track-list screen with a playback footer: it builds or requests a playlist, binds to a
 * player service and a cache service, and keeps the list rows, seek bar, title and mode indicators
 * in step with them. In onCreate the list is either built at once from resource arrays or
 * requested from the playlist manager service, whose load, expand and save results come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers four
 * local receivers, and onStop saves the playlist, cancels the cache sync, unbinds and unregisters.
 * The playlist, audioService and cacheService fields are shared by the click handlers, the
 * receivers and CacheSyncTask, which reads them off the main thread. Ringtone, notification and
 * alarm actions pass through a system settings screen and a storage permission prompt, carrying
 * the chosen action and row in pendingRequestCode and pendingRequestArg until the last step clears
 * them.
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
import android.content.res.Resources;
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

public class Audio477214 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Action codes for the row context menu. Each is passed as the group id to menu.add while the
     * row position goes in as the item id, and onContextItemSelected switches on getGroupId, so
     * the codes must stay distinct from one another. Codes 1, 2 and 3 also serve as runtime
     * permission request codes, which onRequestPermissionsResult maps back to a RingtoneManager
     * type.
     */
    private static final int ITEM_TYPE_PLAY = 14;
    private static final int ITEM_TYPE_QUEUE = 15;
    private static final int ITEM_TYPE_STREAM_INFO = 6;
    private static final int ITEM_TYPE_SET_RINGTONE = 1;
    private static final int ITEM_TYPE_SET_NOTIFICATION = 2;
    private static final int ITEM_TYPE_SET_ALARM = 3;
    private static final int ITEM_TYPE_SHARE = 4;
    private static final int ITEM_TYPE_CACHE_AND_PLAY = 11;
    private static final int ITEM_TYPE_CACHE = 12;
    private static final int ITEM_TYPE_DEQUEUE = 13;
    private static final int ITEM_TYPE_PAUSE = 16;
    private static final int ITEM_TYPE_STOP = 17;
    private static final int ITEM_TYPE_RESUME = 18;
    private static final int ITEM_TYPE_DELETE_CACHED = 19;
    /**
     * Ids for the managed dialogs, handled in onCreateDialog and onPrepareDialog. They form their
     * own space, so sharing a value with a menu code does no harm.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_DOWNLOADING = 3;
    /**
     * Starts at -1 meaning "not resolved yet"; onCreate replaces it with
     * AudioColors.getDefaultNameResId, and the share actions use it to build a fallback text from
     * the app label.
     */
    int appLabelResId = -1;
    private static boolean enabledByDefault = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The set-as action (1, 2 or 3) and row position waiting on a permission step; -1 in both
     * means nothing is pending. They survive the trip to the settings screen or permission prompt
     * and are reset by every outcome, granted or not.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting tints only; applyToolbarColors, called at the end of onCreate and again from
     * onToolbarSwatchReady, replaces both. normalColor tints the controls and the active mode
     * indicators, accentColor the inactive ones.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected; serviceStarting marks a bind that was
     * requested but has not connected yet. onStart checks both so it never issues a second bind,
     * and onStop unbinds when either is set, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Holds the result of bindService from onStart, so it is true as soon as a bind is under way,
     * before cacheService is set; cleared again on disconnect or in onStop.
     */
    private boolean cacheBound;
    /**
     * Flipped by each blink tick while playback is paused, so the current-time text alternates
     * between shown and hidden.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row to start playing, read from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * Whichever of onServiceConnected and refreshPlaylistView first sees both a playlist and the
     * service consumes it and resets it to -1, so it fires at most once.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * Runs each time the player service connects: it picks up the service instance, refreshes the
     * controls, then reconciles this screen's playlist with the one the service holds before any
     * pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance, and the result is
            // null-checked below before any use; serviceBound is set even when it comes back null.
            ServiceBinder myBinder = (ServiceBinder) service;
            audioService = (AudioService) myBinder.serviceReference.get();
            serviceBound = true;
            // Updated first so the seek bar, times and title reflect whatever the service is doing
            // before the playlist is touched.
            refreshPlaybackUi();
            // When the service is paused on this screen's list, the time display resumes blinking
            // just as the Paused broadcast would have made it.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            // Three outcomes: the service holds a non-empty list matching ours, so we adopt the
            // service's instance and both share one current index and state; the service holds
            // nothing or an empty list, so ours is handed over; or it holds a different non-empty
            // list, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // A connect resets the service's retry counter and turns auto-play off, so
                        // reconnecting never starts playback by itself; only the checks below may.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter audioAdapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play only starts when the service is stopped, or paused on some other list.
                // Example: the service is playing another list, so isStopped is false and the
                // pause test fails, and the request is dropped without interrupting it; the index
                // is cleared either way.
                if (autoPlayTrack >= 0) {
                    boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isServicePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsRefresh = false;
                } else if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }

            // The stored modes drive the indicators, so they match what setShuffleMode and
            // setRepeatMode last saved, whatever the service reports.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value, so the null checks
            // elsewhere do not catch a disconnected service.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    /**
     * On connect the shared cache file is selected before this screen's own cache file is merged
     * into it, and a sync then reconciles every row's cache state with the disk and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio477214_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost connection also drops pendingHolder.
            pendingHolder = null;
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Each tick flips currentTimeView between visible and invisible and inverts blinkVisible; the
     * BlinkController's start and stop decide when ticks run, and stopBlinking puts the view back
     * to visible.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    /**
     * Text and scroll offset for the track info dialog. showTrackInfo fills them, onPrepareDialog
     * copies them into the dialog's views, and onSaveInstanceState/onCreate carry them across
     * recreation so a reopened dialog shows the same content.
     */
    int trackInfoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * pendingItem is the item whose info is being fetched; result callbacks compare against it by
     * identity and drop any result for an older request. pendingTask is the running fetch,
     * cancelled when the progress dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * A live-stream URI whose info fetch gave null; onPrepareDialog does not fetch that URI again.
     * volatile so a write from one thread is seen by reads on another.
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist is loaded, expanded and saved through the playlist manager service;
     * false when onCreate builds it directly from resource arrays. onRestart and onStop act only
     * when it is true.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance while the activity is being torn down for a
     * configuration change, and cleared in onPause; metadata callbacks that see it set do not open
     * the info dialog on the outgoing instance.
     */
    private boolean configChanging;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * refreshSpinning remembers a spinner request made before the options menu existed so
     * onCreateOptionsMenu can replay it; refreshNeeded decides whether the refresh action stays in
     * the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    private boolean showingTrackInfo;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is compared with
     * the no_track string and saved in the instance state.
     */
    private String currentTitle;
    private CacheItemHolder pendingHolder;
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Builds the share text as the title followed by whichever of album, artist and year are
     * non-empty, in that order, inside one pair of parentheses. Example: title "T", no album,
     * artist "R", year "Y" gives "T (R, Y)"; with none of the three it is just "T". A remote item
     * gets a space and its URI appended, an item without a title falls back to its URI alone, and
     * the result is then formatted into the listening_to string.
     */
    private String listeningText(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum =
                        (album != null && album.length() > 0) ? true : false;
                boolean hasArtist =
                        (artist != null && artist.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;
                if (hasAlbum || hasArtist || hasYear) {
                    status = title + " (";
                    if (hasAlbum) {
                        status += album;
                        if (hasArtist) {
                            status += ", " + artist;
                        }
                        if (hasYear) {
                            status += ", " + year;
                        }
                    } else if (hasArtist) {
                        status += artist;
                        if (hasYear) {
                            status += ", " + year;
                        }
                    } else if (hasYear) {
                        status += year;
                    }
                    status += ")";
                } else {
                    status = title;
                }
                if (item.isRemote()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    status = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, status);
    }

    /**
     * First storage step of set-as: the action and row are recorded, then WRITE_EXTERNAL_STORAGE
     * is checked. Without it, the user either sees an explanation dialog whose OK button requests
     * it, or the request goes out at once; either way the answer arrives in
     * onRequestPermissionsResult, keyed by the action code. With it, the ringtone service starts
     * right here.
     */
    private void setTrackAsWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestArg = position;

        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission using the stored code; Cancel, any other button and a
                // back-press all clear the pending action, so a later permission result cannot act
                // on a stale row.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored action code, which
                                // onRequestPermissionsResult switches on to choose the ringtone
                                // type.
                                ActivityCompat.requestPermissions(Audio477214.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // We already have permission to write to external storage, so we can
            // set the track right away.
            switch (type) {
                // Maps the menu action to its RingtoneManager type; track info and unknown codes
                // do nothing on this path.
                case ITEM_TYPE_SET_NOTIFICATION:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ITEM_TYPE_SET_RINGTONE:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ITEM_TYPE_SET_ALARM:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
                case ITEM_TYPE_STREAM_INFO:
                    break;
                default:
                    break;
            }
            // The action finished synchronously here, so the pending pair is reset right away.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, taking maxAge as an age
     * limit in milliseconds. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes the receiver expand the playlist from resources. Callers
     * pass 0 while track info is pending and 86,400,000 (1000·60·60·24, one day) otherwise.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dev.app.wadi3.safi.Audio477214.PlaylistManager.action.LOAD",
                null, this, Audio477214_PlaylistManager.class);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477214_playlist.json");
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Pending fields are cleared at once on the calling thread, so any late result for the
        // same request fails the identity check in onPrepareDialog's callbacks.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Metadata callbacks may run off the main thread, so the dialog work is posted to the
            // handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog entirely, so the next showDialog
                    // for it runs onCreateDialog and onPrepareDialog again and starts a fresh
                    // fetch.
                    removeDialog(DIALOG_DOWNLOADING);
                    String shoutcast = "";
                    // TrackInfo.empty() is compared by identity: only real stream data adds the
                    // song title under a blank line and builds the status block of online state,
                    // listeners, peak, maximum and bitrate.
                    if (info != null && info != TrackInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            infoTitle = item.title + lineSeparator + lineSeparator
                                    + info.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        shoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + lineSeparator
                                        + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                        + lineSeparator
                                        + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        infoTitle = item.title;
                    }
                    infoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections and shows only title, status block and description.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream whose fetch came back null is remembered, and opening its info
                    // again goes straight to the title-only dialog without a network fetch.
                    if (info == null && item.type.isLiveStream()) {
                        lastBadUrl = item.uri;
                    }
                }
            });
        }
    }

    // Call the following only on UI thread
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Applies the mode to both this screen's playlist and the service's. Shuffling reorders
        // the list at once, and the stored PLAYLIST_MODE is written with commit so
        // loadShuffleMode, which reads preferences first, sees the new value immediately.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist mPlaylist = null;
        if (audioService != null) {
            mPlaylist = audioService.getPlaylist();
        }
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If service is playing a playlist, then shuffle the playlist only if
                // they are not the same.
                if (playlist == null || !mPlaylist.sharesOrderWith(playlist)) {
                    // When both lists share one order, shuffling a second time would leave the
                    // service's order different from what the screen just shuffled, so it is
                    // skipped.
                    mPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // Call the following only on UI thread
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Inactive modes get accentColor, SHUFFLE gets normalColor; the SHUFFLE case keeps
        // whatever drawable the button already has.
        ImageButton indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Call the following only on UI thread
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in accentColor; ONE_TRACK switches to the repeat-one
        // icon and ALL_TRACKS back to the plain icon, both in normalColor, so the icon tells the
        // two active modes apart.
        ImageView indicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Order is service, then local playlist, then indicator, then the REPEAT_MODE preference
     * written with commit, so an immediate loadRepeatMode returns the new mode even when neither
     * list exists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back-press or tapping outside, where no button fires.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, onClick);
        builder.setNegativeButton(android.R.string.cancel, onClick);
        builder.setOnCancelListener(onCancel);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is shown when both views exist. Pause appears only when
     * playback is running and the service is on this screen's list, so playback of another list
     * still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingCurrentPlaylist()) ? true : false;
        // Make sure one of them is gone.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves the name through the cache service; false when the service is not bound or the name
     * is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null value that differs from lastBadUrl.
     */
    private boolean hasNewHtml(String uri) {
        if (uri == null || uri.equals(lastBadUrl)) {
            return false;
        }
        return true;
    }

    /**
     * First stage of set-as when the app may not change system settings: on OK the system
     * WRITE_SETTINGS screen opens for this package with request code 50, and onActivityResult
     * picks up the stored action from there.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestArg = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dev.app.wadi3.safi"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, carrying over the service's
    // current track and playback state when both refer to the same playlist.
    private void syncWithServicePlaylist(Playlist loaded) {
        // Nothing happens unless both the service and the loaded list exist; a service without a
        // list just receives the loaded one.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds this very instance, the index hunt is skipped; a service
                // playing a list that does not match the loaded one keeps it and the loaded list
                // is not handed over.
                Playlist.checkState();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    // The service's index is trusted only if its item at that index is the item
                    // actually playing; otherwise the playing item is looked up in the loaded
                    // list, first as an item and then by URI. Example: the service plays URI U,
                    // which sits at row 5 of the loaded list, so row 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a list, so rows of the new
                // list show the same playing or paused state.
                loaded.state = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the visible one instead of queueing behind
     * it; null or empty messages are ignored.
     */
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
     * A -1 argument means no palette color was found, so normalColor falls back to the primary
     * color of the toolbar theme. accentColor defaults to normalColor and is replaced by the
     * theme's secondary color when the theme resolves; the transport controls and times get
     * normalColor and both mode indicators accentColor.
     */
    private void applyToolbarColors(int defaultColor) {
        if (defaultColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
                normalColor = color;
            }
        } else {
            normalColor = defaultColor;
        }
        accentColor = normalColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), normalColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    /**
     * Final step of set-as, run once permissions are settled. It refuses, with a long toast, when
     * external storage is not mounted, the position is invalid, the track is a live stream, or a
     * ringtone is asked for on a device without telephony; otherwise it starts SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtoneService(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSetAsLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSetAsLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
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
     * Starts a row through the service: it marks the row current, reads the item from the adapter
     * (whose positions equal playlist indexes), hands the list to the service and sends a play
     * intent with the index. Nothing happens until the service has connected once, because
     * audioService must be non-null.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter audioAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item =
                audioAdapter != null ? (AudioItem) audioAdapter.getItem(position)
                        : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the cached title view makes refreshPlaybackUi take the branch that
                // reloads the now-playing text from the service.
                titleView = null;
                // After a disconnect audioService is still set but serviceBound is false, so the
                // service is bound again through the normal connect path.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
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

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must map menu codes first.
     */
    private String getSetAsLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it is saved with the instance state
        // and restored later.
        currentTitle = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Builds a playlist from the asset folder with the stored modes and publishes it as the
        // manager's current playlist, then asks the manager to expand it from the four resource
        // arrays and save the result to the JSON file. The PLAYLIST_EXPANDED broadcast, or an
        // ERROR carrying ERROR_EXPANDING, later hides the spinner shown here.
        Intent intent = new Intent("com.dev.app.wadi3.safi.Audio477214.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio477214_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio477214/playlist_907809_532887_477214";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist builtPlaylist = expander.build();
        Audio477214_PlaylistManager.setCurrentPlaylist(builtPlaylist);
        intent.putExtra(
                "com.dev.app.wadi3.safi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio477214_track_files);
        intent.putExtra(
                "com.dev.app.wadi3.safi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio477214_track_titles);
        intent.putExtra(
                "com.dev.app.wadi3.safi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio477214_track_descriptions);
        intent.putExtra(
                "com.dev.app.wadi3.safi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio477214_track_types);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME", "Audio477214_playlist.json");
        intent.putExtra(
                "com.dev.app.wadi3.safi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshSpinner();
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then reconciles
        // cache state and scrolls to the row stored under "listIndex" by savePlaybackState,
        // defaulting to 0.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio477214);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        syncCache();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play and the first-row refresh both start only when the service is stopped, or
        // paused on another list, so active playback is not interrupted. When neither is pending
        // the method returns early.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist =
                        playlist.matches(audioService.getPlaylist()) ? true : false;
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsRefresh) {
                boolean isServicePlaylist =
                        playlist.matches(audioService.getPlaylist()) ? true : false;
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            needsRefresh = false;
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private getPreferences file that holds list position, player state and current
     * track.
     */
    private SharedPreferences getAudioPrefs() {
        SharedPreferences prefs =
                getSharedPreferences("com.dev.app.wadi3.safi.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored name defaults to OFF, and valueOf throws on a name that is not a RepeatMode. The
     * fallbacks to the playlist, the service and OFF only apply when no preferences object comes
     * back, since valueOf never returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode r = null;
        if (prefs != null) {
            r = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (r == null) {
            if (playlist != null) {
                r = playlist.repeatMode;
            } else if (audioService != null) {
                r = audioService.getRepeatMode();
            } else {
                r = Playlist.RepeatMode.OFF;
            }
        }
        return r;
    }

    /**
     * Same scheme as loadRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode m = null;
        if (prefs != null) {
            m = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (m == null) {
            if (playlist != null) {
                m = playlist.shuffleMode;
            } else if (audioService != null) {
                m = audioService.getShuffleMode();
            } else {
                m = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return m;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's state name and
     * current index; written only when the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Requires both the service and the local playlist; matches, not identity, decides whether
     * they are the same list.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Return true if the service is playing the playlist currently being
        // displayed.
        return (audioService != null && playlist != null && playlist.matches(audioService
                .getPlaylist()));
    }

    /**
     * Before Android 6.0 there is no runtime check, so writing is assumed allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as capable; only an explicit PHONE_TYPE_NONE disables the
     * ringtone entry and action.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * The spinner is the refresh item's expanded action view. If the menu is not built yet, the
     * request is remembered in refreshSpinning and replayed by onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void refreshPlaybackUi() {
        // Looked up again on every call because onStop clears the seek bar reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service plays this screen's list. A prepared track
            // fills duration, position and total time (missing values show 0:00) and starts the
            // one-second progress loop while playing; the title is taken from the service only
            // when none is shown yet or it is the no_track text.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null
                            || currentTitle == null
                            || currentTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String pos = "0:00";
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        pos = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(pos);
                    String dur = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        dur = TimeFormatter.format(duration);
                    }
                    setTotalTime(dur);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. Only drags by the user seek, and only
                // when the service is on this list; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Otherwise the footer is reset to its idle look and the rows are redrawn so none
                // stays marked as playing.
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
            }
        }
    }

    /**
     * Polls the service position every 1000 ms and reschedules itself only while the service is
     * playing, so the loop ends on pause or stop; refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void savePlaylist() {
        // The playlist goes to the manager through a static setter before the SAVE intent starts,
        // so the service saves the list as it is now.
        Intent intent =
                new Intent("com.dev.app.wadi3.safi.Audio477214.PlaylistManager.action.SAVE", null, this,
                        Audio477214_PlaylistManager.class);
        intent.putExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.FILENAME",
                "Audio477214_playlist.json");
        Audio477214_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs the cache sync again with the current playlist and services; a sync still running is
     * cancelled first.
     */
    private void syncCache() {
        // A running sync is cancelled and a new task created because an AsyncTask instance can
        // only be executed once.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // activity must be set before execute, since doInBackground reads the playlist and both
        // services through it.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void stopBlinking() {
        // The blinker may have left the time text hidden, so stopping it also makes the text
        // visible again.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // RecyclerView reports NO_POSITION as -1, so negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Create a context menu for a file.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Only valid rows get a menu. The group id carries the action code and the item id the
            // row, which onContextItemSelected reads back.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ITEM_TYPE_STREAM_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(ITEM_TYPE_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ITEM_TYPE_SET_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ITEM_TYPE_SET_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ITEM_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Each playback and cache entry is offered where its handler acts: pause and stop on
            // the track the service plays from this list, the cache entries on downloadable tracks
            // by their cache state.
            boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
            // current is true only when audioService is non-null, so calling isPlaying here and
            // isStopped below is reached only with a service. A current row that is not playing
            // gets the queue code instead of play, but both lead to playTrackAt.
            if (!current || !audioService.isPlaying()) {
                menu.add(current ? ITEM_TYPE_QUEUE : ITEM_TYPE_PLAY, position, 0,
                        R.string.audio_context_menu_play);
            } else {
                menu.add(ITEM_TYPE_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped()) {
                menu.add(ITEM_TYPE_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            // The mark-as-finished entry needs the service plus either the current row or a bound
            // cache service, the two cases in which its handler changes something.
            if (audioService != null && (current || cacheService != null)) {
                menu.add(ITEM_TYPE_RESUME, position, 0,
                        R.string.audio_context_menu_mark_as_finished);
            }
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // With no cache service CacheItem.empty() is used, which offers the two download
                // entries. Queued or downloading tracks offer cancel, and downloaded ones offer
                // removal from the cache.
                CacheItem cacheItem = cacheService != null
                        ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                if (cacheItem.status == CacheItem.Status.QUEUED
                        || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                    menu.add(ITEM_TYPE_DEQUEUE, position, 0,
                            R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.downloaded) {
                    menu.add(ITEM_TYPE_DELETE_CACHED, position, 0,
                            R.string.audio_context_menu_remove_from_cache);
                } else {
                    menu.add(ITEM_TYPE_CACHE_AND_PLAY, position, 0,
                            R.string.audio_context_menu_download);
                    menu.add(ITEM_TYPE_CACHE, position, 0,
                            R.string.audio_context_menu_add_to_cache);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio477214_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources r = getResources();
        return r.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when the system write-settings screen was opened. If the
        // permission was granted and an action is still pending, the flow moves on to the storage
        // permission step; otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setTrackAsWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            final int PLAY = R.id.play;
            final int PAUSE = R.id.pause;
            final int STOP = R.id.stop;
            final int PREV = R.id.prev;
            final int NEXT = R.id.next;
            // Play sends the playlist's current index, or 0 without a playlist, together with
            // player type 0; it does nothing before the service has connected.
            if (id == PLAY) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == PAUSE) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == STOP) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == PREV) {
                // Previous and next go through the service only when it plays this list; otherwise
                // they just move the local current index and redraw, so the highlighted row
                // changes without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter audioAdapter =
                            recyclerView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == NEXT) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter audioAdapter =
                            recyclerView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes from the stored value, not from
                // the service.
                Playlist.ShuffleMode m = loadShuffleMode();
                if ( m == Playlist.ShuffleMode.SEQUENTIAL) {
                    m = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(m, getString(R.string.audio_shuffle_is_on));
                } else {
                    m = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(m, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                // toast for each.
                Playlist.RepeatMode r = loadRepeatMode();
                switch (r) {
                    case OFF:
                        r = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(r, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        r = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(r, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        r = Playlist.RepeatMode.OFF;
                        setRepeatMode(r, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id holds the action code and the item id the row position set in
        // onCreateItemContextMenu; an item id of -1 is left to the base class.
        int groupId = item.getGroupId();
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Check for the context menu created above for a selected file on the
        // server.
        switch (groupId) {
            // User has clicked on one of the context menu items.
            case ITEM_TYPE_SET_RINGTONE:
                // Set-as actions go through the settings screen first when needed, then the
                // storage permission, then the service. A disabled action breaks out and the final
                // return still reports the item as handled.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsWithPermission(ITEM_TYPE_SET_RINGTONE,
                                position);
                    } else {
                        requestWriteSettingsPermission(ITEM_TYPE_SET_RINGTONE,
                                position);
                    }
                    return true;
                }
                break;
            case ITEM_TYPE_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsWithPermission(ITEM_TYPE_SET_NOTIFICATION,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                ITEM_TYPE_SET_NOTIFICATION, position);
                    }
                    return true;
                }
                break;
            case ITEM_TYPE_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsWithPermission(ITEM_TYPE_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(ITEM_TYPE_SET_ALARM,
                                position);
                    }
                    return true;
                }
                break;
            case ITEM_TYPE_SHARE:
                if (shareEnabled) {
                    // Shares the listening text of the chosen row, or a text built from the app
                    // label when that comes back empty; without a row or playlist only a toast is
                    // shown.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String status = listeningText(track);
                            if (status.length() == 0) {
                                String appLabel =
                                        AudioColors.getLabel(this,
                                                appLabelResId);
                                status = getString(R.string.listening_to, appLabel);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, status);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            case ITEM_TYPE_STREAM_INFO:
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // fetch for pendingItem.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        boolean isLiveStream = track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(DIALOG_DOWNLOADING);
                    }
                }
                return true;
            case ITEM_TYPE_PLAY:
            case ITEM_TYPE_QUEUE:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case ITEM_TYPE_PAUSE:
                // Pause and stop act only on the row that is current in the service's own list,
                // with retries and auto-play reset first.
                if (audioService != null && playlist != null) {
                    boolean isServicePlaylist =
                            playlist.matches(audioService.getPlaylist()) ? true : false;
                    if (isServicePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case ITEM_TYPE_STOP:
                if (audioService != null && playlist != null) {
                    boolean isServicePlaylist =
                            playlist.matches(audioService.getPlaylist()) ? true : false;
                    if (isServicePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case ITEM_TYPE_RESUME:
                if (audioService != null && playlist != null) {
                    // Rewinds the current row to 0 and stores progress 0 with the cache service;
                    // for other rows only the stored progress is reset, which needs a bound cache
                    // service. Rows are redrawn when anything changed.
                    boolean changed = false;
                    boolean isServicePlaylist =
                            playlist.matches(audioService.getPlaylist()) ? true : false;
                    if (isServicePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position),
                                    0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position),
                                0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter audioAdapter =
                                recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case ITEM_TYPE_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // With a bound cache service the file is deleted directly; otherwise a
                        // DELETE intent with the URI is sent and the service performs it when
                        // started.
                        if (cacheService != null) {
                            cacheService
                                    .deleteCached(track.uri);
                            return true;
                        } else {
                            Intent intent =
                                    new Intent(
                                            "com.dev.app.wadi3.safi.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra(
                                    "com.dev.app.wadi3.safi.extra.FROM_URI",
                                    track.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;
            case ITEM_TYPE_CACHE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable()) {
                        if (!track.type.isLiveStream()) {
                            // Queues the download directly, or through a DOWNLOAD intent with
                            // AUTOPLAY false when the cache service is not bound.
                            if (cacheService != null) {
                                cacheService.downloadFile(track.uri);
                                return true;
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.dev.app.wadi3.safi.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra(
                                        "com.dev.app.wadi3.safi.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            case ITEM_TYPE_DEQUEUE:
                // Cancelling needs a bound cache service; otherwise the item is silently treated
                // as handled.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                return true;
            case ITEM_TYPE_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable()) {
                        if (!track.type.isLiveStream()) {
                            // Builds a play intent for AudioService carrying row, playlist id,
                            // manager prefix, title and a pending load intent, so playback can
                            // rebuild the list once the download ends. Each PendingIntent gets a
                            // fresh request code because PendingIntents that differ only in extras
                            // are treated as the same one.
                            int requestCode = IdGenerator.next();
                            Playlist mPlaylist = playlist;
                            String title = track.title;
                            Intent intent =
                                    new Intent("com.dev.app.wadi3.safi.audio.action.PLAY",
                                            null, this, AudioService.class);
                            intent.putExtra("com.dev.app.wadi3.safi.extra.TRACK_INDEX",
                                    position);
                            intent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
                            if (mPlaylist != null) {
                                intent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_ID",
                                        mPlaylist.id);
                            }
                            intent.putExtra(
                                    "com.dev.app.wadi3.safi.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio477214_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.dev.app.wadi3.safi.extra.TITLE", title);
                            }
                            Intent loadIntent =
                                    Audio477214_PlaylistManager.createLoadIntent(this, "Audio477214_playlist.json");
                            intent.putExtra("com.dev.app.wadi3.safi.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent afterDownloadIntent =
                                    PendingIntent.getService(this, requestCode,
                                            intent, 0);
                            if (afterDownloadIntent != null) {
                                // The download is queued with the play intent to fire when it
                                // finishes, either directly on the bound service or through a
                                // DOWNLOAD intent with AUTOPLAY true.
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, true,
                                            afterDownloadIntent);
                                } else {
                                    Intent cacheIntent =
                                            new Intent(
                                                    "com.dev.app.wadi3.safi.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheIntent
                                            .putExtra(
                                                    "com.dev.app.wadi3.safi.extra.FROM_URI",
                                                    track.uri);
                                    cacheIntent
                                            .putExtra(
                                                    "com.dev.app.wadi3.safi.extra.AUTOPLAY",
                                                    true);
                                    cacheIntent
                                            .putExtra(
                                                    "com.dev.app.wadi3.safi.extra.AUTOPLAY_INTENT",
                                                    afterDownloadIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio477214_activity_title);
        // display the footer
        ViewStub footer =
                (ViewStub) findViewById(R.id.music_controls);
        if (footer != null) {
            footer.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated footer keeps the id from its own layout.
            footer.setInflatedId(View.NO_ID);
            View inflatedView = footer.inflate();
            if (inflatedView == null) {
                footer.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improve performance when contents do not change the layout size of
        // the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // use a linear layout manager
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value set before onCreate is kept.
        if (appLabelResId == -1) {
            appLabelResId = AudioColors.getDefaultNameResId(this);
        }

        boolean pendingTaskIsRunning = false;
        if (savedInstanceState != null) {
            // restore variables
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The odd key "LastBad7Html" matches the one written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was under way when the old instance went away, so
            // it must be restarted.
            if (pendingItem != null) {
                pendingTaskIsRunning = true;
            }
            // remember what the infoText was, in case the activity is recreated
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play row is taken only on a fresh start, so recreating the activity does not
        // replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        needsRefresh = false;
        // If the manager is idle, an expandable playlist is requested from it and a fixed one is
        // built here from the resource arrays. If it is still loading or expanding, a broadcast
        // will deliver the list, so nothing is requested; only the refresh flags and spinner are
        // set.
        if (!Audio477214_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio477214_track_types, R.array.Audio477214_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // load the saved playlist, forcing a reload while track info is pending
                long maxAge = (showingTrackInfo ||
                        pendingTaskIsRunning ? 0 : 1000 * 60 * 60 * 24);
                // 0 forces a reload while track info is involved; otherwise a saved copy up to one
                // day old (86,400,000 ms) is accepted.
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audio477214/playlist_907809_532887_477214";
                expander = expander.fromResources(this,
                        R.array.Audio477214_track_files,
                        R.array.Audio477214_track_titles,
                        R.array.Audio477214_track_descriptions,
                        R.array.Audio477214_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio477214_track_types,
                        R.array.Audio477214_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio477214_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adContainer);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation time is kept in rotation.
            rotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The info view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position; closing the dialog either way
            // clears showingTrackInfo.
            case DIALOG_TRACK_INFO:
                android.support.v7.app.AlertDialog infoDialog = null;
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                android.support.v7.app.AlertDialog.Builder infoBuilder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                infoBuilder.setView(trackInfoView);
                infoBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                infoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                infoDialog = infoBuilder.create();
                return infoDialog;
            case DIALOG_DOWNLOADING:
                // Display a progress dialog while we're downloading the
                // metadata
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and clears the pending item, so a
                // late result is discarded; when no task exists the dialog stays until something
                // removes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_DOWNLOADING);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item becomes a permanent toolbar action with its icon, or is removed when
        // showShareAction is false.
        if (showShareAction) {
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

        // The refresh item is kept only when refreshNeeded, and a spinner requested before the
        // menu existed is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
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
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.load(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled and audioService cleared, so callbacks arriving after
        // destruction find no service.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final int GOTO_CURRENT_TRACK = R.id.goto_current_track;
        final int SHARE = R.id.share;
        final int STOP = R.id.stop;
        final int REPEAT_MODE_OFF = R.id.repeat_mode_off;
        final int REPEAT_MODE_ALL = R.id.repeat_mode_all;
        final int REPEAT_MODE_SINGLE = R.id.repeat_mode_single;
        final int SHUFFLE_MODE_OFF = R.id.shuffle_mode_off;
        final int SHUFFLE_MODE_ON = R.id.shuffle_mode_on;
        final int REFRESH = R.id.refresh;
        boolean handled = false;
        // handled decides whether the base class sees the item too; the two shuffle entries change
        // the mode but leave it false, so the base class is also consulted for them.
        switch (item.getItemId()) {
            case GOTO_CURRENT_TRACK:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case REFRESH:
                // The list position is saved before expanding so refreshPlaylistView can scroll
                // back to it once the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case REPEAT_MODE_OFF:
                // The repeat entries take effect only when a playlist exists; without one they
                // fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case REPEAT_MODE_SINGLE:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case REPEAT_MODE_ALL:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case SHUFFLE_MODE_OFF:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case SHUFFLE_MODE_ON:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case SHARE:
                String listeningTo = "";
                // The share text comes from the service's now-playing text when a track is
                // prepared, with the URI appended for remote items; otherwise from the current
                // row; and as a last resort from the app label.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = listeningText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    String appLabel =
                            AudioColors.getLabel(this,
                                    appLabelResId);
                    listeningTo = getString(R.string.listening_to, appLabel);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                handled = true;
                break;
            case STOP:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (handled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        // Saving on every pause keeps the list position for the next refreshPlaylistView; clearing
        // configChanging lets a later fetch result open its dialog.
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        // The progress dialog starts one of three fetches: live streams use AudioInfoTask unless
        // the URI is the remembered bad one, assets use AssetInfoTask on an opened file
        // descriptor, and other items use FileInfoTask. A null pending item just dismisses the
        // dialog.
        super.onPrepareDialog(id, d);
        switch (id) {
            case DIALOG_DOWNLOADING: {
                AudioItem requested = pendingItem;
                if (requested != null) {
                    if (requested.type.isLiveStream()) {
                        // Only a URI that differs from lastBadUrl starts a network fetch. Otherwise
                        // the dialog opens at once with StreamInfo.empty(), which showTrackInfo
                        // treats as "no stream data" and so shows the item's own title only.
                        boolean needsDownload =
                                hasNewHtml(requested.uri);
                        if (needsDownload) {
                            pendingItem = requested;
                            AudioInfoTask infoTask =
                                    new AudioInfoTask(
                                            new MetadataTask.Listener() {
                                                @Override
                                                public void onTrackInfo(final TrackInfo result) {
                                                    final AudioItem item = requested;
                                                    // The result is used only if this request is still
                                                    // the pending one, no info dialog is open and no
                                                    // configuration change is under way; anything else
                                                    // is dropped.
                                                    if (item == pendingItem
                                                            && !showingTrackInfo && !configChanging) {
                                                        showTrackInfo(item, result);
                                                        pendingTask = null;
                                                    }
                                                }
                                            });
                            pendingTask = infoTask;
                            infoTask.execute(new String[]{requested.uri});
                        } else {
                            showTrackInfo(requested, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = requested;
                        // For non-stream items the callback only clears the pending state and
                        // removes the progress dialog, posted to the handler; it does not fill the
                        // info fields.
                        MetadataTask.Listener callback =
                                new MetadataTask.Listener() {
                                    @Override
                                    public void onTrackInfo(final TrackInfo result) {
                                        final AudioItem item = requested;
                                        if (item == pendingItem
                                                && !showingTrackInfo && !configChanging) {
                                            pendingTask = null;
                                            pendingItem = null;
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(DIALOG_DOWNLOADING);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                };
                        if (requested.isAsset()) {
                            AssetInfoTask loader = new AssetInfoTask(callback);
                            pendingTask = loader;
                            try {
                                String uri = requested.uri;
                                // Asset URIs are taken relative to the playlist folder. Example:
                                // folder "F" and URI "a.mp3" open "F/a.mp3"; with no folder or an
                                // empty one the URI is used as is.
                                String aPath = playlist != null ? playlist.folder : null;
                                if (aPath != null && !"".equals(aPath)) {
                                    uri = aPath + "/" + uri;
                                }
                                loader.execute(new AssetFileDescriptor[]{getAssets()
                                        .openFd(uri)});
                            } catch (IOException e) {
                                // When the asset cannot be opened the pending state is cleared and
                                // the dialog removed, so it does not spin forever.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_DOWNLOADING);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask remoteTask = new FileInfoTask(callback);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{requested.uri});
                        }
                    }
                } else {
                    // Removal is posted rather than done here because the dialog is still being
                    // prepared for showing.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_DOWNLOADING);
                            }
                        });
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO:
                // Fills the info view only while showingTrackInfo. Each section, artist, album,
                // year, the stream status block and description, shows its heading, divider and
                // text only when its text is non-empty, so empty fields leave no blank headings.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title =
                            (TextView) trackInfoView
                                    .findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(infoTitle != null
                                && infoTitle.length() > 0 ? infoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View header =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View line =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artist =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(infoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    header =
                            trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView album =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(infoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    header =
                            trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView year =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(infoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    header =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast =
                            (TextView) trackInfoView
                                    .findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(infoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    header =
                            trackInfoView
                                    .findViewById(R.id.description_heading);
                    line =
                            trackInfoView
                                    .findViewById(R.id.description_line);
                    TextView description =
                            (TextView) trackInfoView
                                    .findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(infoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scroll =
                                    (ScrollView) trackInfoView
                                            .findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The saved scroll offset is applied after layout, through post,
                                // since scrolling before measurement has no effect.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored mode; any repeat value other than
        // ONE_TRACK and ALL_TRACKS marks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode m = loadShuffleMode();
                MenuItem item = null;
                if (m == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                MenuItem item = null;
                Playlist.RepeatMode r = loadRepeatMode();
                switch (r) {
                    case OFF:
                    default:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the set-as action codes; an empty result array means the
        // request was cancelled. The pending pair is cleared afterwards for every request code,
        // including ones passed to the base class.
        switch (requestCode) {
            case ITEM_TYPE_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case ITEM_TYPE_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ITEM_TYPE_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on restart, chosen by the manager's last
        // stored status: an expanded list is expanded again and a saved one is loaded if at most
        // one day old.
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio477214_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
        // Called while the activity is being torn down for a configuration change, so pending
        // metadata results stop opening dialogs on this instance.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // save variables
        if (pendingItem != null) {
            // The keys mirror the ones read back in onCreate. The info dialog's scroll offset is
            // captured from the live view only while it is showing; otherwise the key is left out
            // and onCreate reads 0.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        // save variables
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", currentTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent binds with BIND_AUTO_CREATE and player type 0; the flag check keeps a
        // bind already in flight from being doubled.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // Bind to the audio service.
            Intent intent = new Intent("com.dev.app.wadi3.safi.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player, for the cache entries and the sync.
        if (!cacheBound) {
            // Binding returns false when the service cannot be bound, and cacheBound then stays
            // false so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if none is held, and onStop unregisters it and nulls
        // the field. LocalBroadcastManager delivers only broadcasts sent inside this process.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dev.app.wadi3.safi.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.wadi3.safi.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.wadi3.safi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.wadi3.safi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dev.app.wadi3.safi.Audio477214.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.wadi3.safi.Audio477214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.wadi3.safi.Audio477214.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.wadi3.safi.Audio477214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.wadi3.safi.Audio477214.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dev.app.wadi3.safi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.DELETED");
            filter.addAction("com.dev.app.wadi3.safi.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Called after binding is requested, so until the service connects the footer shows its
        // idle state.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A manager-backed playlist is saved unless the manager is already saving or expanding,
        // which would race with it.
        if (playlistExpandable) {
            if (!Audio477214_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task is stopped before unbinding, since it calls the cache service from its
        // background thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Views are dropped so the next onStart and refreshPlaybackUi look them up again.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int vibrantColor) {
        // -1 means no palette color; the footer background changes only for a real color, while
        // the control tints are reapplied in both cases.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs the cache sync again on each cache broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    }

    /**
     * Updates the footer from player broadcasts, but only while the service is playing this
     * screen's list; everything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            } else if ("com.dev.app.wadi3.safi.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateName = intent
                        .getStringExtra("com.dev.app.wadi3.safi.extra.STATE");
                int playerTypeOrdinal = intent
                        .getIntExtra("com.dev.app.wadi3.safi.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState
                        .valueOf(stateName);
                switch (playbackState) {
                    // Preparing already shows the pause button and zeroes the progress, so the
                    // footer reacts before the track is ready.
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
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused makes the current time blink until the next Preparing, Playing or
                    // Stopped state, or until the footer is reset.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop a real title is blanked, while the no_track text stays as it is.
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change re-runs the cache sync and redraws the rows, so their
                // playing, paused or stopped marks follow the service.
                syncCache();
                RecyclerView.Adapter audioAdapter =
                        recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.wadi3.safi.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.dev.app.wadi3.safi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dev.app.wadi3.safi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dev.app.wadi3.safi.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; while the service is stopped a real
                // title is blanked instead, as in the Stopped case.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dev.app.wadi3.safi.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.dev.app.wadi3.safi.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dev.app.wadi3.safi.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.dev.app.wadi3.safi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes playlists published by the manager: a load adopts the list, syncs it with the service
     * and saves it again; an expand does the same without saving and hides the spinner; a failed
     * load starts an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.wadi3.safi.Audio477214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced below, so it compares the
                // service's list with the old local one; a service with no list also counts.
                boolean isServicePlaylist =
                        (audioService != null
                                && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().matches(playlist))) ? true : false;
                Playlist.RepeatMode r = loadRepeatMode();
                Playlist.ShuffleMode m = loadShuffleMode();

                Playlist mPlaylist = Audio477214_PlaylistManager.getCurrentPlaylist();
                if (mPlaylist != null) {
                    playlist = mPlaylist;
                    // The stored modes override whatever the loaded file held.
                    playlist.repeatMode = r;
                    playlist.shuffleMode = m;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // As in onServiceConnected, a service paused on this list restarts the
                    // blinking time display.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dev.app.wadi3.safi.Audio477214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.dev.app.wadi3.safi.Audio477214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().matches(playlist)));

                Playlist.RepeatMode r = loadRepeatMode();
                Playlist.ShuffleMode m = loadShuffleMode();

                Playlist mPlaylist = Audio477214_PlaylistManager.getCurrentPlaylist();
                if (mPlaylist != null) {
                    playlist = mPlaylist;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = m;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.dev.app.wadi3.safi.Audio477214.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expand error changes the UI, by stopping the spinner; load and save
                // errors are ignored here.
                String extraStatus = intent.getStringExtra("com.dev.app.wadi3.safi.PlaylistManager.extra.STATUS");
                if (extraStatus != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(extraStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Reconciles the cache state of every track with the files on disk and
    // with the current playback state of the service.
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        /**
         * Must be set before execute; the task reads the playlist and both services through it
         * from its background thread.
         */
        Audio477214 activity;

        @Override
        protected Boolean doInBackground(Void... parameters) {
            Playlist tracks = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (tracks != null && activity.cacheService != null) {
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the player service the sync also derives each row's play state; without it
                // only the downloaded flags are reconciled with the files on disk.
                if (audioService != null) {
                    boolean isServicePlaylist = tracks.matches(audioService.getPlaylist());
                    // When the service plays another list, isServicePlaylist is false and both
                    // later tests that use isCurrent fail, whatever isCurrent holds.
                    AudioItem current = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = tracks.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = tracks.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.cacheService.isKnown(uri)) {
                                CacheItem cached = activity.cacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is missing, or whose cache
                                // is disabled, loses the flag. Example: the file was deleted
                                // outside the app, so the next sync clears it and the row offers
                                // downloading again.
                                if (cached.downloaded) {
                                    if (!(storageReady && activity.cachedFileExists(cached.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cached.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cached.status;
                                // Queued tracks are downloaded only when auto-download is enabled
                                // and the track is a downloadable non-live item; PLAYING or
                                // STREAMING marks left on rows that are no longer current become
                                // STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isServicePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused. When the service is neither, its record is left
                            // unchanged.
                            if (isServicePlaylist && isCurrent) {
                                CacheItem.Status playState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playState = CacheItem.Status.STREAMING;
                                    } else {
                                        playState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded flags are reconciled, and each row
                    // that is already consistent is skipped.
                    int count = tracks.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = tracks.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isKnown(uri)) {
                                CacheItem cached = activity.cacheService.getCacheItem(uri);
                                if (cached.downloaded) {
                                    if (storageReady && activity.cachedFileExists(cached.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cached.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cached.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean needsRefresh) {
            // A cancelled run, or one that changed nothing, does not redraw.
            if (!isCancelled() && needsRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
